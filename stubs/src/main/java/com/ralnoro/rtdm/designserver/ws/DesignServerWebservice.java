/*
 * Stand-in for the design server's web service interface (the design server is a server that
 * can't be had here).
 */
package com.ralnoro.rtdm.designserver.ws;

import java.util.List;

import com.ralnoro.rtdm.designserver.DesignServerException;
import com.ralnoro.rtdm.designserver.jaxb.EventDefinition;
import com.ralnoro.rtdm.designserver.jaxb.GlobalVariableDefinition;

/**
 * The design server's web service: the global variables and events of its repositories.
 */
public interface DesignServerWebservice {

	List<GlobalVariableDefinition> getGlobalVariables(String repository) throws DesignServerException;

	List<EventDefinition> getEvents(String repository) throws DesignServerException;
}
