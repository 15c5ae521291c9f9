/*
 * Stand-in for the campaign server's client API (outside code, not available here): a session id.
 */
package com.ralnoro.analytics.crm.security.client;

/**
 * Names one logged-on session; the server keeps the session's business context under it.
 */
public class SID {

	private final String _id;

	public SID(String id) {
		_id = id;
	}

	@Override
	public String toString() {
		return _id;
	}
}
