/*
 * Command-line utility that connects to a server, walks its business contexts, and for each
 * campaign whose flow type is "maFlow" and was last modified no later than a cutoff date, logs the
 * flow's node table names. Unless list-only mode is on, it then resets each such flow's diagram
 * and saves the campaign or flow. The constructor drives the whole run: parseArgs fills the option
 * fields and sets _dontDoIt on any bad or help-only input; otherwise the constructor connects,
 * switches into each selected context, and passes that context's campaigns to evaluateFlowList.
 * evaluateFlowList and the constructor share the counters that feed the final summary message, and
 * the connection is always disconnected in the constructor's finally block.
 */
package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextConciseInfoDO;
import com.ralnoro.analytics.crm.bctx.client.BusinessContextInterface;
import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.client.ResourceHelper;
import com.ralnoro.analytics.crm.cm.client.CIConciseInfoDO;
import com.ralnoro.analytics.crm.cm.client.CampaignConciseInfoDO;
import com.ralnoro.analytics.crm.cm.client.CampaignDO;
import com.ralnoro.analytics.crm.cm.client.CampaignInterface;
import com.ralnoro.analytics.crm.cm.client.CampaignManagerInterface;
import com.ralnoro.analytics.crm.error.client.ApplicationException;
import com.ralnoro.analytics.crm.flow.client.FlowConciseInfoDO;
import com.ralnoro.analytics.crm.flow.client.FlowDO;
import com.ralnoro.analytics.crm.flow.client.FlowInterface;
import com.ralnoro.analytics.crm.flow.client.FlowManagerInterface;
import com.ralnoro.analytics.crm.ma.client.FolderDO;
import com.ralnoro.analytics.crm.util.GetOpt;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The {@code ReleaseTables} class lists and resets the node tables of the
 * campaign flows that were last modified before the specified date.
 */
public class ReleaseTables extends Utilities {

    /**
     * Every constant is registered with GetOpt in parseArgs, but only HELP, UTILITYLOGFILE,
     * DELDATE, BCNAME and LISTONLY are acted on in this class's switch; the others fall through to
     * its default branch.
     */
    private static enum Arguments { HELP, 
                                    RELEASETABLES, 
                                    USERID, 
                                    PASSWORD, 
                                    DOMAIN, 
                                    DELDATE, 
                                    BCNAME, 
                                    LISTONLY, 
                                    UTILITYLOGFILE,
                                    DEBUG 
                                  }

    /**
     * Trimmed business context name from the command line; null means every context returned by
     * the server is processed.
     */
    private String  _bcName = null;
    /**
     * Trimmed text of the date option, kept so that error and debug messages can echo exactly what
     * the user typed.
     */
    private String  _deleteDate = null;
    /**
     * Parsed cutoff date. Every path in parseArgs that leaves it null also sets _dontDoIt, so the
     * constructor only goes on to process flows once this is set.
     */
    private Date    _deleteIfOlderThan = null;
    
    private Log _myLogger = null;
    
    private boolean _listOnly = false;
    
    /**
     * Counts flows that passed every filter and were loaded writable; it is incremented before the
     * reset, so in list-only mode it counts flows that were only listed.
     */
    private int _nbrCleared = 0;
    /**
     * Counts flows passed over for being a non-"maFlow" type, newer than the cutoff, or read-only.
     */
    private int _nbrSkipped = 0;
    /**
     * Contexts passed over because their name differs from _bcName.
     */
    private int _nbrBCSkipped = 0;
    /**
     * Contexts selected for processing, including any whose switch then failed.
     */
    private int _nbrBCProcessed = 0;
    
    /**
     * Set when HELP was given; it makes parseArgs stop before validation so no error text follows
     * the help.
     */
    private boolean _helpOnly = false;
    /**
     * Tells the constructor to return without connecting; parseArgs sets it after help, missing
     * credentials, or a missing or unparseable date.
     */
    private boolean _dontDoIt = false;
    
// constructor
    
