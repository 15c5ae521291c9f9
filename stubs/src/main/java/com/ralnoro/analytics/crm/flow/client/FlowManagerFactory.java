/*
 * Stand-in for the campaign server's client API (outside code, not available here): hands out the
 * flow manager. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

import com.ralnoro.analytics.crm.security.client.MAUser;
import com.ralnoro.standin.CampaignServer;

/**
 * Hands out the flow manager for a logged-on user.
 */
public class FlowManagerFactory {

	private static final FlowManagerFactory INSTANCE = new FlowManagerFactory();

	public static FlowManagerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the stand-in server, which acts in the business context of the session id passed to
	 *         each call
	 */
	public FlowManagerInterface getBusinessInterfaceImpl(MAUser user) {
		return CampaignServer.getInstance();
	}
}
