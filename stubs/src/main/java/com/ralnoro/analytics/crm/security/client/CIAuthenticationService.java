/*
 * Stand-in for the campaign server's client API (outside code, not available here): logs users
 * off. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.security.client;

import com.ralnoro.standin.CampaignServer;

/**
 * Ends a user's session.
 */
public class CIAuthenticationService {

	public static void logoff(MAUser user) {
		CampaignServer.endSession(user.getSessionId());
	}
}
