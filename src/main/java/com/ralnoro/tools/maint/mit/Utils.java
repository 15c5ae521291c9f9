package com.ralnoro.tools.maint.mit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * Path, checksum and file helpers shared by the controller and the tasks.
 */
public class Utils {

	private static Logger log = Logger.getLogger(Utils.class);

	/**
	 * @return child below parent; a null parent gives child alone
	 */
	public static String joinPath(String parent, String child) {
		return new File(parent, child).getPath();
	}

	/**
	 * Converts an OpenVMS path such as DISK:[DIR.SUB]FILE.TXT to /DISK/DIR/SUB/FILE.TXT. Null
	 * and paths without a directory part come back as they are.
	 */
	public static String vmsToUnixPath(String vmsPath) {
		if (vmsPath == null || vmsPath.indexOf('[') < 0)
			return vmsPath;
		int open = vmsPath.indexOf('[');
		int close = vmsPath.indexOf(']', open);
		String device = vmsPath.substring(0, open).replace(":", "");
		String directories = vmsPath.substring(open + 1, close).replace('.', '/');
		String file = vmsPath.substring(close + 1);
		return "/" + device + "/" + directories + (file.length() > 0 ? "/" + file : "");
	}

	/**
	 * @return the Windows domain of the current user, from the USERDOMAIN environment variable
	 */
	public static String getUserDomain() {
		return System.getenv("USERDOMAIN");
	}

	/**
	 * Reads the stream to its end, without closing it.
	 * 
	 * @return the MD5 digest of the stream's bytes in lower-case hexadecimal
	 */
	public static String getMd5sum(InputStream is) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) >= 0)
			digest.update(buffer, 0, read);
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * Moves a file, replacing the target.
	 * 
	 * @return true when the file now stands at to
	 */
	public static boolean moveFile(File from, File to) {
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log.error("Unable to move " + from + " to " + to, e);
			return false;
		}
	}
}
