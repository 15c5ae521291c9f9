/*
 * Stand-in for the platform services' client library (outside code, not available here): starts
 * the client services for a user. Only the members the utilities call.
 */
package com.ralnoro.ci.services.common.services;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import com.ralnoro.standin.CampaignServer;

/**
 * The client services of one user: the Spring context and new sessions with the campaign server.
 */
public class CIServiceFactoryBootstrap {

	private final ApplicationContext _context = new GenericApplicationContext();

	/**
	 * @param authDomain the authentication domain; the stand-in has one, so it is not used
	 */
	public static CIServiceFactoryBootstrap bootstrap(String userid, String password, String authDomain) {
		return new CIServiceFactoryBootstrap();
	}

	public ApplicationContext getApplicationContext() {
		return _context;
	}

	/**
	 * @return a session that is not logged on yet
	 */
	public CIJavaSession newJavaSession(String userid, String password) {
		return CampaignServer.newSession(userid, password);
	}
}
