/*
 * Watches completed file entries for one whose name contains the native help path. Once such an
 * entry is seen, it runs the docsetup tool after the whole installation completes, rebuilding the
 * help index in that directory. The updateCache flag is the only state linking the two callbacks:
 * progressCompleteAction sets it and nothing clears it, while installationComplete reads it.
 * getArgs builds the command line from locations under the controller's home property and picks an
 * unused dated log name. executeProcess runs the command, logs its merged output line by line and
 * returns the exit code; a nonzero code or any error becomes an InstallException.
 */
package com.ralnoro.tools.maint.mit.plugins;

import com.ralnoro.tools.maint.mit.InstallException;
import com.ralnoro.tools.maint.mit.listener.InstallationCompletionListener;
import com.ralnoro.tools.maint.mit.listener.InstallationProgressListener;
import com.ralnoro.tools.maint.mit.tasks.EntryData;
import com.ralnoro.tools.maint.mit.tasks.InstallationTask;
import com.ralnoro.tools.maint.mit.tasks.TaskHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuild the SAS Help Cache if Unix native help files have been installed.
 */
public class HelpCacheRebuild extends InstallationPlugin implements InstallationProgressListener, InstallationCompletionListener {
        
    /**
     * These relative paths are joined to the home directory and the fixed segment below.
     * UNIX_HELP_PATH is also the substring matched against entry names.
     */
    private static final String UNIX_HELP_PATH = "X11/native_help";
    private static final String LOGDIR_PATH = "install/admin/logs";
    private static final String DOCSETUP_PATH = "utilities/bin/docsetup";
    private static final String SASFOUNDATION = "/SASFoundation/9.2/";
    private static final String TASK_NAME = "helpCacheRebuild";
    
