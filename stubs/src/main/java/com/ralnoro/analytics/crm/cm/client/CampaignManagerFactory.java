/*
 * Stand-in for the campaign server's client API (outside code, not available here): hands out the
 * campaign manager. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.cm.client;

import com.ralnoro.analytics.crm.security.client.MAUser;
import com.ralnoro.standin.CampaignServer;

/**
 * Hands out the campaign manager for a logged-on user.
 */
public class CampaignManagerFactory {

	private static final CampaignManagerFactory INSTANCE = new CampaignManagerFactory();

	public static CampaignManagerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the stand-in server, which acts in the business context of the session id passed to
	 *         each call
	 */
	public CampaignManagerInterface getBusinessInterfaceImpl(MAUser user) {
		return CampaignServer.getInstance();
	}
}
