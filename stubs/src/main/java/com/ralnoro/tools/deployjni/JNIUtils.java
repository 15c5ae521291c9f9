/*
 * Stand-in for the deployment JNI library's JNIUtils class (outside code that loads the native
 * libraries, not available here). The stand-ins of the native calls are written in Java, so
 * there is nothing to load.
 */
package com.ralnoro.tools.deployjni;

import java.io.File;

/**
 * Loading of the native libraries that the deployjni classes wrap.
 */
public class JNIUtils {

	/**
	 * @param dir the directory the libraries would load from
	 * @param libNames the libraries' names
	 * @return true: the stand-ins of the libraries' calls need no native code
	 */
	public static boolean libraryLoaded(String dir, String[] libNames) {
		return true;
	}

	/**
	 * @return the file name of the first of the libraries, as the platform names it
	 */
	public static String getJniLib(String[] libNames) {
		return new File(System.mapLibraryName(libNames[0])).getName();
	}
}
