/*
 * Stand-in for the campaign server's client API (outside code, not available here): the campaign
 * manager. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.cm.client;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.analytics.crm.error.client.ApplicationException;
import com.ralnoro.analytics.crm.ma.client.FolderDO;
import com.ralnoro.analytics.crm.security.client.SID;

/**
 * Lists and loads the campaigns of the session's business context.
 */
public interface CampaignManagerInterface {

	/**
	 * @param readOnly true loads a copy that can't be saved
	 * @throws ApplicationException when the business context has no campaign with this id
	 */
	CampaignInterface loadCampaign(SID sid, String id, FolderDO folder, boolean readOnly)
			throws RemoteException, ApplicationException;

	/**
	 * @param folder the folder to list, {@code new FolderDO("")} for all
	 * @param filter not used by the stand-in
	 * @param campaignType the type of campaign, such as "selectionCampaign"; the stand-in holds
	 *            only those
	 * @param subFolders true to list the folder's subfolders too
	 * @return the campaigns, null when there are none
	 */
	List<CampaignConciseInfoDO> getCampaignsConciseInfo(SID sid, FolderDO folder, Object filter,
			String campaignType, boolean subFolders);
}
