/*
 * Stand-in for the design server client's exception (the design server is a server that can't be
 * had here).
 */
package com.ralnoro.rtdm.designserver;

/**
 * The design server could not answer a request.
 */
public class DesignServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DesignServerException(String message) {
		super(message);
	}
}
