/*
 * Stand-in for the configuration service's registration record (the configuration service is a
 * server that can't be had here). Only the members the callers use.
 */
package com.ralnoro.svcs.config.client;

import java.net.URI;

/**
 * Where a registered application answers: its internal URL, the host and port of that URL, and
 * its external URL.
 */
public class ApplicationRegistration {

	private final String _url;
	private final String _externalUrl;

	public ApplicationRegistration(String url, String externalUrl) {
		_url = url;
		_externalUrl = externalUrl;
	}

	/**
	 * @return the internal URL's host, or null when there is none
	 */
	public String getHost() {
		return _url == null ? null : URI.create(_url).getHost();
	}

	/**
	 * @return the internal URL's port, or -1 when it names none
	 */
	public int getPort() {
		return _url == null ? -1 : URI.create(_url).getPort();
	}

	/**
	 * @return the internal URL
	 */
	public String getUrl() {
		return _url;
	}

	/**
	 * @return the external URL
	 */
	public String getExternalUrl() {
		return _externalUrl;
	}
}