    /**
     * A one-way latch: false until the first matching entry, and nothing resets it for the life of
     * this instance.
     */
    private boolean updateCache = false;
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.tools.maint.mit.tasks.InstallationTask#bytesMoved(long)
     */
    public void bytesMoved(long numBytes) {
        // Placeholder
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationProgressListener#installStartedAction
     * ()
     */
    public void installStartedAction() {
        // Placeholder
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationProgressListener#progressBeginningAction
     * (java.lang.String, com.ralnoro.tools.maint.mit.tasks.EntryData)
     */
    public void progressBeginningAction(String action, EntryData metaData) {
        // Placeholder
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationProgressListener#progressBeginningAction
     * (java.lang.String)
     */
    public void progressBeginningAction(String description) {
        // Placeholder
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationProgressListener#progressCompleteAction
     * (java.lang.String)
     */
    public void progressCompleteAction(String description) {
        // Placeholder
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationProgressListener#progressCompleteAction
     * (java.lang.String, com.ralnoro.tools.maint.mit.tasks.EntryData)
     */
    public void progressCompleteAction(String action, EntryData metaData) {
        // Once the latch is set, later entries are not inspected, so the two log lines appear at
        // most once per instance. The match is a plain substring test, so a name ending in
        // X11/native_help/index.html matches.
        if (updateCache == false) {
            if (metaData.getName().contains(UNIX_HELP_PATH)) {
                updateCache = true;
                log.info("detected installation of Unix native help file " + metaData.getName());
                log.info("help cache will be rebuilt after all files are installed");
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationProgressListener#progressFailedAction
     * (java.lang.String, com.ralnoro.tools.maint.mit.tasks.EntryData)
     */
    public void progressFailedAction(String action, EntryData metaData) {
        // Placeholder
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationProgressListener#taskStartedAction
     * (com.ralnoro.tools.maint.mit.tasks.InstallationTask)
     */
    public void taskStartedAction(InstallationTask task) {
        // Placeholder
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationCompletionListener#installationCancelled
     * ()
     */
    public void installationCancelled() {
        // Placeholder
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationCompletionListener#installationComplete
     * ()
     */
    public void installationComplete() {
        // Without a matching entry no process is started and the method returns quietly.
        if (updateCache == false) {
            return;
        }
        
        // getArgs runs outside the try, so anything it throws is not wrapped in the
        // InstallException below.
        ProcessBuilder pb = new ProcessBuilder(getArgs());
        try {
            int rc = executeProcess(pb);
            // Only exit code 0 counts as success; any other value is turned into an IOException so
            // that it takes the single wrapping path below.
            if (rc != 0)
                throw new IOException("docsetup ended with exit value " + rc);
        } catch (Exception e) {
            // A nonzero exit code, and any exception including interruption while waiting,
            // becomes an InstallException.
            throw new InstallException(1, this,
                    getBundle().messageString("HelpCacheRebuild.OperationFailed", pb.command()),
                    getEnBundle().messageString("HelpCacheRebuild.OperationFailed", pb.command()), e);
        }
    }
    
    private List<String> getArgs() {
        
        // The property value is joined by plain string concatenation, with no separator added. For
        // example, a home of /opt/h gives /opt/h, then the fixed segment, then
        // utilities/bin/docsetup.
        String sashome = getController().getProperty("SASHome");
        File docsetup = new File(sashome + SASFOUNDATION + DOCSETUP_PATH);
        File nativeHelpDir = new File(sashome + SASFOUNDATION + UNIX_HELP_PATH);
        File logDir = new File(sashome + SASFOUNDATION + LOGDIR_PATH);
        File logFile = getLogFile(logDir);
        
        List<String> args = new ArrayList<String>();
        // The native help directory is passed twice, once after -path as the input and once after
        // -output as the destination of the rebuilt index.
        args.add(docsetup.getAbsolutePath());
        args.add("-log");
        args.add(logFile.getAbsolutePath());
        args.add("-buildindex");
        args.add("-path");
        args.add(nativeHelpDir.getAbsolutePath());
        args.add("-navigation");
        args.add("helpnav");
        args.add("-output");
        args.add(nativeHelpDir.getAbsolutePath());
        args.add("-v");
        
        log.info("preparing to execute " + args);
        
        return args;
    }
    
    /**
     * Execute a command in a process
     * @return  The exit code
     * @throws IOException
     * @throws InterruptedException
     */
    protected int executeProcess(ProcessBuilder pb) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one reader drain everything, and error text ends up in
        // the same log as normal output.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        
        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        
        String line = null;
        
        // The output is read and logged while the process runs, so a full pipe can't stop it.
        while((line = input.readLine()) != null) {
            log.info(line);
        }
        // readLine returns null only once the process closes its output. waitFor then collects the
        // exit code. The reader decodes with the platform default charset.
        input.close();        
        int rc = process.waitFor();
        log.info("execution complete with exit value " + rc);
        return rc;
    }
    
    // docsetup_YYMMDD.nnnnnn, using the first sequence number not yet taken
    protected File getLogFile(File logDir) {
        String prefix = "docsetup_";
        String date = getLogDate();
        int seq = 1;
        
        File logFile;
        
        // Sequence numbers are probed upward from 1: if .000001 and .000002 already exist in
        // logDir, the .000003 name is returned. Only existence is checked; the file itself is not
        // created here.
        do {
            Formatter seqFormat = new Formatter();
            // format returns the Formatter itself, and string concatenation calls its toString,
            // giving a six-digit zero-padded number; for example, 42 becomes 000042.
            logFile = new File(logDir, prefix + date + "." + seqFormat.format("%06d",seq));
            seq++;
        } while (logFile.exists());
        
        return logFile;
    }
   
    /**
     * Current date in universal DocSetup form
     * @return  date as String
     */
    private String getLogDate() {
       // The yyMMdd pattern gives six digits, two each for year, month and day, taken in the JVM's
       // default time zone.
       SimpleDateFormat ymd = new SimpleDateFormat("yyMMdd");
       return ymd.format(Calendar.getInstance().getTime());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.tools.maint.mit.tasks.InstallationTask#descriptionForLog()
     */
    @Override
    public String descriptionForLog() {
        // No parameters are passed, so the description depends on the task name alone.
        Map<String, String> params = new HashMap<String, String>();
        return TaskHelper.getDescriptionForLog(TASK_NAME, params);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.tools.maint.mit.tasks.InstallationTask#execute()
     */
    @Override
    public void execute() throws InstallException {
        // Placeholder
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.tools.maint.mit.tasks.InstallationTask#postExecute()
     */
    @Override
    public void postExecute() throws Exception {
        // Placeholder
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.tools.maint.mit.tasks.InstallationTask#retry()
     */
    @Override
    public void retry() throws InstallException {
        // Placeholder
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.tools.maint.mit.tasks.InstallationTask#rollback()
     */
    @Override
    public void rollback() throws InstallException {
        // Placeholder
    }

    public void installationFailure(String description) {
        // Placeholder
    }

    /**
     * This exposes the same task name that descriptionForLog uses.
     */
    public static String getTaskName() {
        return TASK_NAME;
    }
}
