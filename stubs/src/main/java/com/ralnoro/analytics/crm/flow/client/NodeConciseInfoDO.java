/*
 * Stand-in for the campaign server's client API (outside code, not available here): the short
 * description of a flow node. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * A node of a campaign's flow, with the campaign it was made in.
 */
public class NodeConciseInfoDO {

	private final String _id;
	private final String _name;
	private final String _campaignId;
	private final String _flowName;
	private final FolderDO _folder;
	private final String _nodeCode;
	private final String _nodeState;
	private final String _description;

	public NodeConciseInfoDO(String id, String name, String campaignId, String flowName, FolderDO folder,
			String nodeCode, String nodeState, String description) {
		_id = id;
		_name = name;
		_campaignId = campaignId;
		_flowName = flowName;
		_folder = folder;
		_nodeCode = nodeCode;
		_nodeState = nodeState;
		_description = description;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getCampaignId() {
		return _campaignId;
	}

	public String getFlowName() {
		return _flowName;
	}

	public FolderDO getFolderDO() {
		return _folder;
	}

	public String getNodeCode() {
		return _nodeCode;
	}

	public String getNodeState() {
		return _nodeState;
	}

	public String getDescription() {
		return _description;
	}
}
