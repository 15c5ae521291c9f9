/*
 * Stand-in for the campaign server's client API (outside code, not available here): the flow
 * manager. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.analytics.crm.error.client.ApplicationException;
import com.ralnoro.analytics.crm.ma.client.FolderDO;
import com.ralnoro.analytics.crm.security.client.SID;

/**
 * Lists the nodes and loads the flows of the session's business context.
 */
public interface FlowManagerInterface {

	/**
	 * @param root the folder to search, null for the whole business context
	 * @param types the node types to list, such as 10 for linkable cells
	 * @return the nodes, as {@link NodeConciseInfoDO}
	 */
	List getNodesConciseInfo(SID sid, FolderDO root, List<Integer> types);

	/**
	 * @param folder the folder to list, {@code new FolderDO("")} for all
	 * @param subFolders true to list the folder's subfolders too
	 * @return the flows outside campaigns, never null
	 */
	List<FlowConciseInfoDO> getFlowsConciseInfo(SID sid, FolderDO folder, boolean subFolders);

	/**
	 * @param readOnly true loads a copy that can't be saved
	 * @throws ApplicationException when the business context has no flow with this id
	 */
	FlowInterface loadFlow(SID sid, String id, FolderDO folder, boolean readOnly)
			throws RemoteException, ApplicationException;
}
