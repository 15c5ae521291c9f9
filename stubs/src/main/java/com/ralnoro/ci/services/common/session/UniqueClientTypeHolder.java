/*
 * Stand-in for the platform services' client library (outside code, not available here): holds
 * the kind of client this program is. Only the members the utilities call.
 */
package com.ralnoro.ci.services.common.session;

/**
 * The kind of client that this program's sessions log on as.
 */
public class UniqueClientTypeHolder {

	private static UniqueJavaClientID _clientType;

	public static synchronized void set(UniqueJavaClientID clientType) {
		_clientType = clientType;
	}
}
