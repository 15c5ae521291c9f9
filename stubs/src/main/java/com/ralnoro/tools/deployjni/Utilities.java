/*
 * Stand-in for the deployment JNI library's Utilities class (outside code that wraps native
 * libraries, not available here). Only the members the installer calls.
 */
package com.ralnoro.tools.deployjni;

/**
 * Operating-system facts, answered from the JVM's system properties.
 */
public class Utilities {

	/** Windows */
	public static final int WINDOWS = 1;
	/** UNIX and UNIX-like systems */
	public static final int UNIX = 2;
	/** OpenVMS */
	public static final int VMS = 6;
	/** z/OS, the other non-UNIX host */
	public static final int ZOS = 8;

	/**
	 * @return the code of the operating system this JVM runs on: 1 Windows, 6 OpenVMS, 8 z/OS,
	 *         2 for every other (UNIX) system.
	 */
	public static int getOS() {
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) {
			return WINDOWS;
		}
		if (name.contains("vms")) {
			return VMS;
		}
		if (name.contains("z/os") || name.contains("os/390")) {
			return ZOS;
		}
		return UNIX;
	}
}
