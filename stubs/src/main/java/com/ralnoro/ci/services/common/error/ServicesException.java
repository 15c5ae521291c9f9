/*
 * Stand-in for the platform services' client library (outside code, not available here): the
 * services' unchecked error. Only the members the utilities call.
 */
package com.ralnoro.ci.services.common.error;

import org.apache.log4j.Logger;

/**
 * An error of the platform services.
 */
public class ServicesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ServicesException.class);

	public ServicesException(String message) {
		super(message);
	}

	/**
	 * Logs the error and throws it.
	 */
	public static void logAndThrow(ServicesException error) {
		LOGGER.error(error.getMessage());
		throw error;
	}
}
