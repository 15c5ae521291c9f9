/*
 * Stand-in for the campaign server's client API (outside code, not available here): a folder.
 * Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.ma.client;

/**
 * A folder, named by its full path with backslashes, such as {@code \Campaigns\Spring}; the
 * empty path is the root.
 */
public class FolderDO {

	private final String _fullPathName;

	public FolderDO(String fullPathName) {
		_fullPathName = fullPathName;
	}

	public String getFullPathName() {
		return _fullPathName;
	}

	/**
	 * @return the last part of the path
	 */
	public String getName() {
		return _fullPathName.substring(_fullPathName.lastIndexOf('\\') + 1);
	}
}
