/*
 * Stand-in for the campaign server's client API (outside code, not available here): a business
 * context. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.bctx.client;

/**
 * One business context: its id, its name and the libref of its MA tables.
 */
public class BusinessContextDO {

	private final String _id;
	private final String _name;
	private final String _matablesLibref;

	public BusinessContextDO(String id, String name, String matablesLibref) {
		_id = id;
		_name = name;
		_matablesLibref = matablesLibref;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getMatablesLibref() {
		return _matablesLibref;
	}
}
