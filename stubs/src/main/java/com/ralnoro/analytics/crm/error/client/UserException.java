/*
 * Stand-in for the campaign server's client API (outside code, not available here): an error the
 * user can mend. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.error.client;

/**
 * An error with a code; its message is the code followed by the code's text with the parameters.
 */
public class UserException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public UserException(ErrorCode code, String[] parameters) {
		super(code.format(parameters));
	}

	public UserException(ErrorCode code, String[] parameters, Throwable cause) {
		super(code.format(parameters), cause);
	}
}
