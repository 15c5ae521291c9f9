package com.ralnoro.analytics.crm.util.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.rules.TemporaryFolder;

/**
 * Runs the utilities through {@link Utilities#run(String[])} on a copy of the example data file,
 * and keeps what they print.
 */
public class UtilitiesRun {

	private final File _data;
	/** The status of the last run. */
	public int status;

	public UtilitiesRun(TemporaryFolder folder) throws IOException {
		_data = folder.newFile("standin.xml");
		Files.copy(Paths.get("stubs/example/standin-data.xml"), _data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("ralnoro.standin.data", _data.getPath());
	}

	/**
	 * @return what the run printed, on both streams
	 */
	public String run(String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream both = new PrintStream(printed, true);
		System.setOut(both);
		System.setErr(both);
		try {
			status = Utilities.run(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	/**
	 * @return the data file's text now
	 */
	public String data() throws IOException {
		return new String(Files.readAllBytes(_data.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces a text in the data file.
	 */
	public void edit(String from, String to) throws IOException {
		String text = data();
		if (!text.contains(from)) {
			throw new AssertionError("the data file has no " + from);
		}
		Files.write(_data.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
