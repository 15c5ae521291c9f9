package com.ralnoro.analytics.crm.util.client;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Where a utility writes its messages: the console, or a file that each run appends to.
 */
public class Log {

	private final PrintStream _out;

	/**
	 * A log on the console.
	 */
	public Log() {
		_out = System.out;
	}

	/**
	 * A log that appends to a file.
	 *
	 * @param fileName the file, created when it doesn't exist
	 * @throws IOException when the file can't be opened
	 */
	public Log(String fileName) throws IOException {
		_out = new PrintStream(new FileOutputStream(fileName, true), true);
	}

	void println(String message) {
		_out.println(message);
	}

	void printStackTrace(Exception e) {
		e.printStackTrace(_out);
	}

	/**
	 * Closes the file; a console log stays open.
	 */
	void close() {
		if (_out != System.out) {
			_out.close();
		}
	}
}