    /**
     * Parses the command line arguments and initiates the processing of the
     * command.
     * 
     * @param args
     *            The command line arguments.
     * @param log
     *            The log to which this object should write.
     * 
     * @throws Exception
     *             If the processing fails.
     */
    public ReleaseTables(String[] args, Log log) throws Exception {

        // Assigned before parseArgs because parseArgs writes its messages through getLog().
        _myLogger = log;
        
        parseArgs(args);
        
        // All validation messages and help text have already been written by parseArgs at this
        // point.
        if (_dontDoIt) {
            // args made no sense, so we have already printed the help text...time to get out of Dodge.
            return;
        }
        
        try {
            // get a handle into the target server
            _ctxt = createInitialContext(_userid, _password, _domain);
            

            logMessage(getLog(), getResource("Utilities.LogMessage.TableCleanup.fetchBC.txt"));

            
            BusinessContextInterface bcMgr = _ctxt.getBusinessContextMgr();
            CampaignManagerInterface campMgr = _ctxt.getCampMgr();

            // The cutoff date is passed as a message argument so the resource text can format it.
            Serializable[] msgArgs = {_deleteIfOlderThan};
            
            logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.overviewMod.fmt.txt", msgArgs));
            if (_bcName == null) {
                logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.overviewAllBC.txt"));
            } else {
                Serializable[] bcMsgArgs = {_bcName};
                logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.overviewBC.fmt.txt", bcMsgArgs));
            }
            if (_listOnly) {
                logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.overviewListOnly.txt"));
            }

            // The list of contexts is fetched once, before any switch, and each name is matched
            // against _bcName below.
            List<BusinessContextConciseInfoDO> bcList = bcMgr.getAllConcise(_ctxt.getSID());
            if (bcList == null || bcList.size() == 0) {
                logError(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.nullBC.txt"));
            } else {
                Integer[] formatObj = {bcList.size()};
                String fmtMsg = getHelper().getResource("Utilities.LogMessage.TableCleanup.numberBC.fmt.txt", formatObj);

                logMessage(getLog(), fmtMsg);
                for (BusinessContextConciseInfoDO bcDO : bcList) {
                    
                    String bcName = bcDO.getName();
                    // The comparison is exact and case-sensitive against the trimmed option value.
                    if (_bcName != null && !_bcName.equals(bcName)) {
                        // user has specified a particular BC and this is not it: skip
                        logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.wrongBC.fmt.txt", new String[]{bcName}));
                        _nbrBCSkipped++;
                        continue;
                    }

                    logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.openBC.fmt.txt", new String[]{bcName}));
                    // Counted before the switch is attempted, so a context that fails to open
                    // still adds to this total.
                    _nbrBCProcessed++;
                    try {
                        _ctxt.switchBusinessContextByName(bcName);
                    } catch (Exception e) {
                        logMessage(getLog(), getHelper().getResource("Utilities.TableCleanup.errorSwitchingBC.fmt.txt", new String[]{bcName}));
                        // A failed switch is logged and only that context is skipped; the
                        // remaining contexts are still processed.
                        continue;
                    }
                    
                    List<CIConciseInfoDO> ciConciseInfoDOList = new ArrayList<CIConciseInfoDO>();

                    campMgr = _ctxt.getCampMgr(); // needs to be re-obtained after changing context

                    FolderDO folder = new FolderDO("");
                    // fetch all campaigns
                    List<CampaignConciseInfoDO>camps = campMgr.getCampaignsConciseInfo(_ctxt.getSID(), folder, null, 
                                                         "selectionCampaign",true);
                    // A null campaign list is reported as zero campaigns.
                    Serializable[] campMsgArgs = {new Integer(camps == null ? 0 : camps.size()), bcName};
                    logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.nbrCamps.fmt.txt", campMsgArgs));
                   
                    
                    ciConciseInfoDOList.clear();
                    if (camps != null && camps.size() > 0) {
                        CampaignConciseInfoDO cCICDO = null;
                        // The campaigns are copied one by one because a
                        // List<CampaignConciseInfoDO> cannot be passed where evaluateFlowList
                        // expects a List<CIConciseInfoDO>.
                        for (Iterator<CampaignConciseInfoDO> it = camps.iterator(); it.hasNext(); ) {
                            cCICDO = it.next();
                            ciConciseInfoDOList.add(cCICDO);
                        }
                        evaluateFlowList(ciConciseInfoDOList, bcName);
                    }
                } // loop thru BCs
                // The argument order must match the done message: flows cleared, contexts
                // processed, flows skipped, contexts skipped.
                Serializable[] doneMsgArgs = {new Integer(_nbrCleared), new Integer(_nbrBCProcessed), new Integer(_nbrSkipped), new Integer(_nbrBCSkipped)};
                logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.done.fmt.txt", doneMsgArgs));
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown so the caller still sees the failure, and
            // the finally block below disconnects either way.
            logException(getLog(), e);
            throw e;
        } finally {
            if (_ctxt != null) {
                _ctxt.disconnect();
            }
        }
    }

// parseArgs method
    /**
     * Parses the specific command line arguments supplied by the user.
     * 
     * @param args
     *            the command line arguments
     */
    @Override
    protected void parseArgs(String[] args) {

        
        // All options are registered on this parser before any argument is read, and each one
        // carries its own localized help text.
        GetOpt optArgs = new GetOpt(getHelper().getResource("Utilities.TableCleanup.description.txt"), true);
        
        optArgs.buildOption(ReleaseTables.Arguments.HELP).setHelp(
                getHelper().getResource("Utilities.help.help.txt"));
        optArgs.buildOption(ReleaseTables.Arguments.RELEASETABLES).setHelp(
                getHelper().getResource("Utilities.help.triggerarg.txt"));
        optArgs.buildOption(ReleaseTables.Arguments.USERID).takesParameter(GetOpt.ParamOptional.NOT_OPTIONAL).setHelp(
                getHelper().getResource("Utilities.help.userid.txt"));
        optArgs.buildOption(ReleaseTables.Arguments.PASSWORD).takesParameter(GetOpt.ParamOptional.NOT_OPTIONAL).needsEncoding().setHelp(
                getHelper().getResource("Utilities.help.password.txt"));
        optArgs.buildOption(ReleaseTables.Arguments.DOMAIN).takesParameter(GetOpt.ParamOptional.NOT_OPTIONAL).setHelp(
                getHelper().getResource("Utilities.help.metadomain.txt"));
        optArgs.buildOption(ReleaseTables.Arguments.UTILITYLOGFILE).takesParameter(GetOpt.ParamOptional.NOT_OPTIONAL).setHelp(
        		getHelper().getResource("Utilities.help.logfile.txt"));
     
        optArgs.buildOption(ReleaseTables.Arguments.DELDATE).takesParameter(GetOpt.ParamOptional.NOT_OPTIONAL).setHelp(
                getHelper().getResource("Utilities.TableCleanup.delete.date.txt"));
        optArgs.buildOption(ReleaseTables.Arguments.BCNAME).takesParameter(GetOpt.ParamOptional.NOT_OPTIONAL).setHelp(
                getHelper().getResource("Utilities.TableCleanup.bcname.txt"));
        optArgs.buildOption(ReleaseTables.Arguments.LISTONLY).setHelp(
                getHelper().getResource("Utilities.TableCleanup.listonly.txt"));

        optArgs.buildOption(ReleaseTables.Arguments.DEBUG).setHelp(
                getResource("Utilities.help.debug.txt"));

        // The whole command line is parsed here, before the loop below walks the parsed options in
        // order.
        optArgs.parseArgsExitOnFail(args);
        
        /*
         * get required arguments first
         */

        String logFile = null;
        while (optArgs.hasMoreOptions()) {
            GetOpt.Argument arg = optArgs.getNextOption();

            // Only arguments tied to an Arguments constant are handled; any other parsed argument
            // is passed over.
            if (!(arg instanceof GetOpt.EnumArgument)) {
                continue;
            }
            GetOpt.EnumArgument enumArg = (GetOpt.EnumArgument) arg;
            ReleaseTables.Arguments option = (ReleaseTables.Arguments) enumArg.getEnumeration();
            switch (option) {
            // Help is printed at once, but the loop keeps going so the other options are still
            // read.
            case HELP:
                optArgs.printHelp(null);
                _helpOnly = true;
                break;
            case UTILITYLOGFILE:
                // The log file name is used in this method only for the debug listing below.
                logFile = enumArg.getParameter();
                break;
            case DELDATE:
                _deleteDate = enumArg.getParameter();
                if (_deleteDate != null) {
                    _deleteDate = _deleteDate.trim();
                }
                break;
            case BCNAME:
                _bcName = enumArg.getParameter();
                if (_bcName != null) {
                    _bcName = _bcName.trim();
                }
                break;
            case LISTONLY:
                _listOnly = true;
                break;
            default:
                // ignore
                break;
            }
        }

        // Help-only runs stop here, before the parent's parsing and before the credential and date
        // checks can add error output.
        if (_helpOnly) {
            // dont print anything, they already got it
            _dontDoIt = true;
            return;
        }

        /*
         * At this point _helpOnly is false, so process the command normally
         */
        // Check to ensure proper command line using parent utilities
        super.parseArgs(args);

        /*
         * If debug is requested, print out the values of the arguments
         */
        if (isDebug()) {
            // _userid, _password, _domain and _debug are not set by this class's switch; they are
            // read here after super.parseArgs. The password is always masked, a null domain shows
            // as "-", and a null log file shows as "STDOUT".
            final String lineSeparator = System.getProperty("line.separator");
            StringBuilder builder = new StringBuilder();
            builder.append("   DEBUG: Using parameters: ");
            builder.append(lineSeparator).append("   ===========================");
            builder.append(lineSeparator).append("   User id:                   ").append(_userid);
            builder.append(lineSeparator).append("   Password:                  ********");
            builder.append(lineSeparator).append("   Domain:                    ").append((null == _domain) ? "-" : _domain);
            builder.append(lineSeparator).append("   Delete date:               ").append(_deleteDate);
            builder.append(lineSeparator).append("   Business context name:     ").append(_bcName);
            builder.append(lineSeparator).append("   List only:                 ").append(_listOnly);
            builder.append(lineSeparator).append("   Logfile:                   ").append((null == logFile) ? "STDOUT" : logFile);
            builder.append(lineSeparator).append("   ===========================");
            logMessage(getLog(), builder.toString());
        }
        
        // check that we at least have a user ID and password to work with...can't do anything without that:
        if (_userid == null || _userid.trim().equals("")) {
            // bail - nothing in id buffer
            logMessage(getLog(), getHelper().getResource("Utilities.TableCleanup.userid.invalid.txt"));
            // The checks run in the order user id, password, date, and the first one that fails
            // prints the help and returns, so at most one error is reported.
            optArgs.printHelp(null);
            _dontDoIt = true;
            return;
        }
        if (_password == null || _password.trim().equals("")) {
            // bail - nothing in password buffer
            logMessage(getLog(), getHelper().getResource("Utilities.TableCleanup.password.invalid.txt"));
            optArgs.printHelp(null);
            _dontDoIt = true;
            return;
        }
        // fail if no deletion date is specified; we will not process blindly just every flow fetched from BC
        if (_deleteDate == null || _deleteDate.length() == 0) {
            // incorrect arg list: complain, print help and barf.
            logMessage(getLog(), getHelper().getResource("Utilities.Error.TableCleanup.dateless.txt"));
            // Without a cutoff every flow would qualify, so a missing date ends the run rather
            // than defaulting.
            optArgs.printHelp(null);
            _dontDoIt = true;
            return;
        }
        
        // DateFormat.MEDIUM uses the default locale's medium pattern, so the text the user must
        // type depends on where the tool runs. The parsed date is the start of that day in the
        // default time zone.
        Date theDate = null;
        // try to parse out the date supplied by the user
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        try {
            // DateFormat.parse(String) throws ParseException for text it cannot read, so the error
            // is normally handled in the catch block below; the null check is an extra guard.
            theDate = df.parse(_deleteDate);
            if (theDate != null) {
                _deleteIfOlderThan = theDate;
            } else {
                _dontDoIt = true;
                // barf: blank date, or invalid date format
                logError(getLog(), getHelper().getResource("Utilities.Error.TableCleanup.parseDate.fmt.txt", new String[]{_deleteDate}));
                optArgs.printHelp(null);
            return;
            }
        } catch (Exception e) {
            // barf the (unparseable) date supplied by the user back at them and print the help
            _dontDoIt = true;
            logError(getLog(), getHelper().getResource("Utilities.Error.TableCleanup.parseDate.fmt.txt", new String[]{_deleteDate}));
            // The stack trace is logged only in debug mode; otherwise the user sees just the
            // message and the help.
            if (isDebug()) { logException(e); }  // print stack dump if in debug mode
            optArgs.printHelp(null);
            return;
        }
        
    }

    /**
     * Creates the resource helper on first use and caches it in _helper. parseArgs needs it before
     * any connection exists.
     */
    private ResourceHelper getHelper() {
        if (null == _helper) {
            _helper = new UtilResources();
        }
        return _helper;
    }
    
    // Lists the node tables of every campaign flow modified before the cutoff date
    // and, unless only listing was requested, resets the flow diagram and saves it.
    private void evaluateFlowList ( List<CIConciseInfoDO> ciConciseInfoDOList, String bcName ) throws Exception {
        // The managers are fetched here on each call because the caller has just switched context,
        // and managers obtained earlier may belong to another context.
        CampaignManagerInterface campMgr = _ctxt.getCampMgr();
        FlowManagerInterface flowMgr = _ctxt.getFlowMgr();

        for (CIConciseInfoDO ciCDO : ciConciseInfoDOList) {
            Date triggerDate = null;
            FolderDO folderDO = null;
            String flowType = null;
            triggerDate = ciCDO.getDateModified();
            // A concise object is either a campaign or a flow. The constructor passes only
            // campaigns, so the else branch, which casts to FlowConciseInfoDO, runs only for other
            // callers.
            if (ciCDO instanceof CampaignConciseInfoDO) {
                flowType = ((CampaignConciseInfoDO)ciCDO).getFlowType();
                folderDO = ((CampaignConciseInfoDO)ciCDO).getFolderDO();
            } else {
                flowType = ((FlowConciseInfoDO)ciCDO).getFlowType();
                folderDO = ((FlowConciseInfoDO)ciCDO).getFolderDO();
            }
            // These arguments are shared by both skip messages that follow.
            Serializable[] flowMsgArgs = {ciCDO.getName(), folderDO.getFullPathName(),  triggerDate};
            // Only the "maFlow" type is processed, and any other type counts as skipped. A null
            // type is also skipped, because the constant is on the left of equals.
            if (!"maFlow".equals(flowType)) {
                // ignore IB campaigns
                logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.skipIBFlow.fmt.txt", flowMsgArgs));
                _nbrSkipped++;
                continue;
            }
            // before() is true only when the flow was modified strictly after the cutoff. Because
            // the cutoff is midnight at the start of the given day, a flow modified at noon on
            // that day is skipped, while one modified exactly at that midnight is processed.
            if (_deleteIfOlderThan.before(triggerDate)) {
                // skip this flow if it's newer than the specified deletion date
                logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.skipFlow.fmt.txt", flowMsgArgs));
                _nbrSkipped++;
                continue;
            }
            FlowInterface fi = null;
            CampaignInterface ci = null;
            LockableDO ldo = null;
            // clear the node tables of this flow
            try {
                // On the campaign path, the campaign is loaded and its flow and campaign data are
                // taken from it. On the flow path, the flow is loaded directly and its FlowDO
                // supplies the read-only state.
                if (ciCDO instanceof CampaignConciseInfoDO) {
                    ci = campMgr.loadCampaign(_ctxt.getSID(), ciCDO.getId(), folderDO, false);
                    fi = ci.getFlow();
                    ldo = (CampaignDO)ci.getCampRefData();
                } else if (ciCDO instanceof FlowConciseInfoDO) {
                    ldo = (FlowDO)(fi = flowMgr.loadFlow(_ctxt.getSID(), ciCDO.getId(), folderDO, false)).getFlowDO();
                } else {
                    // now that's completely unexpected...but at least I am ready for it.
                    Serializable[] invalidMsgArgs = {ciCDO.getName(), ciCDO.getClass().getName()};
                    logError(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.invaidConciseObject.fmt.txt", invalidMsgArgs));
                    // This continue is inside the try block, so the finally block still runs, and
                    // with ci and fi still null it closes nothing.
                    continue;
                }
                // A read-only object is skipped after loading. The finally block still closes it.
                if (ldo.isReadOnly()) {
                    // skip this flow if it's read only
                    Serializable[] readOnlyMsgArgs = {ciCDO.getName(), folderDO.getName()};
                    logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.skipROFlow.fmt.txt", readOnlyMsgArgs));
                    _nbrSkipped++;
                    continue;
                }
                // The flow is counted as soon as it is known to be writable, before the listing
                // and whether or not it is then reset.
                _nbrCleared++;
                List<String> tableNames = fi.getNodeTableList();
                int nbrTables = 0;
                if (tableNames != null) {
                    nbrTables = tableNames.size();
                }
                Serializable[] tableMsgArgs = {nbrTables, ciCDO.getName(), folderDO.getFullPathName(), bcName, triggerDate};
                logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.tableList0.fmt.txt", tableMsgArgs));
                // The buffer holds one output row of up to five names, and unused slots stay as
                // empty strings so the row message always gets five arguments.
                String[] tableNamesToPrint = {"", "", "", "", ""};
                int nbrThisRow = 0;
                int i;
                if (tableNames != null) {
                    for (String tableName : tableNames) {
                        tableNamesToPrint[nbrThisRow] = tableName;
                        nbrThisRow++;
                        // print line if we have 5 table names:
                        if (nbrThisRow == 5) {
                            logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.tableList1.fmt.txt", tableNamesToPrint));
                            nbrThisRow = 0;
                            for (i=0; i<5; i++) {
                                tableNamesToPrint[i] = "";  // reset
                            }
                        }
                    }
                }
                // nbrThisRow is reset whenever it reaches 5, so only the greater-than-zero test
                // matters here. With exactly 10 names the counter ends at 0 and no extra row is
                // printed.
                if (nbrThisRow > 0 && nbrThisRow < 5) {
                    // if no cigar here: dump whatever is in the buffer and reset.
                    logMessage(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.tableList1.fmt.txt", tableNamesToPrint));
                }
                // The diagram is reset and then saved through whichever object was loaded. For a
                // campaign the campaign is saved, because the flow was obtained from it.
                if (!_listOnly) {
                    fi.resetDiagram();
                    if (ci != null) {
                        ci.saveCampaign();
                    } else if (fi != null) {
                        fi.saveFlow();
                    }
                }
            } catch (RemoteException re) {
                logError(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.remoteException.txt"));
                logException(getLog(), re);
            } catch (ApplicationException ue) {
                logError(getLog(), getHelper().getResource("Utilities.LogMessage.TableCleanup.applicationException.txt"));
                logException(getLog(), ue);
            } finally {
                // tear down campaign or flow if it exists
                if (ci != null) {
                    ci.closeCampaign();
                } else if (fi != null) {
                    fi.closeFlow();
                }
            }
        }  //end of loop over the concise info objects
    }

   /**
    * Returns the log given to the constructor, so every message from this class goes to that log.
    */
   protected Log getLog() {
	   return _myLogger;
   }
   
   /**
    * _debug is not assigned in this class. It is read only after super.parseArgs has run.
    */
   private boolean isDebug() {
	   return _debug;
   }
   

}
