/*
 * Stand-in for the design server's web service client (the design server is a server that can't
 * be had here). The design server answers at the URL of a <designServer url="..."> element of the
 * stand-in data file, whose <repository name="..."> children hold <globalVariable name="..."/> and
 * <event name="..."/> elements.
 */
package com.ralnoro.rtdm.designserver.ws;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.ralnoro.rtdm.designserver.DesignServerException;
import com.ralnoro.rtdm.designserver.jaxb.EventDefinition;
import com.ralnoro.rtdm.designserver.jaxb.GlobalVariableDefinition;
import com.ralnoro.standin.StandInData;
import com.ralnoro.standin.StandInServers;

/**
 * The design server web service at one URL.
 */
public class DesignServerWebserviceClient implements DesignServerWebservice {

	private final String _url;

	public DesignServerWebserviceClient(String url) {
		_url = url;
	}

	@Override
	public List<GlobalVariableDefinition> getGlobalVariables(String repository) throws DesignServerException {
		List<GlobalVariableDefinition> variables = new ArrayList<GlobalVariableDefinition>();
		for (String name : names(repository, "globalVariable")) {
			variables.add(new GlobalVariableDefinition(name));
		}
		return variables;
	}

	@Override
	public List<EventDefinition> getEvents(String repository) throws DesignServerException {
		List<EventDefinition> events = new ArrayList<EventDefinition>();
		for (String name : names(repository, "event")) {
			events.add(new EventDefinition(name));
		}
		return events;
	}

	private List<String> names(String repository, String tag) throws DesignServerException {
		Element server = StandInServers.find("designServer", "url", _url);
		synchronized (server.getOwnerDocument()) {
			for (Element found : StandInData.children(server, "repository")) {
				if (found.getAttribute("name").equals(repository)) {
					List<String> names = new ArrayList<String>();
					for (Element item : StandInData.children(found, tag)) {
						names.add(item.getAttribute("name"));
					}
					return names;
				}
			}
		}
		throw new DesignServerException("No repository " + repository + " on " + _url);
	}
}
