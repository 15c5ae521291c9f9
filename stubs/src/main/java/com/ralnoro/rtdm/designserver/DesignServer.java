/*
 * Stand-in for the design server client's interface (the design server is a server that can't be
 * had here). Only the members the callers use.
 */
package com.ralnoro.rtdm.designserver;

import java.util.List;

import com.ralnoro.rtdm.designserver.jaxb.EventDefinition;
import com.ralnoro.rtdm.designserver.jaxb.GlobalVariableDefinition;

/**
 * One repository of a design server.
 */
public interface DesignServer {

	List<GlobalVariableDefinition> getGlobalVariables() throws DesignServerException;

	List<EventDefinition> getEvents() throws DesignServerException;
}
