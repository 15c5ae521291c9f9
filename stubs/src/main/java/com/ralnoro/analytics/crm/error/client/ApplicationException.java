/*
 * Stand-in for the campaign server's client API (outside code, not available here): the server's
 * checked error. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.error.client;

/**
 * An error that the campaign server or a utility reports.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
