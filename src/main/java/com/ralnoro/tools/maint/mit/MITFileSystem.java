package com.ralnoro.tools.maint.mit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The controller's file system layer: the files the installer keeps for itself, such as
 * InstallMisc/uninstall.xml, are read and written through it.
 */
public class MITFileSystem {

	public boolean isFile(String path) {
		return new File(path).isFile();
	}

	public InputStream getInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}

	/**
	 * Creates the missing parent directories first.
	 */
	public OutputStream getOutputStream(String path) throws IOException {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Unable to create directory " + parent);
		return new FileOutputStream(path);
	}

	/**
	 * @return the path made of the given parts, each below the one before
	 */
	public String append(String... parts) {
		File path = new File(parts[0]);
		for (int i = 1; i < parts.length; i++)
			path = new File(path, parts[i]);
		return path.getPath();
	}
}
