/*
 * Stand-in for the campaign server's client API (outside code, not available here): the short
 * description of a flow that stands alone. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

import java.util.Date;

import com.ralnoro.analytics.crm.cm.client.CIConciseInfoDO;
import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * A flow outside any campaign, as the server lists them.
 */
public class FlowConciseInfoDO extends CIConciseInfoDO {

	public FlowConciseInfoDO(String id, String name, Date dateModified, String flowType, FolderDO folder) {
		super(id, name, dateModified, flowType, folder);
	}
}
