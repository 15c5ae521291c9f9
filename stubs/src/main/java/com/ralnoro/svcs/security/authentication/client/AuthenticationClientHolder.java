/*
 * Stand-in for the logon manager client's holder of the current client (the logon manager is a
 * server that can't be had here).
 */
package com.ralnoro.svcs.security.authentication.client;

/**
 * The authentication client bound to the current thread.
 */
public class AuthenticationClientHolder {

	private static final ThreadLocal<AuthenticationClient> _client = new ThreadLocal<AuthenticationClient>();

	/**
	 * Binds the client to the current thread; null unbinds it.
	 */
	public static void set(AuthenticationClient client) {
		_client.set(client);
	}

	/**
	 * @return the client bound to the current thread, or null
	 */
	public static AuthenticationClient get() {
		return _client.get();
	}
}
