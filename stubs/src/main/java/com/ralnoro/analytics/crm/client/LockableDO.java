/*
 * Stand-in for the campaign server's client API (outside code, not available here): the data of
 * an item that can be loaded for editing. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.client;

import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * Id, name, folder and read-only state of a campaign or flow.
 */
public class LockableDO {

	private final String _id;
	private final String _name;
	private final FolderDO _folder;
	private final boolean _readOnly;

	public LockableDO(String id, String name, FolderDO folder, boolean readOnly) {
		_id = id;
		_name = name;
		_folder = folder;
		_readOnly = readOnly;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public FolderDO getFolder() {
		return _folder;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}
}
