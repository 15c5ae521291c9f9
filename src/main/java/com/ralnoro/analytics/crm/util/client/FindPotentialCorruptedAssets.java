/*
 * Scans campaigns and flows across business contexts and reports flows that look affected by a
 * problem with calculated data items. parseArgs fills the credentials, business context name and
 * flags that createInitialContext and the per-flow work read later. getBusinessContexts picks one
 * named context or all of them, and getCampsAndFlows can narrow each context's entries to maFlow
 * types. executeOnFlow runs per flow, possibly on several worker threads. Each match is logged at
 * once and added to a static synchronized list, which processingComplete prints again at the end.
 */
package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextDO;
import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.cm.client.CIConciseInfoDO;
import com.ralnoro.analytics.crm.cm.client.CampaignConciseInfoDO;
import com.ralnoro.analytics.crm.flow.client.FlowConciseInfoDO;
import com.ralnoro.analytics.crm.flow.client.FlowInterface;
import com.ralnoro.analytics.crm.flow.client.MATableStats;
import com.ralnoro.analytics.crm.util.ConcurrentExecutionBase;
import com.ralnoro.analytics.crm.util.ExecutionContext;
import com.ralnoro.analytics.crm.util.GetOpt;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Reports maFlow flows that have more than one calculated data item and a last-modified date
 * within a fixed window. Runs only with -calcitems.
 */
public class FindPotentialCorruptedAssets extends ConcurrentExecutionBase {
    

    
    /**
     * Positive ids for the options added here. The negative ids -1, -2 and -3 handled in parseArgs
     * are user id, password and verbosity, which come from buildDefaultOptions.
     */
    private static final int OPT_TRIGGER = 1;
    private static final int OPT_BCNAME = 2;
    private static final int OPT_STATS = 3;
    private static final int OPT_CONCURRENT = 4;
    private static final int OPT_CALCASSETS = 5;
    
    /**
     * Registered as a switch with no parameter, so it only has to be present on the command line.
     */
    public static final String TRIGGER_ARG = "findcorruptassets"; //$NON-NLS-1$
    
    private String _userid = null;
    private String _password = null;
    private String _bcName = null;
    
    private boolean _dumpExtraStats = false;
    /**
     * Only -calcitems sets these two flags and nothing clears them, so they always hold the same
     * value.
     */
    private boolean _calcItems = false;
    private boolean _restrictToSelectionResources = false;
    
    private UtilResources _helper = null;

    /**
     * Both window bounds are inclusive. Each one parses to midnight at the start of its day, so
     * changes later on the stop day fall outside the window.
     */
    private static final Date CI_STARTDATE;
    private static final Date CI_STOPDATE;
    
