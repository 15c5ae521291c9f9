/*
 * Stand-in for the campaign server's client API (outside code, not available here): the security
 * manager of a session. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.security.client;

import com.ralnoro.analytics.crm.error.client.ApplicationException;

/**
 * The session's user and business context.
 */
public interface SecurityManagerInterface {

	/**
	 * @return the user, with the business context the session has now
	 */
	MAUser getMAUser();

	/**
	 * Makes the named business context the session's; the session id stays the same.
	 *
	 * @throws ApplicationException when the server has no business context of that name
	 */
	void switchBusinessContextByName(SID sid, String name) throws ApplicationException;
}
