package com.ralnoro.analytics.crm.util.client;

import java.util.Properties;

import com.ralnoro.analytics.crm.security.client.CIAuthenticationService;
import com.ralnoro.analytics.crm.security.client.MAUser;
import com.ralnoro.analytics.crm.util.ExecutionContext;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.standin.MetadataServer;

/**
 * The connections of a utility: to the campaign (application) server and to the metadata server.
 */
public class Connection {

	private ExecutionContext _appServer = null;
	private IOMI _omr = null;
	private String _platformServer = null;
	private String _platformPort = null;

	public Connection() {
	}

	/**
	 * Logs on to the campaign server.
	 *
	 * @param clientNumber the number the caller uses for its connection; one connection is made
	 *            whatever the number
	 * @return the logged-on user
	 * @throws Exception when the logon fails
	 */
	public MAUser makeAppServerConnection(String userid, String password, int clientNumber) throws Exception {
		ExecutionContext appServer = new ExecutionContext();
		appServer.connect(userid, password);
		_appServer = appServer;
		return appServer.getUser();
	}

	/**
	 * @return true while the campaign server connection is open
	 */
	public boolean isConnected() {
		return _appServer != null;
	}

	/**
	 * Logs the user off the campaign server.
	 */
	public void closeAppServerConnection(MAUser user) {
		CIAuthenticationService.logoff(user);
		_appServer = null;
	}

	/**
	 * Notes the host and port of the platform services that this process uses.
	 *
	 * @param properties further settings, may be null
	 * @param local true when the services run in this process
	 */
	public void setupPlatformServicesLocal(String server, String port, Properties properties, boolean local) {
		_platformServer = server;
		_platformPort = port;
	}

	/**
	 * Opens the connection to the metadata server.
	 *
	 * @param justOnce true to try once only; a connection is tried once in any case
	 * @return the connection, null when the logon failed
	 */
	public IOMI makeOMRConnection(String userid, String password, String server, String port, boolean justOnce) {
		_omr = MetadataServer.connect(server, port, userid, password);
		return _omr;
	}

	/**
	 * Closes the connection to the metadata server.
	 */
	public void closeOMRConnection() {
		_omr = null;
	}
}
