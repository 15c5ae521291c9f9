/*
 * Stand-in for the campaign server's client API (outside code, not available here): the codes of
 * the errors a user can mend. Only the codes the utilities use.
 */
package com.ralnoro.analytics.crm.error.client;

import java.text.MessageFormat;

/**
 * An error code with its message, a {@link MessageFormat} pattern of the error's parameters.
 */
public enum ErrorCode {

	CONNECTION_TO_REMOTE_SERVER_FAILED("The connection to the remote server {0} failed."),
	LOGON_TO_REMOTE_DS_DESIGN_SERVER_FAILED("The user {1} could not log on to the design server at {0}.");

	private final String _pattern;

	private ErrorCode(String pattern) {
		_pattern = pattern;
	}

	/**
	 * @return the code followed by its message with the parameters filled in
	 */
	public String format(Object[] parameters) {
		return name() + ": " + MessageFormat.format(_pattern, parameters);
	}
}
