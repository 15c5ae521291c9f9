/*
 * Stand-in for the campaign server's client API (outside code, not available here): the short
 * description of a campaign. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.cm.client;

import java.util.Date;

import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * A campaign, as the server lists them.
 */
public class CampaignConciseInfoDO extends CIConciseInfoDO {

	public CampaignConciseInfoDO(String id, String name, Date dateModified, String flowType, FolderDO folder) {
		super(id, name, dateModified, flowType, folder);
	}
}
