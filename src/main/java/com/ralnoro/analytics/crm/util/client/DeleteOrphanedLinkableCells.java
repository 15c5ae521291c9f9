/*
 * Runs as a command-line utility that finds linkable cells (flow nodes of type 10) whose campaign
 * cannot be loaded, and on a later run deletes them from the metadata server. The constructor does
 * all the work. It parses arguments, logs into the application server in the named business
 * context, and lists and sorts the cells. It groups them by campaign id into found and not-found
 * CampaignDetails lists, logs both, and folds both into an eight-letter key. Without -deletekey
 * the key is printed; only when a supplied key equals a freshly computed one are the not-found
 * cells removed, through a separate metadata connection opened by getIOMI. Logout and the metadata
 * close run in the constructor's finally block whatever the outcome.
 */
package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.client.BusinessInterfaceFactory;
import com.ralnoro.analytics.crm.cm.client.CampaignDO;
import com.ralnoro.analytics.crm.cm.client.CampaignInterface;
import com.ralnoro.analytics.crm.cm.client.CampaignManagerFactory;
import com.ralnoro.analytics.crm.cm.client.CampaignManagerInterface;
import com.ralnoro.analytics.crm.error.client.ApplicationException;
import com.ralnoro.analytics.crm.flow.client.FlowManagerFactory;
import com.ralnoro.analytics.crm.flow.client.FlowManagerInterface;
import com.ralnoro.analytics.crm.flow.client.NodeConciseInfoDO;
import com.ralnoro.analytics.crm.ma.client.FolderDO;
import com.ralnoro.analytics.crm.security.client.CIAuthenticationService;
import com.ralnoro.analytics.crm.security.client.SID;
import com.ralnoro.analytics.crm.security.client.SecurityManagerInterface;
import com.ralnoro.ci.services.common.services.CIJavaSession;
import com.ralnoro.ci.services.common.services.CIServiceFactoryBootstrap;
import com.ralnoro.ci.services.common.session.UniqueClientTypeHolder;
import com.ralnoro.ci.services.common.session.UniqueJavaClientID;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.CMetadata;
import com.ralnoro.metadata.MdObjectFactory;
import com.ralnoro.metadata.MdObjectStore;
import com.ralnoro.metadata.MetadataUtil;
import com.ralnoro.metadata.impl.TransformationStepImpl;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class DeleteOrphanedLinkableCells extends Utilities {

	/**
	 * Created on first use by getHelper, which supplies the message texts for missing-argument
	 * warnings.
	 */
	private UtilResources _helper = null;

	/**
	 * Business context name from -bcname; loginToCore switches the session to it.
	 */
	private String _bcName;
	/**
	 * Id of the business context after the switch, read back from the refreshed user.
	 */
	private String _bcid = null;

	SecurityManagerInterface _secMgr = null;
	/**
	 * Session id taken from the logged-in user and passed to every flow and campaign manager call.
	 */
	SID _sid = null;
	CIServiceFactoryBootstrap _bootstrap = null;
	/**
	 * Remote session opened by loginToCore; logoutFromCore logs it out only when it is non-null,
	 * and always clears it.
	 */
	CIJavaSession _session = null;
	FlowManagerInterface _flowManager = null;
	CampaignManagerInterface _campaignManager = null;
	/**
	 * Created by getIOMI when first needed and closed by closeOMR in the constructor's finally
	 * block.
	 */
	Connection _connection = null;
	/**
	 * Metadata server handle cached by getIOMI, so every deletion in a run reuses one connection.
	 */
	IOMI _iomi = null;
	/**
	 * Key given with -deletekey; null means this run only reports and prints the generated key.
	 */
	String _deleteKey = null;

	UserContextInterface _userContext = null;

	/**
	 * The four server fields come from -serveruser, -serverpass, -servername and -serverport;
	 * getIOMI refuses to connect unless all four are set.
	 */
	String _serverUser = null;
	String _serverPass = null;
	String _serverName = null;
	String _serverPort = null;
	/**
	 * Generated keys are always this many letters, each between the start and end chars below;
	 * ensureKeyValid replaces a key of any other trimmed length.
	 */
	private static final int DELETE_KEY_LENGTH = 8;
	private static final char DELETE_KEY_START_CHAR = 'A';
	private static final char DELETE_KEY_END_CHAR = 'Z'; 

	/**
	 * Does the whole job at construction time; the caller gets either a completed report or
	 * deletion, or an ApplicationException wrapping whatever failed.
	 */
	public DeleteOrphanedLinkableCells(String[] inputParams)
			throws ApplicationException {
		/**
		 * Connect to core. Find all linkable cells Load all linkable cells Map
		 * linkable cells by campaign
		 */

		try {
			/**
			 * Extract args passed in.
			 */
			parseArgs(inputParams);
			/**
			 * Ensure all required parameters are present.
			 */
			boolean logUsage = false;

			// Every missing required argument is reported before usage is shown, so one run lists
			// all of them rather than stopping at the first.
			if (_userid == null) {
				this
						.logString(getHelper().getResource(
								"Utilities.DeleteLinkNodes.useridArgMissing.txt"));
				logUsage = true;
			}
			if (_password == null) {
				this
						.logString(getHelper().getResource(
								"Utilities.DeleteLinkNodes.passwordArgMissing.txt"));
				logUsage = true;
			}
			if (_bcName == null) {
				this
						.logString(getHelper()
								.getResource(
										"Utilities.DeleteLinkNodes.bcNameArgMissing.txt"));
				logUsage = true;
			}
			if (_serverName == null) {
				this
						.logString(getHelper()
								.getResource(
										"Utilities.DeleteLinkNodes.serverNameArgMissing.txt"));
				logUsage = true;
			}
			if (_serverPort == null) {
				this
						.logString(getHelper()
								.getResource(
										"Utilities.DeleteLinkNodes.serverPortArgMissing.txt"));
				logUsage = true;
			}
			if (_serverUser == null) {
				this
						.logString(getHelper()
								.getResource(
										"Utilities.DeleteLinkNodes.serverUserArgMissing.txt"));
				logUsage = true;
			}
			if (_serverPass == null) {
				this
						.logString(getHelper()
								.getResource(
										"Utilities.DeleteLinkNodes.serverPassArgMissing.txt"));
				logUsage = true;
			}

			// With any argument missing, nothing connects to a server; the final logout and close
			// then find nothing open.
			if (logUsage == true) {
				this.logUsage();
			} else {

				boolean loginOk = false;
				try {
					this.loginToCore();
					loginOk = true;
				} catch (Exception e) {
					this.logException(e);
				} finally {
					// The exception from loginToCore is only logged above; this block replaces it
					// with a generic ApplicationException, so the original cause appears in the
					// log but not in the thrown exception.
					if (loginOk == false) {
						/**
						 * Try to log out just in case!
						 */
						this.logoutFromCore();
						throw new ApplicationException(
								"some part of the login has failed.");
					}
				}

				List<NodeConciseInfoDO> nodes = null;
				List rawNodeData = null;

				List<Integer> nodeTypes = new ArrayList<Integer>();
				final int NODE_TYPE_LINKABLE_CELL = 10;
				// Only type 10 nodes are requested, so the result holds linkable cells alone.
				nodeTypes.add(new Integer(NODE_TYPE_LINKABLE_CELL));
				FolderDO rootDataFolder = null;
				try {
					rawNodeData = this._flowManager
							.getNodesConciseInfo(this._sid, rootDataFolder,
									nodeTypes);
					// Sorting by name, folder and flow fixes the node order. That order decides
					// the log order and, within each campaign, the order in which node data feeds
					// the delete key.
					nodes = this.sortRawNodeData(rawNodeData);
				} catch (Exception e) {
					throw new ApplicationException(e);
				}
				/**
				 * Map linkable cells by campaign.
				 */
				List<CampaignDetails> campaignDetailsFound = new ArrayList<CampaignDetails>();

				List<CampaignDetails> campaignDetailsNotFound = new ArrayList<CampaignDetails>();

				this.logString("Checking linkable cell campaigns. Cells checked are:");

				String nodeName;
				final int LOG_LINE_LENGTH_DEBUG = 80; 
				for (NodeConciseInfoDO node : nodes) {
					nodeName = node.getName();

					String campaignId = node.getCampaignId();
					String flowName = node.getFlowName();

					String displayString = nodeName + "(" + flowName + ")";
					// Names are joined into batched lines. A line is flushed once it has reached
					// 80 characters, before the next name is appended, so a logged line can run
					// past 80 by one entry.
					this.logString(displayString, LOG_LINE_LENGTH_DEBUG);

					// Cells whose campaign id is null, or shorter than 16 characters after
					// trimming, are logged above but join neither list, so they are never keyed,
					// reported by campaign or deleted.
					if ((campaignId != null)
							&& (campaignId.trim().length() >= 16)) {

						/**
						 * Describe the campaign from the node's data before
						 * loading it.
						 */
						CampaignDetails thisDetails = new CampaignDetails();
						thisDetails._id = campaignId;
						// The node's flow name stands in for the campaign name, so looksLike below
						// requires the flow name to equal the loaded campaign's name.
						thisDetails._name = node.getFlowName();
						thisDetails._folder = node.getFolderDO();

						// contains and findMatch use CampaignDetails.equals, which compares ids
						// only, so every later cell with an already-seen campaign id joins the
						// existing entry without another server load.
						if (campaignDetailsNotFound.contains(thisDetails)) {
							findMatch(campaignDetailsNotFound, thisDetails)
									.addNode(node);
						} else if (campaignDetailsFound.contains(thisDetails)) {
							findMatch(campaignDetailsFound, thisDetails)
									.addNode(node);
						} else {
							CampaignInterface ciFound = null;
							try {
								// The server's ApplicationException (no campaign with this id)
								// leaves ciFound null, so the campaign counts as missing. Any other
								// failure, such as a lost connection, ends the run through the outer
								// catch before a key is shown or anything is deleted.
								ciFound = this._campaignManager.loadCampaign(
										this._sid, campaignId, null, true);
							} catch (ApplicationException e) {
								int debuCatchPoint = 0;
							}
							if (ciFound == null) {
								/**
								 * Register empty detail to keep track of the
								 * linkable cells which are orphaned.
								 */
								campaignDetailsNotFound.add(thisDetails);
								findMatch(campaignDetailsNotFound, thisDetails)
										.addNode(node);
							} else {
								CampaignDO campaignDO = null;
								try {
									campaignDO = ciFound.getCampRefData();
									CampaignDetails testDetails = new CampaignDetails(
											campaignDO);
									// A loaded campaign must match the node's id, name and folder
									// path exactly as rendered by toString. Any difference ends
									// the whole run through the outer catch, before a key is shown
									// or anything is deleted.
									if (thisDetails.looksLike(testDetails) == false) {
										StringBuffer buf = new StringBuffer(
												"Looking at link node ");
										buf.append(nodeName);
										buf.append(". Expected to find campaign ");
										buf.append(thisDetails);
										buf.append(" but found campaign ");
										buf.append(testDetails);
										throw new ApplicationException(buf
												.toString());
									}
								} catch (RemoteException e) {
									throw new ApplicationException(e);
								}
								if (campaignDO != null) {
									campaignDetailsFound.add(thisDetails);
									findMatch(campaignDetailsFound,
											thisDetails).addNode(node);
								} else {
									throw new ApplicationException(
											"Failed to load campaign (although interface found) "
													+ thisDetails);
								}
							}
						}
					}
				}
				// Passing -1 forces out the pending batch of cell names, since every length is at
				// least -1.
				this.checkLogString(-1);
				String line = "";
				this.logString(line);
				line = "The following campaigns were found for the linkable cells shown";
				this.logString(line);
				line = "===============================================================";
				this.logString(line);

				// logCampaignDetailsList sorts each list in place by folder and name, so the lists
				// are in that order when the key is generated below.
				this.logCampaignDetailsList(campaignDetailsFound);

				line = "Found campaigns list end.";
				this.logString(line);

				line = "";
				this.logString(line);
				line = "The following campaigns *NOT* found for the linkable cells shown";
				this.logString(line);
				line = "================================================================";
				this.logString(line);

				this.logCampaignDetailsList(campaignDetailsNotFound);

				line = "*NOT FOUND* campaigns list end.";
				this.logString(line);
				/**
				 * See if key validates - generate proper key.
				 */
				String deleteKeyGenerated = null;
				// The key starts as eight 'A's and folds in the found list, then the not-found
				// list, so it changes when any campaign's id, name or folder, or any detail of its
				// cells, changes. Each campaign string is folded starting at key position 0, and
				// each fold adds modulo 26, so the order of the campaigns does not affect the key.
				deleteKeyGenerated = generateDeleteKey(deleteKeyGenerated,
						campaignDetailsFound);
				deleteKeyGenerated = generateDeleteKey(deleteKeyGenerated,
						campaignDetailsNotFound);

				boolean doDelete = false;
				// Orphans decide first: with none, a supplied key is ignored and nothing is
				// deleted.
				if (campaignDetailsNotFound.size() < 1) {
					/**
					 * No orphans were found. Nothing to delete.
					 */
					line = "No orphaned cells were found.";
					this.logMessage(line);

				} else if (null == _deleteKey) {
					line = "This key was generated based on the state of linkable cells in this business conetxt.";
					this.logMessage(line);
					line = deleteKeyGenerated;
					this.logMessage(line);
					line = "Use this key as an additional parameter like this to trigger the delete of the orphaned cell(s):";
					this.logMessage(line);
					line = "-deletekey " + deleteKeyGenerated;
					this.logMessage(line);
					line = "Any change to the linkable cells in this business context will invalidate the key.";
					this.logMessage(line);
				} else {
					// The supplied key must match character for character, case included;
					// generated keys are upper case.
					if (deleteKeyGenerated.equals(_deleteKey) == true) {
						doDelete = true;
					} else {
						line = "This delete key was supplied as a parameter                                  : "
								+ _deleteKey;
						this.logMessage(line);
						line = "This delete key was generated by the linkable cells for this business context: "
								+ deleteKeyGenerated;
						this.logMessage(line);
						line = "To delete orphaned linkable cells, you must use the delete key generated. No changes may";
						this.logMessage(line);
						line = "be made to any linkable cells in the context before using the key.";
						this.logMessage(line);
					}
				}

				// Deletion happens only when orphans exist and the supplied key matched the one
				// computed from the current cells.
				if (doDelete == true) {
					this.deleteOrphanedCells(campaignDetailsNotFound);
				}
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			this.logoutFromCore();
			this.closeOMR();
		}
	}

	/**
	 * Walks the not-found campaigns and removes each of their registered cells from the metadata
	 * server.
	 */
	private void deleteOrphanedCells(
			List<CampaignDetails> campaignDetailsNotFound)
			throws ApplicationException {

		this.logString("Deleting orphaned cell(s)");
		this.logString("=========================");

		/**
		 * campaignDetailsNotFound contains a list of the campaigns which
		 * couldn't be found. It also contains for each of these campaigns:
		 * list of nodes of type 10 with foreign key pointing to that campaign.
		 * These nodes would need deleting.
		 */
		if (null != campaignDetailsNotFound) {

			for (CampaignDetails campaignDetails : campaignDetailsNotFound) {
				List<NodeConciseInfoDO> nodesToDelete = campaignDetails
						.getNodesToDelete();
				if (null != nodesToDelete) {

					// With this flag true, each cell goes through deleteNode, which runs its own
					// metadata query and logs its own result; an exception there ends the loop and
					// the run, so later cells stay in place.
					final boolean DELETE_ONE_BY_ONE = true;
					if (DELETE_ONE_BY_ONE == true) {

						String cellName;
						String campaignName;
						String folderPath;
						StringBuffer buf;
						for (NodeConciseInfoDO nodeToDelete : nodesToDelete) {
							cellName = nodeToDelete.getName();

							campaignName = campaignDetails._name;
							folderPath = campaignDetails.getFolderPath();

							buf = new StringBuffer(
									"Attempting to delete orphaned cell ");

							buf.append(cellName);
							buf.append(" from missing campaign ");
							buf.append(folderPath);
							// Path and name are joined with a backslash; a campaign with no folder
							// shows its path as a single backslash.
							buf.append("\\");
							buf.append(campaignName);

							this.logString(buf.toString());
							this.deleteNode(nodeToDelete);
						}
					} else { // DELETE AS LIST
						this.deleteNodes(nodesToDelete);
					}
				}
			}
		}
		this.logString("Finished deleting orphaned cell(s)");
		this.logString("===================================");
	}

	/**
	 * Deletes the CICellNode transformation step whose name equals the node's id. A null node, or
	 * a node with a null id, is skipped silently; a failure in lookup or delete is wrapped in
	 * ApplicationException.
	 */
	private void deleteNode(NodeConciseInfoDO node)
			throws ApplicationException {
		if (node != null) {
			if (node.getId() != null) {
				String nodeId = node.getId();
				String nodeName = node.getName();

				// Opens or reuses the metadata connection; this throws when any server argument is
				// missing.
				IOMI iomi = this.getIOMI();

				/**
				 * Hack to return stuff with no text i.e. 'hidden' false
				 * means not hidden.
				 */
				boolean includeHidden = false;
				try {
					List<CMetadata> repositories = MetadataUtil
							.getRepositories(iomi);
					CMetadata cMetadataRepos = null;
					/**
					 * Find Foundation Repository.
					 */
					if (null != repositories) {
						Iterator iterator = repositories.iterator();
						CMetadata repos;
						String description;
						String name;
						while (iterator.hasNext()) {
							repos = (CMetadata) iterator.next();
							description = repos.getDesc();
							name = repos.getName();
							// Both the name and the description must match; if no repository does,
							// the delete is refused.
							if ("Foundation".equals(name)
									&& "Foundation repository"
											.equals(description)) {
								cMetadataRepos = repos;
								break;
							}
						}
					}
					if (cMetadataRepos == null) {
						throw new ApplicationException(
								"Failed to find Foundation Repository.");
					}
					/**
					 * Filter objects down to get transformation steps
					 * of type CICellNode.
					 */
					FilterInterface filter = new Filter();

					filter.setOMRFlags(67109252);
					filter.setType("TransformationStep");
					filter
							.setOMRTemplate("<Templates><TransformationStep><Notes/><Activities/></TransformationStep></Templates>");

					StringBuffer sb = new StringBuffer();
					String PUBLIC_TYPE_CICELL_STEP = "CICellNode";
					sb.append("<XMLSelect search=\"*[@PublicType='")
							.append(PUBLIC_TYPE_CICELL_STEP).append("']");
					// With includeHidden false, the search also requires a Notes text store
					// matching the hidden-false marker, so steps without that note are not
					// returned and cannot be deleted here.
					if (!includeHidden) {
						sb
								.append("[Notes/TextStore[@StoredText?':MAKey:_hidden:MAType:java.lang.Boolean:MAValue:false']]");
					}
					sb.append("\"/>");

					filter.setExplicitSearchString("omi", sb
							.toString());


					// The filter combines the explicit search, type and template into the single
					// XMLSelect string passed to the subset query.
					String filterString = filter.getXMLSelectString();

					MdObjectStore store = MdObjectFactory
							.createObjectStore();

					String cMetaDataReposFqid = cMetadataRepos.getFQID();
					String rootPublicType = "Root";
					int objectType = 408;
					boolean typeOnly = true;

					// Fetches the filtered objects from the Foundation repository; each one is
					// checked again in Java below.
					List<CMetadata> targetObjects = MetadataUtil.getMetadataObjectsSubset( //
							iomi, //
							store, //
							cMetaDataReposFqid, //
							rootPublicType, //
							objectType, //
							filterString, //
							typeOnly);
					/**
					 * Loop through the objects to check for
					 * targetPublicType e.g. "CICellNode"; then compare
					 * name (which could be GUID or name).
					 */
					String targetPublicType = "CICellNode";
					String thisPublicType;
					String tsiname;
					boolean deleted = false;
					for (CMetadata cm : targetObjects) {
						if (null == cm) {
							// shouldn't happen
						} else {
							int debugInt = 0;
							if (cm instanceof TransformationStepImpl) {
								TransformationStepImpl tsi = (TransformationStepImpl) cm;

								thisPublicType = tsi.getPublicType();
								// The public type is rechecked here, and only
								// TransformationStepImpl instances are considered.
								if (targetPublicType
										.equals(thisPublicType) == false) {
									/**
									 * Not a cell node step.
									 */
								} else {
									tsiname = tsi.getName();
									// A step matches when its name equals the flow node's id; the
									// first match is deleted and the search stops, so at most one
									// step is deleted per call.
									if (nodeId.equals(tsiname) == false) {
										/**
										 * Not the one!
										 */
									} else {

										tsi.getFQID();

										MetadataUtil
												.deleteMetadataObject(cm);

										deleted = true;
										break;
									}
								}
							}
						}
					}
					// A node with no matching step is reported as not deleted, not raised as an
					// error.
					if (deleted == true) {
						String line = nodeName
								+ " successfully deleted";
						this.logMessage(line);
					} else {
						String line = nodeName
								+ " *** NOT DELETED ***";
						this.logMessage(line);
					}
				} catch (Exception e) {
					throw new ApplicationException(e);
				}
			}
		}
	}

	/**
	 * Batch form: runs the repository lookup and the step query once, then matches every node
	 * against the same result. Unlike deleteNode, a failure on one node is logged and the loop
	 * goes on with the next. A node with a null id fails that way at the first CICellNode step it
	 * is compared with.
	 */
	private void deleteNodes(List<NodeConciseInfoDO> nodes)
			throws ApplicationException {
		if (null != nodes) {
			if (nodes.size() > 0) {

				IOMI iomi = this.getIOMI();

				/**
				 * Hack to return stuff with no text i.e. 'hidden' false means not
				 * hidden.
				 */
				boolean includeHidden = false;
				try {
					List<CMetadata> repositories = MetadataUtil
							.getRepositories(iomi);
					CMetadata cMetadataRepos = null;
					/**
					 * Find Foundation Repository.
					 */
					if (null != repositories) {
						Iterator iterator = repositories.iterator();
						CMetadata repos;
						String description;
						String name;
						while (iterator.hasNext()) {
							repos = (CMetadata) iterator.next();
							description = repos.getDesc();
							name = repos.getName();
							if ("Foundation".equals(name) && "Foundation repository".equals(description)) {
								cMetadataRepos = repos;
								break;
							}
						}
					}
					if (cMetadataRepos == null) {
						throw new ApplicationException("Failed to find Foundation Repository.");
					}
					/**
					 * Filter objects down to get transformation steps of type
					 * CICellNode.
					 */
					FilterInterface filter = new Filter();


					filter.setOMRFlags(67109252);
					filter.setType("TransformationStep");
					filter.setOMRTemplate("<Templates><TransformationStep><Notes/><Activities/></TransformationStep></Templates>");
					
					StringBuffer sb = new StringBuffer();
					String PUBLIC_TYPE_CICELL_STEP = "CICellNode";
					sb.append("<XMLSelect search=\"*[@PublicType='").append(PUBLIC_TYPE_CICELL_STEP).append("']");
					if (!includeHidden) {
						sb.append("[Notes/TextStore[@StoredText?':MAKey:_hidden:MAType:java.lang.Boolean:MAValue:false']]");
					}
					sb.append("\"/>");
					
					filter.setExplicitSearchString("omi", sb.toString());
					

					String filterString = filter.getXMLSelectString();

					MdObjectStore store = MdObjectFactory
							.createObjectStore();

					String cMetaDataReposFqid = cMetadataRepos.getFQID();
					String rootPublicType = "Root";
					int objectType = 408;
					boolean typeOnly = true;
					
					List<CMetadata> targetObjects = MetadataUtil.getMetadataObjectsSubset(
							iomi, //
							store, //
							cMetaDataReposFqid, //
							rootPublicType, //
							objectType, //
							filterString, //
							typeOnly);
					/**
					 * Loop through the objects to check for targetPublicType e.g.
					 * "CICellNode"; then compare name (which could be GUID or
					 * name).
					 */
					if (null != targetObjects) {
						String targetPublicType = PUBLIC_TYPE_CICELL_STEP;
						String nodeId;
						String nodeName;
						
						String thisPublicType;
						String tsiname;
						
						for (NodeConciseInfoDO node : nodes) {
							nodeId = node.getId();
							nodeName = node.getName();
							
							boolean deleted = false;
							// Failures are caught per node, so one bad node does not stop the rest
							// of the list.
							try {
								for (CMetadata cm : targetObjects) {
									if (null == cm) { // shouldn't happen
									} else {
										int debugInt = 0;
										if (cm instanceof TransformationStepImpl) {
											TransformationStepImpl tsi = (TransformationStepImpl) cm;
											thisPublicType = tsi.getPublicType();
											if (targetPublicType.equals(thisPublicType) == false) {
												/**
												 * Not a cell node step.
												 */
											} else {
												tsiname = tsi.getName();
												if (nodeId.equals(tsiname) == false) {
													/**
													 * Not the one!
													 */
												} else {
													
													tsi.getFQID();
														
													MetadataUtil.deleteMetadataObject(cm);
														
													deleted=true;
													break;
												}
											}
										}
									}
								}
								if (deleted == true) {
									String line = nodeName + " successfully deleted";
									this.logMessage(line);
								} else {
									String line = nodeName + " *** NOT DELETED ***";
									this.logMessage(line);
								}
							} catch(Exception e) {
								this.logException(e);
							}
						}
					}
				} catch (Exception e) {
					throw new ApplicationException(e);
				}
			}
		}
	}

	/**
	 * Logs each campaign as folder\name, followed by its sorted cell names in braces; names Beta
	 * and Alpha log as Cell nodes are {Alpha, Beta}. The list passed in is sorted in place.
	 */
	private void logCampaignDetailsList(List<CampaignDetails> list) {
		/**
		 * Sort the list.
		 */
		if (null != list) {
			Collections.sort(list);
			for (CampaignDetails campaignDetails : list) {
				if (null != campaignDetails) {
					String campaignString = "Campaign "
							+ campaignDetails.getDisplayString();
					this.logString(campaignString);

					List<String> nodeNames = campaignDetails
							.getNodeNamesUnique();

					StringBuffer buf = new StringBuffer("Cell nodes are {");

					boolean first = true;
					for (String nodeName : nodeNames) {
						if (first == false) {
							buf.append(", ");
						}
						first = false;
						buf.append(nodeName);
					}
					buf.append("}");
					String nodesString = buf.toString();
					this.logString(nodesString);
				}
			}
		}
	}

	/**
	 * Returns the stored element equal to details, by campaign id only, or null when it is absent
	 * or either argument is null. Callers add nodes to that stored element, not to the probe they
	 * passed.
	 */
	private CampaignDetails findMatch(List<CampaignDetails> list,
			CampaignDetails details) {
		CampaignDetails found = null;
		if ((list != null) && (details != null)) {
			int index = list.indexOf(details);
			if (index >= 0) {
				found = list.get(index);
			}
		}
		return found;
	}

	/**
	 * Groups the cells that point at one campaign id, together with the campaign's name and
	 * folder. Equality uses the id alone, ordering uses the folder\name display string, and
	 * toString renders id, name and folder so a node's view of a campaign can be compared with the
	 * loaded campaign.
	 */
	private class CampaignDetails implements Comparable {
		private String _id = null;
		private String _name = null;
		private FolderDO _folder = null;
		/**
		 * Cells referencing this campaign, at most one per name, in the order they were added.
		 */
		private List<NodeConciseInfoDO> _nodes = new ArrayList<NodeConciseInfoDO>();

		private CampaignDetails() {
			super();
		}

		/**
		 * Built from a loaded campaign; a null campaign leaves every field null.
		 */
		private CampaignDetails(CampaignDO campaignDO) {
			super();
			if (null != campaignDO) {
				_id = campaignDO.getId();
				_name = campaignDO.getName();
				_folder = campaignDO.getFolder();
			}
		}

		/**
		 * Two details look alike when their toString forms are equal, so id, name and folder path
		 * must all agree; a null other never looks alike.
		 */
		private boolean looksLike(CampaignDetails other) {
			boolean looksLike = false;
			if (other != null) {
				String thisString = this.toString();
				if (thisString.length() > 0) {
					if (this.toString().equals(other.toString())) {
						looksLike = true;
					}
				}
			}
			return looksLike;
		}

		/**
		 * Only the id is compared.
		 */
		@Override
		public boolean equals(Object other) {
			boolean equal = false;
			if (other instanceof CampaignDetails) {
				String otherId = ((CampaignDetails) other)._id;
				equal = otherId.equals(this._id);
			}
			return equal;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer("");
			buf.append(":id=");
			buf.append(this._id);
			buf.append(":name=");
			buf.append(this._name);
			String folderString = "";
			if (_folder != null) {
				folderString = _folder.getFullPathName();
			}
			buf.append(":folder=");
			buf.append(folderString);
			return buf.toString();
		}

		/**
		 * Folder path, a backslash, then the name; with no folder it starts with a lone backslash,
		 * as in \Promo.
		 */
		private String getDisplayString() {
			StringBuffer buf = new StringBuffer("");
			String folderString = "\\";
			if (_folder != null) {
				folderString = _folder.getFullPathName() + "\\";
			}
			buf.append(folderString);
			buf.append(_name);
			return buf.toString();
		}

		/**
		 * Returns just a backslash when there is no folder.
		 */
		private String getFolderPath() {
			String path = "\\";
			if (_folder != null) {
				path = _folder.getFullPathName();
			}
			return path;
		}

		@Override
		public int compareTo(Object other) {
			int compares = 1;
			if (other instanceof CampaignDetails) {
				String otherString = ((CampaignDetails) other)
						.getDisplayString();
				String thisString = this.getDisplayString();

				compares = thisString.compareTo(otherString);
			}
			return compares;
		}

		private void addNode(NodeConciseInfoDO node) {
			/**
			 * Add to list if not already there.
			 */
			if (node != null) {
				String nodeName = node.getName();
				// Duplicates are judged by name, so a second cell with the same name under this
				// campaign is dropped: it is not listed, keyed or deleted. Nodes with a null name
				// are dropped too.
				if (nodeName != null) {
					boolean doAdd = true;
					for (NodeConciseInfoDO thisNode : _nodes) {
						if (nodeName.equals(thisNode.getName())) {
							doAdd = false;
							break;
						}
					}
					if (doAdd == true) {
						_nodes.add(node);
					}
				}
			}
		}

		/**
		 * Copies the non-null names and sorts them; addNode already keeps the names distinct.
		 */
		private List<String> getNodeNamesUnique() {
			List<String> names = new ArrayList<String>();

			if (_nodes != null) {
				for (NodeConciseInfoDO node : _nodes) {
					if (node != null) {
						String name = node.getName();
						if (name != null) {
							names.add(name);
						}
					}
				}
			}
			/**
			 * Sort the list.
			 */
			Collections.sort(names);
			return names;
		}

		private String getUniqueString() {
			/**
			 * Attempt to get a string of enough info to determine if anything
			 * has changed for this campaign - compare to key generated.
			 */
			StringBuffer buf = new StringBuffer("");
			// Starts with the campaign's id, name and folder path, so a renamed or moved campaign
			// changes the key.
			buf.append(_id);
			buf.append(_name);
			buf.append(this.getFolderPath());
			for (NodeConciseInfoDO node : _nodes) {
				if (null != node) {
					buf.append(node.getCampaignId());
					buf.append(node.getId());
					buf.append(node.getCampaignId());
					buf.append(node.getNodeCode());
					buf.append(node.getNodeState());
					buf.append(node.getName());
					// Descriptions of up to eight characters go in unchanged and a null one as a
					// single space. Longer ones are first folded into their own eight-letter key,
					// starting from eight 'A's.
					String descriptionKey = node.getDescription();
					if (descriptionKey == null) {
						descriptionKey = " ";
					} else {
						/**
						 * Reduce a long description to a key.
						 */
						if (descriptionKey.length() > DELETE_KEY_LENGTH) {
							descriptionKey = DeleteOrphanedLinkableCells.this
									.generateDeleteKey(null, descriptionKey);
						}
					}
					buf.append(descriptionKey);
				}
			}
			return buf.toString();
		}

		/**
		 * The nodes registered for this campaign.
		 */
		private List<NodeConciseInfoDO> getNodesToDelete() {
			// Returns the live node list, not a copy.
			return _nodes;
		}
	}

	/**
	 * login to core
	 * @throws ApplicationException
	 */
	private void loginToCore() throws ApplicationException {
		boolean loginError = false;
		try {
			int method = 1;
			
			if (method == 1) {
				// The client type is set before bootstrap. The parent context is set on
				// BusinessInterfaceFactory before the remote login and before the manager
				// factories are used.
				UniqueClientTypeHolder.set(UniqueJavaClientID.MA_INT_UTILS);
				_bootstrap = CIServiceFactoryBootstrap.bootstrap( //
						_userid, 
						_password, 
						"DefaultAuth");
				ApplicationContext context = _bootstrap.getApplicationContext();
				_session = _bootstrap.newJavaSession( //
						_userid, //
						_password);

				BusinessInterfaceFactory.clearParentContext();
				BusinessInterfaceFactory.setParentContext(context);
				
				_session.loginRemoteSession();
				_secMgr = (SecurityManagerInterface) _session
						.getRemoteInterface(SecurityManagerInterface.class);
				
				_user = this._secMgr.getMAUser();
				_sid = _user.getSessionId();
	
				// After the context switch the user is fetched again, so the business context id
				// and both managers come from the user in the named context.
				_secMgr.switchBusinessContextByName(_sid, _bcName);
				_user = this._secMgr.getMAUser();
	
				this._bcid = _user.getBusinessContext().getId();
				
				this._flowManager = FlowManagerFactory.getInstance()
						.getBusinessInterfaceImpl(_user);
				this._campaignManager = CampaignManagerFactory.getInstance()
						.getBusinessInterfaceImpl(_user);
			} else if (method == 2) {
				this._connection = new Connection();
				_connection.makeAppServerConnection(_userid, _password, 12);
				_connection.setupPlatformServicesLocal(_serverName, _serverPort, null, true);
				int jskdebugCatch = 1;
			}
		} catch (Exception e) {
			loginError = true;
			this.logException(e);
		} finally {
			// On failure the cause is logged, any session is logged out, and a generic
			// ApplicationException is thrown from the finally block.
			if (loginError == true) {
				/**
				 * Try to log out just in case!
				 */
				this.logoutFromCore();
				throw new ApplicationException("some part of login has failed");
			}
		}
	}

	/**
	 * Logs out only when a session exists, and logs any error instead of throwing. The session
	 * fields are cleared in every case, so a second call does nothing remote; the flow and
	 * campaign managers are left as they are.
	 */
	private void logoutFromCore() {
		try {

			if (_session != null) {
				_session.logoutRemoteSession();
			}
		} catch (Exception e) {
			this.logException(e);
		} finally {
			_secMgr = null;
			_bootstrap = null;
			_session = null;
			_user = null;
		}
	}

	/**
	 * Logs off the current user through CIAuthenticationService; a null user does nothing, and a
	 * failure is logged and rethrown wrapped.
	 */
	private void logoutUser() throws ApplicationException {
		if (null != _user) {
			try {
				CIAuthenticationService.logoff(_user);
			} catch (Exception e) {
				this.logString("Exception trying to log out user");
				this.logException(e);
				throw new ApplicationException("Unable to log out user", e);
			}
		}
	}

	/**
	 * Creates the resource helper on the first call and reuses it afterwards.
	 */
	private UtilResources getHelper() {
		if (null == _helper) {
			_helper = new UtilResources();
		}
		return _helper;
	}

	private static String TEXT_TYPE = null;
	private static String NUMERIC_TYPE = null;
	private static String CHECKBOX_TYPE = null;
	private static String DATE_TYPE = null;
	private static String LINK_TYPE = null;
	private static String LIST_TYPE = null;

	@Override
	protected void parseArgs(String[] args) {
		super.parseArgs(args);
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.toLowerCase().equals("-bcname")) {
				i++;
				_bcName = args[i];
			} else if (arg.toLowerCase().equals("-servername")) {
				i++;
				_serverName = args[i];
			} else if (arg.toLowerCase().equals("-serverport")) {
				i++;
				_serverPort = args[i];
			} else if (arg.toLowerCase().equals("-serveruser")) {
				i++;
				_serverUser = args[i];
			}
			else if (arg.toLowerCase().equals("-serverpass")) {
				i++;
				_serverPass = args[i];
			}
			else if (arg.toLowerCase().equals("-deletekey")) {
				i++;
				_deleteKey = args[i];
			}
		}
	}

	/**
	 * Pending batch of cell names; null until checkLogString first runs, then empty after each
	 * flush.
	 */
	private String _logString = null;

	/**
	 * Appends to the pending log line, flushing it first once it has reached
	 * lineLength.
	 */
	private void logString(String string, int lineLength) {
		checkLogString(lineLength);
		if (string != null) {
			// Entries in one line are separated by a comma and a space.
			if (_logString.length() > 0) {
				_logString += ", ";
			}
			_logString += string;
		}
	}

	/**
	 * Logs and empties the pending line once its length reaches lineLength; when nothing is
	 * pending yet, it only initialises the line to empty, without logging. Example: with
	 * lineLength 80, an 83-character line is logged and a 40-character one is kept.
	 */
	private void checkLogString(int lineLength) {
		if (_logString != null) {
			if (_logString.length() >= lineLength) {
				this.logMessage(_logString);
				_logString = "";
			}
		} else {
			_logString = "";
		}
	}

	/**
	 * Plain messages bypass the batch, so anything pending is not flushed first.
	 */
	private void logString(String message) {
		this.logMessage(message);
	}

	/**
	 * Keeps only NodeConciseInfoDO entries and returns them sorted by a lowercased path key, so
	 * the sort ignores case. A null input gives an empty list.
	 */
	private List<NodeConciseInfoDO> sortRawNodeData(List<Object> rawNodeData) {
		List<NodeConciseInfoDO> output = new ArrayList<NodeConciseInfoDO>();
		if (rawNodeData != null) {

			class Sortable implements Comparable {
				NodeConciseInfoDO _node = null;
				private String _path = null;

				Sortable(Object obj) {
					super();
					if (obj instanceof NodeConciseInfoDO) {
						_node = (NodeConciseInfoDO) obj;
					}
				}

				@Override
				public int compareTo(Object other) {
					int compare = 1;
					// Only Sortable objects meet here, since both sides come from sortList.
					if (other instanceof Comparable) {
						Sortable otherSortable = (Sortable) other;
						compare = this.getPath().compareTo(
								otherSortable.getPath());
					}
					return compare;
				}

				/**
				 * Built once and cached: name and a backslash, then the folder path and a
				 * backslash when there is a folder, then the flow name, all lowercased. For
				 * example, name Cell1 with no folder and flow Promo gives cell1\promo.
				 */
				private String getPath() {
					if (_path == null) {
						_path = "";
						if (_node != null) {
							_path += _node.getName();
							_path += "\\";
							FolderDO folder = _node.getFolderDO();
							if (folder != null) {

								_path += folder.getFullPathName();
								_path += "\\";
							}
							_path += _node.getFlowName();
						}
						_path = _path.toLowerCase();
					}
					return _path;
				}

				private NodeConciseInfoDO getNode() {
					return _node;
				}

				private boolean isOk() {
					return (_node != null);
				}
			}
			List<Sortable> sortList = new ArrayList<Sortable>();
			Iterator iterator = rawNodeData.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				Sortable sortable = new Sortable(obj);
				if (sortable.isOk()) {
					sortList.add(sortable);
				}
			}
			Collections.sort(sortList);
			for (Sortable sortable : sortList) {
				output.add(sortable.getNode());
			}
		}
		return output;
	}

	/**
	 * Connects to the metadata server on the first call and caches the handle. Each missing server
	 * argument adds its own sentence to one message, which is logged and thrown; a null handle
	 * from makeOMRConnection is also an error.
	 */
	private IOMI getIOMI() throws ApplicationException {
		if (_iomi == null) {
			String paramNullMsg = "";
			int missingCount = 0;
			if (_serverName == null) {
				paramNullMsg += "The param -servername has not been defined."
						+ " This is name or ip of the MetaData server.";
				missingCount++;
			}
			if (_serverPort == null) {
				paramNullMsg += " The param -serverport has not been defined."
						+ " This is port to use for connectig to the MetaData server.";
				missingCount++;
			}
			if (_serverUser == null) {
				paramNullMsg += " The param -serveruser has not been defined."
						+ " This is the user id for connecting to the MetaData server. ";
				missingCount++;
			}
			if (_serverPass == null) {
				paramNullMsg += " The param -serverpass has not been defined."
						+ " This is password for the user for connecting to the MetaData server. ";
				missingCount++;
			}
			if (missingCount > 0) {
				paramNullMsg = "It is not possible to connect to the MetaData server, "
						+ paramNullMsg;
				this.logError(paramNullMsg);
				throw new ApplicationException(paramNullMsg);
			}

			// Reuses a Connection if one already exists.
			if (_connection == null) {
				_connection = new Connection();
			}
			final boolean JUST_ONCE = true;
			
			_iomi = _connection.makeOMRConnection(_serverUser, _serverPass,
					_serverName, _serverPort, JUST_ONCE);
			if (_iomi == null) {
				String msg = "The MetaData connection could not be established.";
				this.logError(msg);
				throw new ApplicationException(msg);
			}
		}
		return _iomi;
	}

	/**
	 * Closes the metadata connection if one was created, and logs only the message of any failure.
	 * The cached _iomi is not cleared.
	 */
	private void closeOMR() {
		if (_connection != null) {
			try {
				_connection.closeOMRConnection();
			} catch (Exception e) {
				this.logMessage("Error closing OMR connection "+e.getMessage());
			}
		}
	}
	
	/**
	 * Returns the key, or a fresh key of 'A's if it is missing or of the
	 * wrong length.
	 */
	private String ensureKeyValid(String keySoFar) {
		if ((keySoFar == null) || (keySoFar.trim().length() != DELETE_KEY_LENGTH)) {
			StringBuffer buf = new StringBuffer("");
			for (int i=0; i<DELETE_KEY_LENGTH; i++) {
				buf.append('A');
			}
			keySoFar = buf.toString();
		}
		return keySoFar;
	}

	/**
	 * Folds each campaign's unique string into the key in list order; a null list returns the
	 * validated starting key, which is eight 'A's when none was given.
	 */
	private String generateDeleteKey(String keySoFar, List<CampaignDetails> list) {
		keySoFar = ensureKeyValid(keySoFar);

		if (list != null) {
			for (CampaignDetails details : list) {

				keySoFar = generateDeleteKey(keySoFar, details);
			}
		}

		return keySoFar;
	}

	/**
	 * Folds each character of the string into the key, keeping every key
	 * character within A-Z.
	 */
	private String generateDeleteKey(String keySoFar, String string) {
		keySoFar = ensureKeyValid(keySoFar);

		if (string == null) {
			string = " ";
		}
		int stringLen = string.length();

		StringBuffer keyBuf = new StringBuffer(keySoFar);
		char newChar;
		int charPos = 0;
		int charRange = DELETE_KEY_END_CHAR - DELETE_KEY_START_CHAR + 1;

		for (int index=0; index<stringLen; index++) {
			char thisChar = keyBuf.charAt(charPos);
			char addChar = string.charAt(index);
			if (addChar == 0x005f) {
				int jskdebug = 1;
			}
			// Combines both characters and reduces the result modulo 26 into A-Z, which amounts to
			// adding (addChar + 13) mod 26 to the key letter's offset from 'A'. Example: AAAAAAAA
			// folded with AB gives ABAAAAAA, since 65+65-52=78 and 78 mod 26 is 0, while
			// 65+66-52=79 gives 1. The sum is never negative, because thisChar is at least 'A'.
			int newChari = thisChar + addChar - charRange - charRange;
			newChar = (char) (newChari % charRange + DELETE_KEY_START_CHAR);

			keyBuf.setCharAt(charPos, newChar);

			charPos++;
			// Positions wrap after eight characters, and each call starts again at position 0, so
			// a longer string wraps over the key several times.
			if (charPos >= DELETE_KEY_LENGTH) {
				charPos = 0;
			}

			keySoFar = keyBuf.toString();
		}
		return keySoFar;
	}

	/**
	 * Folds one campaign's unique string into the key; a null campaign leaves the key unchanged
	 * apart from validation.
	 */
	private String generateDeleteKey(String keySoFar, CampaignDetails campaignDetails) {
		keySoFar = ensureKeyValid(keySoFar);

		int charRange = DELETE_KEY_END_CHAR - DELETE_KEY_START_CHAR + 1;

		if (campaignDetails != null) {
			String uniqueString = campaignDetails.getUniqueString();
			keySoFar = generateDeleteKey(keySoFar, uniqueString);
		}
		return keySoFar;
	}

	/**
	 * Prints the two modes and the argument list for each, one message per line.
	 */
	private void logUsage() {
		String[] msgs = { //
		"Usage", //
		"=====", //
		"Delete Orphaned Link Nodes can run in 2 modes:", //
		"Mode 1: This generates information about any orphaned nodes for a business context.", //
		"Mode 2: This deletes orphaned nodes.", //
		"Mode 1 generates a check key which must be used for Mode 2.", //
		"Mode 2 takes the check key as a parameter to verify that there has been no change", //
		"to any linkable cells and to confirm that the user is sure they wish to proceed.", //
		"The parameters for Mode 1 are as follows:", //
			"-deleteorphanedlinkablecells -userid <ciuser> -password <cipass> -bcname <businesscontext> -servername <omiserver> -serverport <omrserverport> -serveruser <omruser> -serverpass <omrpass>", //
		"The parameters for Mode 2 are as follows:", //
			"-deleteorphanedlinkablecells -userid <ciuser> -password <cipass> -bcname <businesscontext> -servername <omiserver> -serverport <omrserverport> -serveruser <omruser> -serverpass <omrpass> -deletekey TTXBQQLV" //
		};
		int len = msgs.length;
		String msg;
		for (int i = 0; i < len; i++) {
			msg = msgs[i];
			this.logMessage(msg);
		}
	}

}
