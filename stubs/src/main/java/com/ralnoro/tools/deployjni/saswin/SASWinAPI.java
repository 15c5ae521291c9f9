/*
 * Stand-in for the deployment JNI library's SASWinAPI class (outside code that wraps a Windows
 * native library, not available here). Reached only on Windows.
 */
package com.ralnoro.tools.deployjni.saswin;

import java.io.File;

/**
 * Windows system facts.
 */
public class SASWinAPI {

	/** The native libraries this class wraps. */
	public static final String[] libNames = { "saswin" };

	/**
	 * @return the Windows system directory, %SystemRoot%\System32
	 */
	public static String getSystemDirectory() {
		return new File(System.getenv("SystemRoot"), "System32").getPath();
	}
}
