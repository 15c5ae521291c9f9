package com.ralnoro.tools.maint.mit.tasks;

import com.ralnoro.tools.deployjni.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Platform facts and process helpers for the tasks.
 */
public class TaskHelper {

	private static Logger log = Logger.getLogger(TaskHelper.class);

	/**
	 * @return the operating system's code, as Utilities.getOS gives it: 1 Windows, 6 OpenVMS, 8
	 *         z/OS, any other UNIX
	 */
	public static int getOS() {
		return Utilities.getOS();
	}

	/**
	 * @return "wx6" for a 64-bit Windows runtime, "win" for a 32-bit one, "" elsewhere
	 */
	public static String getOS_Suffix() {
		if (getOS() != Utilities.WINDOWS)
			return "";
		return System.getProperty("os.arch", "").contains("64") ? "wx6" : "win";
	}

	public static boolean isUnix() {
		int os = getOS();
		return os != Utilities.WINDOWS && os != Utilities.VMS && os != Utilities.ZOS;
	}

	/**
	 * Runs command and waits for it to end; its output goes to the log.
	 * 
	 * @param scriptName what the command does, for the log
	 * @param arguments appended to the command
	 */
	public static void executeProcess(String command, String scriptName, String arguments)
			throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command + arguments);
		String output = readAll(process.getInputStream());
		log.info(scriptName + " (" + command + arguments + ") ended with " + process.waitFor() + ": " + output);
	}

	/**
	 * Runs command and waits for it to end.
	 * 
	 * @throws IOException when it can't be started or ends with a non-zero exit code
	 */
	public static void executeCommand(String command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command.trim().split("\\s+"));
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output = readAll(process.getInputStream());
		int rc = process.waitFor();
		log.info(command + " ended with " + rc + ": " + output);
		if (rc != 0)
			throw new IOException(command + " ended with " + rc + ": " + output);
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString();
	}

	/**
	 * @return the task's name followed by its parameters, such as "SMSProvisioningListener
	 *         {description=..., status=...}"
	 */
	public static String getDescriptionForLog(String name, Map<String, String> params) {
		return name + " " + new TreeMap<String, String>(params);
	}

	/**
	 * @return the text of a class-path resource, read through clazz's class loader
	 * @throws IOException when there is no such resource
	 */
	public static String getResourceString(Class<?> clazz, String path) throws IOException {
		InputStream in = clazz.getClassLoader().getResourceAsStream(path);
		if (in == null)
			throw new IOException("Resource not found: " + path);
		return readAll(in);
	}
}
