/*
 * Stand-in for the campaign server's client API (outside code, not available here): a campaign
 * loaded for reading or editing. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.cm.client;

import java.rmi.RemoteException;

import com.ralnoro.analytics.crm.error.client.ApplicationException;
import com.ralnoro.analytics.crm.flow.client.FlowInterface;

/**
 * A loaded campaign. Changes to its flow stay in the loaded copy until {@link #saveCampaign()}.
 */
public interface CampaignInterface {

	CampaignDO getCampRefData() throws RemoteException;

	FlowInterface getFlow();

	/**
	 * Stores the loaded copy on the server.
	 *
	 * @throws ApplicationException when the campaign is read-only
	 */
	void saveCampaign() throws ApplicationException;

	void closeCampaign();
}
