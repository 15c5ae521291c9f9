/*
 * Stand-in for the campaign server's client API (outside code, not available here): the short
 * description of a business context. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.bctx.client;

/**
 * The name of one business context, as the server lists them.
 */
public class BusinessContextConciseInfoDO {

	private final String _name;

	public BusinessContextConciseInfoDO(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
