/*
 * Stand-in for the logon manager's client (the logon manager is a server that can't be had here).
 * The logon manager answers at the URL of a <logonManager url="..."/> element of the stand-in data
 * file, and checks the file's shared <users>.
 */
package com.ralnoro.svcs.security.authentication.client;

import org.springframework.http.client.ClientHttpRequestFactory;

import com.ralnoro.standin.StandInData;
import com.ralnoro.standin.StandInServers;

/**
 * Logs a user on to and off the logon manager at one URL.
 */
public class AuthenticationClient {

	private final String _url;

	public AuthenticationClient(String url) {
		_url = url;
	}

	/**
	 * @param requestFactory the HTTP requests' factory; the stand-in makes no HTTP requests
	 */
	public AuthenticationClient(String url, ClientHttpRequestFactory requestFactory) {
		this(url);
	}

	/**
	 * @throws LogonFailureException when the user name or password is wrong
	 * @throws org.springframework.web.client.ResourceAccessException when no logon manager answers
	 *         at the URL
	 */
	public void logon(String user, String password) {
		StandInServers.find("logonManager", "url", _url);
		if (!StandInData.isUser(user, password)) {
			throw new LogonFailureException("Logon failed for user " + user + " at " + _url);
		}
	}

	/**
	 * Same as {@link #logon(String, String)}; the flag's meaning isn't visible from the callers,
	 * and the stand-in doesn't use it.
	 */
	public void logon(String user, String password, boolean flag) throws LogonFailureException {
		logon(user, password);
	}

	/**
	 * Ends the logon. The stand-in logon manager keeps no sessions, so there is nothing to end.
	 */
	public void logout() {
	}
}
