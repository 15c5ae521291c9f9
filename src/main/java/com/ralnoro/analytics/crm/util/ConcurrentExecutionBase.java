package com.ralnoro.analytics.crm.util;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextConciseInfoDO;
import com.ralnoro.analytics.crm.bctx.client.BusinessContextDO;
import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.client.ResourceHelper;
import com.ralnoro.analytics.crm.cm.client.CIConciseInfoDO;
import com.ralnoro.analytics.crm.cm.client.CampaignConciseInfoDO;
import com.ralnoro.analytics.crm.cm.client.CampaignInterface;
import com.ralnoro.analytics.crm.flow.client.FlowInterface;
import com.ralnoro.analytics.crm.ma.client.FolderDO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the utilities that work on every campaign and flow of one or all business contexts,
 * several at once. {@link #execute(String[])} runs, in this order: {@link #parseArgs(String[])},
 * {@link #createInitialContext()}, {@link #getBusinessContexts(ExecutionContext)}, then for each
 * business context a switch to it and {@link #executeOn(ExecutionContext, BusinessContextDO)},
 * then {@link #waitForThreads()}, {@link #processingComplete()} and the disconnect.
 * <p>
 * The base {@code executeOn} loads each campaign and flow of {@code getCampsAndFlows} and hands it
 * to {@link #executeOnFlow(ExecutionContext, FlowInterface, LockableDO)} on a pool of
 * {@link #setConcurrencyLevel(int) concurrency level} threads, which all share the context. The
 * work of one business context ends before the switch to the next.
 */
public abstract class ConcurrentExecutionBase {

    /** The verbosity of {@link #logInfo(String)} and the default. */
    protected static final int INFO = 1;
    /** The verbosity that also names each campaign and flow. */
    private static final int DETAIL = 2;

    private int _concurrencyLevel = 1;
    private int _verbosity = INFO;
    private ExecutorService _pool = null;
    private final List<Future<?>> _running = new ArrayList<Future<?>>();

    public ConcurrentExecutionBase() {
    }

    /**
     * Runs the utility.
     *
     * @param args the command line arguments, trigger included
     * @throws Exception when the arguments, the connection or a business context fail
     */
    public void execute(String[] args) throws Exception {
        parseArgs(args);
        ExecutionContext ctxt = createInitialContext();
        try {
            for (BusinessContextDO bcdo : getBusinessContexts(ctxt)) {
                waitForThreads();
                ctxt.switchBusinessContextByName(bcdo.getName());
                executeOn(ctxt, bcdo);
            }
            waitForThreads();
            processingComplete();
        } finally {
            if (_pool != null) {
                _pool.shutdown();
            }
            ctxt.disconnect();
        }
    }

    /**
     * Reads the arguments, usually through {@link #buildDefaultOptions(ResourceHelper, String, boolean)}.
     */
    protected abstract void parseArgs(String[] args) throws Exception;

    /**
     * @return the connected context
     */
    protected abstract ExecutionContext createInitialContext() throws Exception;

    /**
     * Works on one loaded campaign's or flow's flow, possibly on several threads at once.
     *
     * @param ldo the campaign's or the flow's data
     */
    protected abstract void executeOnFlow(ExecutionContext ctxt, FlowInterface fi, LockableDO ldo) throws Exception;

    /**
     * Runs once, after the work on every business context has ended.
     */
    protected abstract void processingComplete() throws Exception;

    /**
     * @return a label of the campaign or flow for the log
     */
    protected abstract String createUserReadableText(LockableDO ldo);

    /**
     * @return every business context of the server
     */
    protected List<BusinessContextDO> getBusinessContexts(ExecutionContext ctxt) throws Exception {
        List<BusinessContextDO> all = new ArrayList<BusinessContextDO>();
        for (BusinessContextConciseInfoDO bc : ctxt.getBusinessContextMgr().getAllConcise(ctxt.getSID())) {
            ctxt.switchBusinessContextByName(bc.getName());
            all.add(ctxt.getUser().getBusinessContext());
        }
        return all;
    }

    /**
     * @return the campaigns and the flows of the context's business context, in a list the caller
     *         may change
     */
    protected List<CIConciseInfoDO> getCampsAndFlows(ExecutionContext ctxt, BusinessContextDO bcdo) throws Exception {
        FolderDO root = new FolderDO("");
        List<CIConciseInfoDO> all = new ArrayList<CIConciseInfoDO>();
        // the server gives no list (null) for a business context without campaigns
        List<? extends CIConciseInfoDO> camps = ctxt.getCampMgr().getCampaignsConciseInfo(ctxt.getSID(), root,
                null, "selectionCampaign", true);
        if (camps != null)
            all.addAll(camps);
        all.addAll(ctxt.getFlowMgr().getFlowsConciseInfo(ctxt.getSID(), root, true));
        return all;
    }

    /**
     * Hands each campaign and flow of {@link #getCampsAndFlows(ExecutionContext, BusinessContextDO)}
     * to the pool, and returns before the pool has finished them.
     */
    protected void executeOn(final ExecutionContext ctxt, BusinessContextDO bcdo) throws Exception {
        List<CIConciseInfoDO> items = getCampsAndFlows(ctxt, bcdo);
        if (items == null) {
            return;
        }
        if (_pool == null) {
            _pool = Executors.newFixedThreadPool(_concurrencyLevel);
        }
        for (final CIConciseInfoDO item : items) {
            _running.add(_pool.submit(() -> {
                executeOnItem(ctxt, item);
                return null;
            }));
        }
    }

    /**
     * Loads the campaign or flow, hands it to executeOnFlow and closes it.
     */
    private void executeOnItem(ExecutionContext ctxt, CIConciseInfoDO item) throws Exception {
        CampaignInterface ci = null;
        FlowInterface fi = null;
        LockableDO ldo = null;
        try {
            if (item instanceof CampaignConciseInfoDO) {
                ci = ctxt.getCampMgr().loadCampaign(ctxt.getSID(), item.getId(), item.getFolderDO(), true);
                fi = ci.getFlow();
                ldo = ci.getCampRefData();
            } else {
                fi = ctxt.getFlowMgr().loadFlow(ctxt.getSID(), item.getId(), item.getFolderDO(), true);
                ldo = fi.getFlowDO();
            }
            logInfo(DETAIL, createUserReadableText(ldo));
            executeOnFlow(ctxt, fi, ldo);
        } finally {
            if (ci != null) {
                ci.closeCampaign();
            } else if (fi != null) {
                fi.closeFlow();
            }
        }
    }

    /**
     * Waits until the pool has finished every campaign and flow handed to it so far, and logs
     * those that failed. The pool stays usable.
     */
    protected void waitForThreads() throws InterruptedException {
        for (Future<?> running : _running) {
            try {
                running.get();
            } catch (ExecutionException e) {
                logException((e.getCause() instanceof Exception) ? (Exception) e.getCause() : e);
            }
        }
        _running.clear();
    }

    /**
     * @param level how many campaigns and flows to work on at once, 1 or more
     */
    protected void setConcurrencyLevel(int level) {
        _concurrencyLevel = Math.max(1, level);
    }

    /**
     * @param verbosity 0 prints only errors, 1 (the default) results, 2 also each campaign and flow
     */
    protected void setDebugVerbosity(String verbosity) {
        _verbosity = Integer.parseInt(verbosity.trim());
    }

    /**
     * Prints the message when the verbosity is at least the level.
     */
    protected void logInfo(int level, String message) {
        if (level <= _verbosity) {
            System.out.println(message);
        }
    }

    protected void logInfo(String message) {
        logInfo(INFO, message);
    }

    protected void logError(String message) {
        System.err.println(message);
    }

    protected void logException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Appends the folder's path and the flow's name, separated by a backslash.
     */
    protected void appendPathTo(StringBuilder builder, ExecutionContext ctxt, FolderDO folder, String flowName) {
        if (folder != null) {
            builder.append(folder.getFullPathName());
        }
        builder.append('\\').append(flowName);
    }

    /**
     * @param help the utilities' texts
     * @param description the first line of the help
     * @param passOverUnknown whether arguments that match no option are passed over
     * @return the options, with -1 user id ("userid"), -2 password ("password") and -3 verbosity
     *         ("verbosity"), each with a value
     */
    protected GetOpt buildDefaultOptions(ResourceHelper help, String description, boolean passOverUnknown) {
        GetOpt opts = new GetOpt(description, passOverUnknown);
        opts.addOption(-1, "userid", true, true, help.getResource("Utilities.help.userid.txt"));
        opts.addOption(-2, "password", true, true, help.getResource("Utilities.help.password.txt"));
        opts.addOption(-3, "verbosity", true, true, help.getResource("Utilities.help.verbosity.txt"));
        return opts;
    }
}
