/*
 * Stand-in for the deployment JNI library's DiskInfoAPI class (outside code that wraps a native
 * file-mode library, not available here). The file modes are handled in Java through the POSIX
 * file attributes; no file version is known, so callers fall back to dates.
 */
package com.ralnoro.tools.deployjni.disk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * File modes and versions.
 */
public class DiskInfoAPI {

	/** The native libraries this class wraps. */
	public static final String[] libNames = { "diskinfo" };

	private static final PosixFilePermission[] BITS = PosixFilePermission.values();

	/**
	 * @return the file's mode bits (0755 for rwxr-xr-x), or -1 when unknown
	 */
	public static int GetFileMode(String path) {
		try {
			int mode = 0;
			for (PosixFilePermission permission : Files.getPosixFilePermissions(Paths.get(path)))
				mode |= 0400 >> permission.ordinal();
			return mode;
		} catch (IOException e) {
			return -1;
		} catch (UnsupportedOperationException e) {
			return -1;
		}
	}

	/**
	 * @param mode mode bits such as 0755
	 * @return 0 on success, -1 on failure
	 */
	public static int SetFileMode(String path, int mode) {
		Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
		for (PosixFilePermission permission : BITS) {
			if ((mode & (0400 >> permission.ordinal())) != 0)
				permissions.add(permission);
		}
		try {
			Files.setPosixFilePermissions(Paths.get(path), permissions);
			return 0;
		} catch (IOException e) {
			return -1;
		} catch (UnsupportedOperationException e) {
			return -1;
		}
	}

	/**
	 * @return the file's mode as octal digits read as a decimal number (755 for rwxr-xr-x), or -1
	 *         when unknown
	 */
	public static int GetOctalFileMode(String path) {
		int mode = GetFileMode(path);
		return mode < 0 ? -1 : Integer.parseInt(Integer.toOctalString(mode));
	}

	/**
	 * @param octalMode the mode as octal digits read as a decimal number, such as 755
	 * @return 0 on success, -1 on failure
	 */
	public static int SetOctalFileMode(String path, int octalMode) {
		return SetFileMode(path, Integer.parseInt(String.valueOf(octalMode), 8));
	}

	/**
	 * @return "0": no version is known for any file
	 */
	public static String getFileVersion(File file) {
		return "0";
	}

	/**
	 * @return 0: the file's version can't be compared, so the caller compares dates instead
	 */
	public static int compareFileVersionToString(File file, String version) {
		return 0;
	}
}
