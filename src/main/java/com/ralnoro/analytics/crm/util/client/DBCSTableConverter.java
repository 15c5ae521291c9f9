/*
 * For each business context, finds subjects that have key variables whose names fail
 * ExportHelper's output-column-name check, or that have any key when forcefake is set. It gathers
 * the node table stats of maFlow campaigns and flows for those subjects and renames the key
 * columns with generated proc datasets code. executeOn clears and fills the subject set, then
 * calls super.executeOn, which reaches executeOnFlow; executeOnFlow adds tables to _tableStats
 * under a lock. Only after waitForThreads does executeOn read _tableStats, build the code per
 * subject with buildDataSteps and run it through debug commands carrying the magic key.
 * createInitialContext checks that key before any work.
 */
package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextDO;
import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.cm.client.CIConciseInfoDO;
import com.ralnoro.analytics.crm.cm.client.CampaignConciseInfoDO;
import com.ralnoro.analytics.crm.custdata.client.DataPatternManagerDebug;
import com.ralnoro.analytics.crm.custdata.client.SubjectDO;
import com.ralnoro.analytics.crm.custdata.client.VarInfoDO;
import com.ralnoro.analytics.crm.export.client.ExportHelper;
import com.ralnoro.analytics.crm.flow.client.FlowConciseInfoDO;
import com.ralnoro.analytics.crm.flow.client.FlowInterface;
import com.ralnoro.analytics.crm.flow.client.MATableStats;
import com.ralnoro.analytics.crm.util.ConcurrentExecutionBase;
import com.ralnoro.analytics.crm.util.ExecutionContext;
import com.ralnoro.analytics.crm.util.GetOpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBCSTableConverter extends ConcurrentExecutionBase {
    
    /**
     * This is both the initial capacity of each code chunk and its split point. A chunk is closed
     * once its length exceeds 20000 - 6 = 19994, where 6 is the length of the "quit;\n" appended
     * to close it.
     */
    private static final int SPLIT_BOUNDARY = 20000;
    
    /**
     * These option numbers are registered with GetOpt below. The default options report -1, -2 and
     * -3 for user id, password and verbosity.
     */
    private static final int OPT_TRIGGER = 1;
    private static final int OPT_BCNAME = 2;
    private static final int OPT_STATS = 3;
    private static final int OPT_CONCURRENT = 4;
    private static final int OPT_TOUNDERSCORE = 5;
    private static final int OPT_FORCEFAKE = 6;
    private static final int OPT_MAGIC = 7;
    
    public static final String TRIGGER_ARG = "dbcsconvert"; //$NON-NLS-1$
    
    private String _userid = null;
    private String _password = null;
    private String _bcName = null;
    private String _magicKey = null;
    private boolean _toUnderscore = false;
    private boolean _dumpExtraStats = false;
    private boolean _forceFake = false;
    private UtilResources _helper = null;
    
    /**
     * Maps a subject id to the node tables found for it across all flows. It is written from
     * executeOnFlow under its own lock and cleared at the start of each business context.
     */
    private Map<String, List<MATableStats>> _tableStats = new HashMap<String, List<MATableStats>>();
    /**
     * Holds the ids of subjects that have at least one key to rename, rebuilt per business
     * context. executeOnFlow reads it to filter tables.
     */
    private Set<String> _targetSubjects = new HashSet<String>();
    
    private boolean isForceFake() {
        return _forceFake;
    }
    
    /**
     * Without -bcname this returns the base class's list. With it, the context is first switched
     * by name as a side effect on ctxt, and a one-element list holding the user's now-current
     * context is returned.
     */
    @Override
    protected List<BusinessContextDO> getBusinessContexts(ExecutionContext ctxt) throws Exception {
        List<BusinessContextDO> bcList = null;
        if (null == _bcName) {
            bcList = super.getBusinessContexts(ctxt);
        } else {
            ctxt.switchBusinessContextByName(_bcName);
            bcList = new ArrayList<BusinessContextDO>(1);
            bcList.add(ctxt.getUser().getBusinessContext());
        }
        return bcList;
    }
    
    /**
     * Removes entries in place from the list the base class returned. It keeps campaigns and flows
     * only when their flow type is exactly "maFlow" and drops every other kind of entry. A null
     * list is returned as is.
     */
    @Override
    protected List<CIConciseInfoDO> getCampsAndFlows(ExecutionContext ctxt, BusinessContextDO bcdo) throws Exception {
        List<CIConciseInfoDO> rv = super.getCampsAndFlows(ctxt, bcdo);
        if (null != rv) {
            Iterator<CIConciseInfoDO> iter = rv.iterator();
            while (iter.hasNext()) {
                CIConciseInfoDO ldo = iter.next();
                if (ldo instanceof CampaignConciseInfoDO) {
                    CampaignConciseInfoDO cdo = (CampaignConciseInfoDO) ldo;
                    if (!"maFlow".equals(cdo.getFlowType())) { //$NON-NLS-1$
                        iter.remove();
                    }
                } else if (ldo instanceof FlowConciseInfoDO) {
                    FlowConciseInfoDO fdo = (FlowConciseInfoDO) ldo;
                    if (!"maFlow".equals(fdo.getFlowType())) { //$NON-NLS-1$
                        iter.remove();
                    }
                } else {
                    iter.remove();
                }
            }
        }
        return rv;
    }
    
    /**
     * The flag options toggle rather than set, so passing stats twice leaves _dumpExtraStats
     * false, and the same holds for tounderscore and forcefake. A non-integer clevel value throws
     * NumberFormatException, which prints the help text and is rethrown.
     */
    protected void parseArgs(String[] args) throws Exception {
        final GetOpt opts = buildDefaultOptions(getHelper(), getHelper().getResource(
                "Utilities.help.findalltables.txt"), false); //$NON-NLS-1$
        opts.addOption(OPT_TRIGGER, TRIGGER_ARG, false, false, getHelper().getResource("Utilities.help.triggerarg.txt"));//$NON-NLS-1$
        opts.addOption(OPT_BCNAME, "-bcname", true, true, getHelper().getResource("Utilities.help.bcname.txt"));//$NON-NLS-1$  //$NON-NLS-2$
        opts.addOption(OPT_STATS, "stats", false, false, getHelper().getResource("Utilities.help.stats.txt"));//$NON-NLS-1$ //$NON-NLS-2$
        opts.addOption(OPT_CONCURRENT, "clevel", true, true, getHelper().getResource("Utilities.help.concurrent.bybusinesscontext.txt"));//$NON-NLS-1$//$NON-NLS-2$
        opts.addOption(OPT_TOUNDERSCORE, "tounderscore", false, false, getHelper().getResource("Utilities.help.tounderscore.txt"));//$NON-NLS-1$//$NON-NLS-2$
        opts.addOption(OPT_FORCEFAKE, "forcefake", false, false, getHelper().getResource("Utilities.help.forcefake.txt"));//$NON-NLS-1$//$NON-NLS-2$
        opts.addOption(OPT_MAGIC, "magic", true, true, null); //$NON-NLS-1$
        
        opts.parseArgsExitOnFail(args);
        try {
            for (GetOpt.Argument argument = opts.getNextOption(); null != argument; argument = opts.getNextOption()) {
                switch (argument.getOptionNum()) {
                case -1: // user id
                    _userid = argument.getParameter();
                    break;
                case -2: // password
                    _password = argument.getParameter();
                    break;
                case OPT_BCNAME:
                    _bcName = argument.getParameter();
                    break;
                case OPT_STATS:
                    _dumpExtraStats = !_dumpExtraStats;
                    break;
                case OPT_CONCURRENT:
                    setConcurrencyLevel(Integer.parseInt(argument.getParameter()));
                    break;
                case OPT_TOUNDERSCORE:
                    _toUnderscore = !_toUnderscore;
                    break;
                case OPT_FORCEFAKE:
                    _forceFake = !_forceFake;
                    break;
                case -3: // verbosity level
                    setDebugVerbosity(argument.getParameter());
                    break;
                case OPT_MAGIC:
                    _magicKey = argument.getParameter();
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            opts.printHelp(e);
            throw e;
        }
    }
    /**
     * If the subject list is null or empty, nothing at all is done, not even the nothing-to-do
     * message. A null entry is skipped and left in the list. A subject with no keys never
     * qualifies, even with forcefake, because the loop never sets the flag.
     */
    protected void executeOn(ExecutionContext ctxt, BusinessContextDO bcdo) throws Exception {
        _tableStats.clear();
        _targetSubjects.clear();
        // eliminate subjects we don't care about
        List<SubjectDO> subjects =ctxt.getDPMgr().getSubjects(ctxt.getSID());
        if (null != subjects && !subjects.isEmpty() ) {
            Iterator<SubjectDO> iter = subjects.iterator();
            while (iter.hasNext()) {
                SubjectDO sdo = iter.next();
                if (null == sdo) {
                    continue;
                }
                // test the subject keys ...
                boolean hasExtendedCharacters = false;
                // get the unique keys
                List<VarInfoDO> subjectVars = ctxt.getDPMgr().getVariableList(ctxt.getSID(), "keys", sdo.getId());
                for (VarInfoDO var : subjectVars) {
                    if (!ExportHelper.isValidOutputColumnName(var.getSasName(), false) || isForceFake()) {
                        hasExtendedCharacters = true;
                        break;
                    }
                }
                if (hasExtendedCharacters) {
                    _targetSubjects.add(sdo.getId());
                } else {
                    iter.remove();
                }
            }
            
            if (_targetSubjects.isEmpty()) {
                // no candidate subject keys, nothing to do
                logInfo(INFO,getHelper().getResource("Utilities.common.nothingtodo.txt"));  
                return;
            } 
            // Only after every flow has been handled and all threads have finished is _tableStats
            // complete and safe to read without the lock.
            super.executeOn(ctxt, bcdo);
            waitForThreads();
            boolean allSuccess = true;
            // build the datastep and execute it. 
            for (Map.Entry<String, List<MATableStats>> e : _tableStats.entrySet()) {
                // build the data step(s)
                List<String> steps = buildDataSteps(ctxt, e.getValue());
                // Each chunk runs as its own debug command. An exception is logged and the next
                // chunk still runs, while a result that is not a success clears allSuccess.
                for (String code : steps) {
                    try {
                        DataPatternManagerDebug.DebugRunCode command = new DataPatternManagerDebug.DebugRunCode(code, _magicKey);
                        DataPatternManagerDebug rv = ctxt.getDPMgr().executeDebugCommand(ctxt.getSID(), command);
                        if (!rv.isSuccess() ) {
                            allSuccess = false;
                        }
                    }catch (Exception ex) {
                        logException(ex);
                    }
                }
                
            }
            // The check-core error is logged at most once per business context, however many
            // chunks failed.
            if (!allSuccess) {
                // only log that the server needs to be corrected once 
                logError(getHelper().getResource("Utilities.Error.CheckCore.txt"));
            }
        } 
        
    }
    
    /**
     * Creates the resources helper on first use and reuses it afterwards.
     */
    private UtilResources getHelper(){
        if (null == _helper){
            _helper = new UtilResources();
        }
        return _helper;
    }
    
    /**
     * Tables whose subject is not a target are removed in place from the list getNodeTableStats
     * returned. The remaining tables are appended to the per-subject lists, and the list for a
     * subject is created when it first appears.
     */
    protected void executeOnFlow(ExecutionContext ctxt, FlowInterface fi, LockableDO ldo) throws Exception {
        List<MATableStats> tables = fi.getNodeTableStats();
        if (null == tables) {
            return;
        }
        
        Iterator<MATableStats> iter = tables.iterator();
        while (iter.hasNext()) {
            MATableStats stat = iter.next();
            if (!_targetSubjects.contains(stat.getSubjectID())) {
                iter.remove();
            }
        }   
        
        // The lock makes each get-then-put on the shared map atomic when several flows are handled
        // at the same time.
        synchronized (_tableStats) {
            for (MATableStats stat : tables) {
                List<MATableStats> list = _tableStats.get(stat.getSubjectID());
                if (null == list) {
                    list = new ArrayList<MATableStats>();
                    _tableStats.put(stat.getSubjectID(), list);
                }
                list.add(stat);
            }
        }
    }
    
 
    protected void processingComplete() throws Exception {
        logInfo(getHelper().getResource("Utilities.common.complete.txt"));  
    }
    
    /**
     * Formats an entry as its id and name, for example id 42 and name Spring gives "42/Spring".
     */
    protected String createUserReadableText(LockableDO ldo) {
        return ldo.getId() + "/" + ldo.getName(); //$NON-NLS-1$
    }
    
    /**
     * Returns the business context's MA tables libref, or an empty string when the context or its
     * libref is null.
     */
    public static String getMATableLibref(BusinessContextDO bcdo) {
        return (null != bcdo && null != bcdo.getMatablesLibref()) ? bcdo.getMatablesLibref() : ""; //$NON-NLS-1$
    }
    
    /**
     * Connects, then checks the magic key by running a debug command with null code. If the key is
     * rejected, the connection is dropped and IllegalArgumentException is thrown. Any exception,
     * including that one, is logged as a connection failure, followed by a disconnect and a
     * rethrow, so callers never get a context after a failed key.
     */
    protected ExecutionContext createInitialContext() throws Exception {
        ExecutionContext ctxt = null;
        try {
            logInfo(getHelper().getResource("Utilities.Connection.inprogress.txt"));  
            ctxt = new ExecutionContext();
            ctxt.connect(_userid, _password);
            logInfo(getHelper().getResource("Utilities.Connection.ok.txt"));  
            // test the magic key by executing a null command ...
            DataPatternManagerDebug.DebugRunCode command = new DataPatternManagerDebug.DebugRunCode(null, _magicKey);
            DataPatternManagerDebug rv = ctxt.getDPMgr().executeDebugCommand(ctxt.getSID(), command);
            if (!rv.isSuccess()) {
                final String message = getHelper().getResource("Utilities.Error.badMagic.txt");
                logError(message);
                ctxt.disconnect();
                throw new IllegalArgumentException(message);
            }
            return ctxt;
        } catch (Exception e) {
            logError(getHelper().getResource("Utilities.Connection.failed.txt"));  
            if (null != ctxt) {
                ctxt.disconnect();
            }
            throw e;
        }
    }
    
    /**
     * Strips a libref prefix only when a dot appears after the first character. For example,
     * "LIB.T1" with "rename a=b;" gives "modify T1; rename a=b; run;\n", while ".T1" is left
     * unchanged because its dot is at index 0.
     */
    protected String buildDataStep(String tableName, String renameStatement) {
        StringBuilder buffer = new StringBuilder(128);
        if (tableName.indexOf('.') > 0) {
            // remove the libref
            tableName = tableName.substring(tableName.indexOf('.')+1);
        }
        buffer.append("modify ").append(tableName).append("; "); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append(renameStatement);
        buffer.append(" run;\n"); //$NON-NLS-1$
        return buffer.toString();
    }
    
    /**
     * Adds a pair only for keys that fail the name check, or for every key when forcefake is on.
     * The pairs use the same test that selected the subject. With toUnderscore a pair renames the
     * original to the derived name; otherwise it renames the derived name back to the original.
     * For example, the valid key ID under forcefake derives _D, giving "rename ID=_D;" or "rename
     * _D=ID;".
     */
    protected String buildRenameStatement(List<VarInfoDO> subjectKeys, boolean toUnderscore) {
        StringBuilder statement = new StringBuilder(256);
        statement.append("rename "); //$NON-NLS-1$
        boolean first = true;
        for (VarInfoDO vido : subjectKeys) {
            if (!ExportHelper.isValidOutputColumnName(vido.getSasName(), false) || isForceFake()) {
                // this key needs to be fixed
                if (first) {
                    first = false;
                } else {
                    statement.append(' ');
                }
                String underscore = makeUnderscoreString(vido.getSasName());
                String sourceName = (toUnderscore) ? vido.getSasName() : underscore;
                String destName = (toUnderscore) ? underscore : vido.getSasName();
                statement.append(sourceName).append('=').append(destName);
            }
        }
        statement.append(';');
        return statement.toString();
    }
    
    /**
     * A name that fails the check is handed to ExportHelper.makeFieldNameValid. A valid name keeps
     * every character but the first, which becomes A if it was an underscore and an underscore
     * otherwise. For example, "_X" becomes "AX", "ID" becomes "_D" and "Q" becomes "_".
     */
    private String makeUnderscoreString(String name) {

        // case of pure muck
        if (!ExportHelper.isValidOutputColumnName(name, false)) {
            return ExportHelper.makeFieldNameValid(name, null, 32 ,false);
        } else {
              //all characters are valid for name
              //replace the first character: an _ becomes A, anything else becomes _
              String newName = (name.charAt(0) == '_') ? "A" : "_"; 
              if (name.length() > 1) {
                  newName += name.substring(1);
              }
              return newName;
        }
    }
    
    /**
     * The rename statement is built once, from the first table's subject. This holds for the whole
     * list because executeOnFlow groups tables by subject id. The length check runs before a table
     * is appended, so a chunk can pass the boundary by one modify statement before it is closed.
     * Each chunk starts with a proc datasets header and ends with quit.
     */
    protected List<String> buildDataSteps(ExecutionContext ctxt, List<MATableStats> stats) throws Exception {
        List<String> rv = new ArrayList<String>();
        StringBuilder builder = new StringBuilder(SPLIT_BOUNDARY);
        boolean first = true;
        final int testLength = SPLIT_BOUNDARY - 6;
        String renameStatement = null;
        for (MATableStats table : stats) {
            if (null == renameStatement) {
                List<VarInfoDO> subjectVars = ctxt.getDPMgr().getVariableList(ctxt.getSID(), "keys", table.getSubjectID());
                renameStatement = buildRenameStatement(subjectVars, _toUnderscore);
            }
            String modifyStatement = buildDataStep(table.getTableName(), renameStatement);
            if (builder.length() > testLength) {
                builder.append("quit;\n"); //$NON-NLS-1$
                rv.add(builder.toString());
                builder.setLength(0);
                first = true;
            }
            if (first) {
                first = false;
                // The libref comes from the user's current business context, which
                // getBusinessContexts may have switched by name.
                builder.append("proc datasets library=").append(getMATableLibref(ctxt.getUser().getBusinessContext())).append(" force nolist;\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            builder.append(modifyStatement);
        }
        builder.append("quit;\n"); //$NON-NLS-1$
        rv.add(builder.toString());
        return rv;
    }
}
