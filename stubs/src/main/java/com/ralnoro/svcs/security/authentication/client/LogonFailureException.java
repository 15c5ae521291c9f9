/*
 * Stand-in for the logon manager client's logon failure (the logon manager is a server that can't
 * be had here).
 */
package com.ralnoro.svcs.security.authentication.client;

/**
 * The logon manager refused the user name and password.
 */
public class LogonFailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LogonFailureException(String message) {
		super(message);
	}
}
