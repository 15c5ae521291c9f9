/*
 * Stand-in for the campaign server's client API (outside code, not available here): the short
 * description of a campaign or flow. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.cm.client;

import java.util.Date;

import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * Id, name, last change, flow type and folder of a campaign or flow, as the server lists them.
 */
public class CIConciseInfoDO {

	private final String _id;
	private final String _name;
	private final Date _dateModified;
	private final String _flowType;
	private final FolderDO _folder;

	public CIConciseInfoDO(String id, String name, Date dateModified, String flowType, FolderDO folder) {
		_id = id;
		_name = name;
		_dateModified = dateModified;
		_flowType = flowType;
		_folder = folder;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public Date getDateModified() {
		return _dateModified;
	}

	/**
	 * @return the type of the flow, such as "maFlow"
	 */
	public String getFlowType() {
		return _flowType;
	}

	public FolderDO getFolderDO() {
		return _folder;
	}
}
