/*
 * Stand-in for the platform services' client library (outside code, not available here): a Java
 * client's session with the campaign server. Only the members the utilities call.
 */
package com.ralnoro.ci.services.common.services;

/**
 * A session with the campaign server.
 */
public interface CIJavaSession {

	/**
	 * Logs the session's user on.
	 *
	 * @throws SecurityException when the user or password is wrong
	 */
	void loginRemoteSession();

	/**
	 * @return the server's interface of the given type, for this session
	 */
	Object getRemoteInterface(Class<?> type);

	void logoutRemoteSession();
}
