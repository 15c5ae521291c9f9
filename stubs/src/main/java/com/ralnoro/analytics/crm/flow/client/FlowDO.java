/*
 * Stand-in for the campaign server's client API (outside code, not available here): the data of a
 * loaded flow. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * A loaded flow's id, name, folder and read-only state.
 */
public class FlowDO extends LockableDO {

	public FlowDO(String id, String name, FolderDO folder, boolean readOnly) {
		super(id, name, folder, readOnly);
	}
}
