/*
 * Stand-in for the metadata server (an outside server, not available here): opens connections
 * for the users of the data file. Its repositories are read and changed through MetadataUtil.
 */
package com.ralnoro.standin;

import com.ralnoro.meta.SASOMI.IOMI;

/**
 * Logs users on to the metadata server. The server runs in this process, so the host and port
 * name no machine.
 */
public class MetadataServer {

	/**
	 * @return the connection, or null when the user or password is wrong
	 */
	public static IOMI connect(String host, String port, String userid, String password) {
		if (!StandInData.isUser(userid, password)) {
			return null;
		}
		return new IOMI() {
		};
	}
}
