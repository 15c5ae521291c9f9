/*
 * Stand-in for the campaign server's client API (outside code, not available here): a subject of
 * the customer data. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.custdata.client;

/**
 * A subject, such as customer or household, named by its id.
 */
public class SubjectDO {

	private final String _id;

	public SubjectDO(String id) {
		_id = id;
	}

	public String getId() {
		return _id;
	}
}
