/*
 * Stand-in for the design server client's factory (the design server is a server that can't be had
 * here): its repositories pass each call on to the design server web service.
 */
package com.ralnoro.rtdm.designserver.client.implementation;

import java.util.List;

import com.ralnoro.rtdm.designserver.DesignServer;
import com.ralnoro.rtdm.designserver.DesignServerException;
import com.ralnoro.rtdm.designserver.DesignServerFactory;
import com.ralnoro.rtdm.designserver.jaxb.EventDefinition;
import com.ralnoro.rtdm.designserver.jaxb.GlobalVariableDefinition;
import com.ralnoro.rtdm.designserver.ws.DesignServerWebservice;

/**
 * Hands out the repositories of the design server behind a web service.
 */
public class DesignServerDelegatingFactory implements DesignServerFactory {

	private final DesignServerWebservice _webservice;

	public DesignServerDelegatingFactory(DesignServerWebservice webservice) {
		_webservice = webservice;
	}

	@Override
	public DesignServer getDesignServer(final String repository) {
		return new DesignServer() {
			@Override
			public List<GlobalVariableDefinition> getGlobalVariables() throws DesignServerException {
				return _webservice.getGlobalVariables(repository);
			}

			@Override
			public List<EventDefinition> getEvents() throws DesignServerException {
				return _webservice.getEvents(repository);
			}
		};
	}
}
