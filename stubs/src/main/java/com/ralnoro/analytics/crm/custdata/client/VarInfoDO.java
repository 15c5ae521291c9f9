/*
 * Stand-in for the campaign server's client API (outside code, not available here): a variable of
 * a subject. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.custdata.client;

/**
 * A variable of a subject, named by its column name in the tables.
 */
public class VarInfoDO {

	private final String _sasName;

	public VarInfoDO(String sasName) {
		_sasName = sasName;
	}

	public String getSasName() {
		return _sasName;
	}
}
