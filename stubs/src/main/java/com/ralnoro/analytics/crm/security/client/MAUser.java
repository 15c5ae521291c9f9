/*
 * Stand-in for the campaign server's client API (outside code, not available here): the
 * logged-on user. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.security.client;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextDO;

/**
 * A logged-on user: the session id and the business context it had when it was fetched.
 */
public class MAUser {

	private final SID _sessionId;
	private final BusinessContextDO _businessContext;

	public MAUser(SID sessionId, BusinessContextDO businessContext) {
		_sessionId = sessionId;
		_businessContext = businessContext;
	}

	public SID getSessionId() {
		return _sessionId;
	}

	public BusinessContextDO getBusinessContext() {
		return _businessContext;
	}
}
