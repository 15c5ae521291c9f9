/*
 * Stand-in for the campaign server's client API (outside code, not available here): a flow loaded
 * for reading or editing. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

import java.util.List;

import com.ralnoro.analytics.crm.error.client.ApplicationException;

/**
 * A loaded flow, on its own or as a campaign's. Changes stay in the loaded copy until it is saved.
 */
public interface FlowInterface {

	/**
	 * @return the names of the flow's node tables, "libref.table"
	 */
	List<String> getNodeTableList();

	/**
	 * Clears the flow's diagram results: its node tables are released.
	 */
	void resetDiagram();

	/**
	 * Stores the loaded copy on the server.
	 *
	 * @throws ApplicationException when the flow is read-only
	 */
	void saveFlow() throws ApplicationException;

	void closeFlow();

	FlowDO getFlowDO();

	/**
	 * @return the flow's node tables, null when it has none
	 */
	List<MATableStats> getNodeTableStats();

	String getFlowName();
}
