/*
 * Stand-in for the configuration service's remote client (the configuration service is a server
 * that can't be had here). It answers from the stand-in data file: the <registry> element whose
 * address is the host:port of the service URL.
 */
package com.ralnoro.svcs.config.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.ralnoro.standin.StandInData;
import com.ralnoro.standin.StandInServers;

/**
 * The configuration service at a service registry URL,
 * {@code <protocol>://<host>:<port>/SASWIPClientAccess/remote/ServiceRegistry}.
 */
public class ConfigurationServiceClient implements ConfigurationServiceInterface {

	private final String _address;

	/**
	 * @param url the service registry URL; its host and port name the configuration service
	 */
	public ConfigurationServiceClient(String url) {
		_address = URI.create(url).getAuthority();
	}

	@Override
	public List<Application> getApplications() {
		Element registry = StandInServers.find("registry", "address", _address);
		List<Application> apps = new ArrayList<Application>();
		synchronized (registry.getOwnerDocument()) {
			for (Element app : StandInData.children(registry, "application")) {
				apps.add(new Application(app.getAttribute("name"), new ApplicationRegistration(
						StandInServers.attribute(app, "url"), StandInServers.attribute(app, "externalUrl"))));
			}
		}
		return apps;
	}

	/**
	 * The last application registered under the name wins, as a later registration replaces an
	 * earlier one.
	 */
	@Override
	public ApplicationRegistration getRegistration(String name) {
		ApplicationRegistration registration = null;
		for (Application app : getApplications()) {
			if (app.getName().equals(name)) {
				registration = app.getRegistration();
			}
		}
		if (registration == null) {
			throw new IllegalArgumentException("No registration for software component: " + name);
		}
		return registration;
	}
}