    static {
        try{
            // The US locale keeps the month-name text parseable whatever the default locale is. A
            // parse failure fails class loading.
            CI_STARTDATE = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).parse("Jan 27, 2010"); 
            CI_STOPDATE = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).parse("Feb 11, 2010");    
        }catch (ParseException e){
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Static, so hits accumulate across all business contexts and are printed again together at
     * completion. Synchronized, as the worker threads add to it.
     */
    private static final List<String> _potentialCorruptedAssets = Collections.synchronizedList(new ArrayList<String>());
    
    /**
     * Without -bcname every context comes from the base class. With it, the connection switches
     * context first, and the single returned entry is whatever context the user holds after that
     * switch.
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
    
    @Override
    protected List<CIConciseInfoDO> getCampsAndFlows(ExecutionContext ctxt, BusinessContextDO bcdo) throws Exception {
        // Any filtering removes entries from the list the base class returned, in place, rather
        // than from a copy.
        List<CIConciseInfoDO> rv = super.getCampsAndFlows(ctxt, bcdo);
        // Filtering applies only with -calcitems. Otherwise every campaign and flow is visited.
        if (null != rv && _restrictToSelectionResources) {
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
     * parseArgsExitOnFail handles malformed command lines. The catch covers errors raised while
     * reading values, for example a non-numeric clevel throwing NumberFormatException, which
     * prints help and is then rethrown.
     */
    protected void parseArgs(String[] args) throws Exception {
        final GetOpt opts = buildDefaultOptions(getHelper(), getHelper().getResource(
                "Utilities.help.findalltables.txt"), false); //$NON-NLS-1$
        opts.addOption(OPT_TRIGGER, TRIGGER_ARG, false, false, getHelper().getResource("Utilities.help.triggerarg.txt"));//$NON-NLS-1$
        opts.addOption(OPT_BCNAME, "-bcname", true, true, getHelper().getResource("Utilities.help.bcname.txt"));//$NON-NLS-1$  //$NON-NLS-2$
        opts.addOption(OPT_STATS, "stats", false, false, getHelper().getResource("Utilities.help.stats.txt"));//$NON-NLS-1$ //$NON-NLS-2$
        opts.addOption(OPT_CONCURRENT, "clevel", true, true, getHelper().getResource("Utilities.help.concurrent.bybusinesscontext.txt"));//$NON-NLS-1$//$NON-NLS-2$
        opts.addOption(OPT_CALCASSETS, "calcitems", false, false, getHelper().getResource("Utilities.help.calcitems.txt"));//$NON-NLS-1$//$NON-NLS-2$
        
        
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
                    // A toggle, so passing stats twice turns it back off.
                    _dumpExtraStats = !_dumpExtraStats;
                    break;
                case OPT_CONCURRENT:
                    setConcurrencyLevel(Integer.parseInt(argument.getParameter()));
                    break;
                case -3: // verbosity level
                    setDebugVerbosity(argument.getParameter());
                    break;
                // Not a toggle: repeating -calcitems leaves both flags on.
                case OPT_CALCASSETS:
                    // The same flag also limits processing to maFlow entries.
                    _calcItems = true;
                    _restrictToSelectionResources = true;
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
     * Lazily creates the resource helper on first use. There is no locking, so the first call
     * should come from a single thread, as parseArgs does.
     */
    private UtilResources getHelper(){
        if (null == _helper){
            _helper = new UtilResources();
        }
        return _helper;
    }
    protected void executeOnFlow(ExecutionContext ctxt, FlowInterface fi, LockableDO ldo) throws Exception {
        // Only whether this list is null matters here; its contents are not read.
        List<MATableStats> tables = fi.getNodeTableStats();
        // Flows without node table stats are skipped before the calculated item check.
        if (null == tables) {
            return;
        }

        if (_calcItems){
            // A raw List whose size is the only thing used.
            List calcItems = fi.getFlowDO().getCalculatedDataItemList();
            // Requires at least two calculated items and a last-modified date between the start
            // and stop bounds, inclusive.
            if (null != calcItems && calcItems.size() > 1 && (CI_STARTDATE.compareTo(fi.getFlowDO().getLastModDate()) <= 0 && CI_STOPDATE.compareTo(fi.getFlowDO().getLastModDate()) >= 0)){
                // The path text comes from appendPathTo, built from the flow's folder and name.
                // The message goes into the shared list and is also logged now, so each hit
                // appears both here and in the final summary.
                StringBuilder problemPath = new StringBuilder(1024);
                problemPath.append("Potential Problem Asset: ");
                appendPathTo(problemPath, ctxt, fi.getFlowDO().getFolder(),fi.getFlowName());
                String message = problemPath.toString();
                _potentialCorruptedAssets.add(message);
                logInfo(INFO,message);
            }

        }
    }
    
    /**
     * The static list is never cleared, so the summary repeats every hit from every business
     * context handled in this run, in the order worker threads added them.
     */
    protected void processingComplete() throws Exception {
        logInfo(getHelper().getResource("Utilities.common.complete.txt"));
        for (String message : _potentialCorruptedAssets){
            logInfo(INFO,message);
        }
    }
    
    /**
     * For example, id "42" and name "Q1" give "42/Q1".
     */
    protected String createUserReadableText(LockableDO ldo) {
        return ldo.getId() + "/" + ldo.getName(); //$NON-NLS-1$
    }
    
    /**
     * Either null, the context or its libref, yields an empty string, so callers can concatenate
     * the result without checking for null.
     */
    public static String getMATableLibref(BusinessContextDO bcdo) {
        return (null != bcdo && null != bcdo.getMatablesLibref()) ? bcdo.getMatablesLibref() : ""; //$NON-NLS-1$
    }
    
    /**
     * Any failure from constructing or connecting the context logs the connection-failed message
     * and is rethrown. On success the connected context is handed to the caller.
     */
    protected ExecutionContext createInitialContext() throws Exception {
        try {
            logInfo(getHelper().getResource("Utilities.Connection.inprogress.txt"));
            ExecutionContext ctxt = new ExecutionContext();
            ctxt.connect(_userid, _password);
            logInfo(getHelper().getResource("Utilities.Connection.ok.txt"));
            return ctxt;
        } catch (Exception e) {
            logError(getHelper().getResource("Utilities.Connection.failed.txt"));
            throw e;
        }
    }
}
