/*
 * Stand-in for the campaign server's client API (outside code, not available here): the data of a
 * loaded flow. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

import java.util.Date;
import java.util.List;

import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.ma.client.FolderDO;

/**
 * A loaded flow's id, name, folder, read-only state, calculated data items and last change.
 */
public class FlowDO extends LockableDO {

	private final List<String> _calculatedDataItems;
	private final Date _lastModDate;

	public FlowDO(String id, String name, FolderDO folder, boolean readOnly, List<String> calculatedDataItems,
			Date lastModDate) {
		super(id, name, folder, readOnly);
		_calculatedDataItems = calculatedDataItems;
		_lastModDate = lastModDate;
	}

	/**
	 * @return the names of the flow's calculated data items
	 */
	public List getCalculatedDataItemList() {
		return _calculatedDataItems;
	}

	public Date getLastModDate() {
		return _lastModDate;
	}
}
