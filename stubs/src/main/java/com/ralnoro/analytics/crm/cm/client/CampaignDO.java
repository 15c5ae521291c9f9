/*
 * Stand-in for the campaign server's client API (outside code, not available here): the data of a
 * loaded campaign. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.cm.client;

import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * A loaded campaign's id, name, folder and read-only state.
 */
public class CampaignDO extends LockableDO {

	public CampaignDO(String id, String name, FolderDO folder, boolean readOnly) {
		super(id, name, folder, readOnly);
	}
}
