/*
 * Extends the installation of one file to its alternate locations. When a completed, set-up or
 * rolled-back entry carries a comma-separated "altDests" value, a derived EntryData is built for
 * each listed path. Each one takes the backup, compareby, equate and version values from the
 * source entry and is marked new or existing by whether its path exists. On completion the
 * installed file is copied to each path after a backup, with added or changed notices; on setup
 * the derived entries only send notices; on rollback, and on completion while undoing, they are
 * restored instead. The static lastNotifyingEntryData is shared by all instances and holds the
 * most recent derived entry, so that an entry identical to it is ignored when it comes back into
 * these methods.
 */
package com.ralnoro.tools.maint.mit.plugins;

import com.ralnoro.tools.maint.mit.InstallException;
import com.ralnoro.tools.maint.mit.listener.InstallationProgressListener;
import com.ralnoro.tools.maint.mit.listener.InstallationSetupListener;
import com.ralnoro.tools.maint.mit.listener.RollbackProgressListener;
import com.ralnoro.tools.maint.mit.tasks.EntryData;
import com.ralnoro.tools.maint.mit.tasks.InstallationTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class AltDestinationCopier extends InstallationPlugin implements InstallationProgressListener, InstallationSetupListener, RollbackProgressListener {

    /**
     * The callbacks with empty bodies take no action; only setupAction(String, EntryData),
     * rollbackProgressCompleteAction(String, EntryData) and progressCompleteAction(String,
     * EntryData) do work here.
     */
    public void bytesMoved(long numBytes) {

    }

    public void installStartedAction() {

    }

    public void progressBeginningAction(String action, EntryData metaData) {

    }

    public void progressBeginningAction(String description) {

    }

    public void progressCompleteAction(String description) {

    }

    public void taskStartedAction(InstallationTask task) {

    }
    
    /**
     * Keep track of which EntryData objects have been already processed with regards to notifications for setup so that
     * duplicate setups are not processed.
     */
    public static EntryData lastNotifyingEntryData;

    @Override
    public String descriptionForLog() {
        // The log description is a fixed string and carries no entry details.
        return "InstallationPlugin";
    }

    @Override
    public void execute() throws InstallException {

    }

    @Override
    public void postExecute() throws Exception {

    }

    @Override
    public void retry() throws InstallException {

    }

    @Override
    public void rollback() throws InstallException {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.tools.maint.mit.listener.InstallationSetupListener#setupAction
     * (java.lang.String, com.ralnoro.tools.maint.mit.tasks.EntryData)
     */
    public void setupAction(String action, EntryData metaData) {
        // prevent duplication of effort, in case the EntryData has been already processed
        if (metaData == lastNotifyingEntryData) {
            // The comparison is by identity, not equals: only the very object stored by the last
            // pass is skipped, so a derived entry fed back into this method is not processed
            // again.
            return;
        }

        String altDestinations = metaData.getValue("altDests");

        if (altDestinations != null && altDestinations.length() > 0) {
            // For example, "/opt/a/x.cfg,/opt/b/x.cfg" yields two destinations. Spaces around
            // commas stay part of the paths. A value made only of commas, such as ",,", splits to
            // an empty array, which the length check below skips.
            String destinations[] = altDestinations.split(",");

            if (destinations.length > 0) {
                for (int i = 0; i < destinations.length; i++) {
                    File destination = new File(destinations[i]);
                    // Each destination gets a fresh EntryData, and isnew is computed from the
                    // destination path rather than taken from the source entry.
                    EntryData destinationData = new EntryData(destination);
                    destinationData.setValue("backup", metaData.getValue("backup"));
                    destinationData.setValue("compareby", metaData.getValue("compareby"));
                    // The existence test happens at setup time, so a path that is missing now is
                    // flagged "true" even if something creates it later.
                    if (destination.exists()) {
                        destinationData.setValue("isnew", "false");
                    } else {
                        destinationData.setValue("isnew", "true");
                    }
                    destinationData.setValue("equate", metaData.getValue("equate"));
                    destinationData.setValue("version", metaData.getValue("version"));
                    // flag the new entry data as having an original
                    destinationData.setOriginalEntryData(metaData);
                    // This is recorded before any notice is sent, so a callback that arrives with
                    // this derived entry during the calls below hits the identity check and
                    // returns.
                    lastNotifyingEntryData = destinationData;
                    // When undoing, a restore is announced. Otherwise the copy is announced only
                    // when runtimeActionRequired accepts the destination against the source's
                    // archive entry.
                    if (isUndo()) {
                        destinationData.notifyRestoreForTask(this);
                    } else {
                        ZipEntry zipEntry = metaData.getZipEntry();

                        if (destinationData.runtimeActionRequired(destination, zipEntry, this)) {
                            destinationData.sendNotificationsForTask(this);
                        }
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.tools.maint.mit.listener.RollbackProgressListener#allRollbackCompleteAction()
     */
    public void allRollbackCompleteAction() {
        
    }

    /* (non-Javadoc)
     * @see com.ralnoro.tools.maint.mit.listener.RollbackProgressListener#rollbackBytesMoved(long)
     */
    public void rollbackBytesMoved(long numBytes) {
        
    }

    /* (non-Javadoc)
     * @see com.ralnoro.tools.maint.mit.listener.RollbackProgressListener#rollbackFailure(java.lang.String)
     */
    public void rollbackFailure(String description) {
        
    }

    /* (non-Javadoc)
     * @see com.ralnoro.tools.maint.mit.listener.RollbackProgressListener#rollbackProgressBeginningAction(java.lang.String, com.ralnoro.tools.maint.mit.tasks.EntryData)
     */
    public void rollbackProgressBeginningAction(String action, EntryData metaData) {
        
    }

    /* (non-Javadoc)
     * @see com.ralnoro.tools.maint.mit.listener.RollbackProgressListener#rollbackProgressBeginningAction(java.lang.String)
     */
    public void rollbackProgressBeginningAction(String description) {
        
    }

    /* (non-Javadoc)
     * @see com.ralnoro.tools.maint.mit.listener.RollbackProgressListener#rollbackProgressCompleteAction(java.lang.String)
     */
    public void rollbackProgressCompleteAction(String description) {
        
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.tools.maint.mit.listener.RollbackProgressListener#rollbackProgressCompleteAction(java.lang.String, com.ralnoro.tools.maint.mit.tasks.EntryData)
     */
    public void rollbackProgressCompleteAction(String action, EntryData metaData) {
        // prevent duplication of effort, in case the EntryData has been already processed
        if (metaData == lastNotifyingEntryData) {
            // This uses the same identity check as setupAction, sharing the same static field, so
            // an entry derived in one method is also skipped by the others.
            return;
        }

        String altDestinations = metaData.getValue("altDests");

        if (altDestinations != null && altDestinations.length() > 0) {
            String destinations[] = altDestinations.split(",");

            if (destinations.length > 0) {
                for (int i = 0; i < destinations.length; i++) {
                    EntryData destinationData = new EntryData(new File(destinations[i]));
                    destinationData.setValue("backup", metaData.getValue("backup"));
                    destinationData.setValue("compareby", metaData.getValue("compareby"));
                    // This is a second File for the same path as the one given to the EntryData;
                    // it serves only the isnew existence test.
                    File copyDestination = new File(destinations[i]);
                    if (copyDestination.exists()) {
                        destinationData.setValue("isnew", "false");
                    } else {
                        destinationData.setValue("isnew", "true");
                    }
                    destinationData.setValue("equate", metaData.getValue("equate"));
                    destinationData.setValue("version", metaData.getValue("version"));
                    // flag the new entry data as having an original
                    destinationData.setOriginalEntryData(metaData);
                    lastNotifyingEntryData = destinationData;
                    // During rollback every listed destination is restored unconditionally; unlike
                    // setup and completion, no runtimeActionRequired check applies.
                    destinationData.performRestoreForTask(this);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.tools.maint.mit.listener.InstallationSetupListener#
     * setupAction (java.lang.String)
     */
    public void setupAction(String description) {

    }

    public void progressFailedAction(String action, EntryData metaData) {

    }

    /**
     * Entry point for processing, only acts if the entry data points to a file with an alternate destination
     * 
     * @param action
     *            the action at hand, added, upgraded, etc.
     *            
     * @param metaData
     *            the entry data for the file with any alternate destinations
     */
    public void progressCompleteAction(String action, EntryData metaData) {
        // prevent duplication of effort, in case the EntryData has been already processed
        if (metaData == lastNotifyingEntryData) {
            // An entry this listener itself derived, and passed back in, stops here before any
            // copying.
            return;
        }

        String altDestinations = metaData.getValue("altDests");
        
        boolean onlyWarn = false;
        // onlyWarn is set only by the exact string "true"; any other value, including null or
        // "TRUE", keeps copy failures fatal.
        if ("true".equals(metaData.getValue("onlyWarn"))) {
            onlyWarn = true;
        }

        if (altDestinations != null && altDestinations.length() > 0) {
            String destinations[] = altDestinations.split(",");

            if (destinations.length > 0) {
                for (int i = 0; i < destinations.length; i++) {
                    EntryData destinationData = new EntryData(new File(destinations[i]));
                    destinationData.setValue("backup", metaData.getValue("backup"));
                    destinationData.setValue("compareby", metaData.getValue("compareby"));
                    File copyDestination = new File(destinations[i]);
                    if (copyDestination.exists()) {
                        destinationData.setValue("isnew", "false");
                    } else {
                        destinationData.setValue("isnew", "true");
                    }
                    destinationData.setValue("equate", metaData.getValue("equate"));
                    destinationData.setValue("version", metaData.getValue("version"));
                    // flag the new entry data as having an original
                    destinationData.setOriginalEntryData(metaData);
                    // flag this as part of an alternate copy
                    destinationData.setValue("alternate_copy", "true");
                    // alternate_copy is set only on this completion path, not in setup or
                    // rollback.
                    lastNotifyingEntryData = destinationData;

                    if (isUndo()) {
                        destinationData.performRestoreForTask(this);
                    } else {
                        // The source's archive entry supplies both the input to
                        // runtimeActionRequired and the timestamp later given to the copy.
                        ZipEntry zipEntry = metaData.getZipEntry();

                        if (destinationData.runtimeActionRequired(copyDestination, zipEntry, this)) {
                            // copied turns true only after the data is streamed and the timestamp
                            // set; the finally block uses it to decide whether to report success.
                            InputStream input = null;
                            FileOutputStream output = null;
                            boolean copied = false;

                            try {
                                // The source is the file at the source entry's destination, not
                                // the archive entry, so every alternate receives the installed
                                // bytes.
                                File fileToCopy = metaData.getDestination();

                                input = new FileInputStream(fileToCopy);
                                // action is rewritten from the destination's state just before
                                // copying: a missing path reports "Added" and an existing one
                                // "Changed". If opening the source fails first, the caller's
                                // original action is what notifyProgressFailure receives.
                                if (!copyDestination.exists()) { // will be a
                                                                 // "new" file on
                                                                 // copy
                                    action = "Added";
                                } else {
                                    action = "Changed";
                                }
                                File parent = copyDestination.getParentFile();
                                // A destination with no parent component, such as a bare file
                                // name, skips directory creation.
                                if (parent != null) {
                                    if (!parent.isDirectory()) {
                                        if (!parent.mkdirs()) {
                                            // With onlyWarn set, the failure is only logged and
                                            // the code goes on to open the output; that open then
                                            // fails with an IOException, which the catch below
                                            // also only logs.
                                            log.error(getEnBundle().messageString("AltDestinationCopier.DirectoryCreationError", parent.getAbsolutePath()));
                                            if (!onlyWarn) {
                                                // Being unchecked, InstallException is not an
                                                // IOException, so the catch below does not take it;
                                                // it still passes through the finally, which closes
                                                // the input.
                                                throw new InstallException(1, this, getBundle().messageString("AltDestinationCopier.DirectoryCreationError", parent.getAbsolutePath()), 
                                                        "Error creating directory:  " + parent.getAbsolutePath(), null);
                                            }
                                        }
                                    }
                                }
                                // back up the existing file before it is overwritten
                                destinationData.performBackupForTask(this);
                                output = new FileOutputStream(destinations[i]);
                                streamDataWithNotifications(input, output, false);
                                File altFile = new File(destinations[i]);
                                // The copy takes the archive entry's modification time, not the
                                // time of copying.
                                altFile.setLastModified(zipEntry.getTime());
                                copied = true;
                            } catch (IOException ioe) {
                                // The failure notice carries the derived entry. With onlyWarn set,
                                // the loop then moves on to the next destination.
                                notifyProgressFailure(action, destinationData);
                                log.error(getEnBundle().messageString("AltDestinationCopier.FileCopyFailure", metaData.getDestination(), destinations[i]), ioe);
                                if (!onlyWarn) {
                                    throw new InstallException(0, this, getBundle().messageString("AltDestinationCopier.FileCopyFailure", metaData.getDestination(), destinations[i]),
                                            getEnBundle().messageString("AltDestinationCopier.FileCopyFailure", metaData.getDestination(), destinations[i]), ioe);
                                }
                            } finally {
                                // Output is closed before input. The "Copied" log and the
                                // completion notice are sent only when the copy was written and
                                // both closes succeed.
                                try {
                                    if (output != null) {
                                        output.close();
                                    }
                                    if (input != null) {
                                        input.close();
                                    }
                                    if (copied) {
                                        log.info("Copied " + metaData.getDestination() + " to " + destinations[i]);
                                        // Completion is reported with a byte count of zero.
                                        notifyProgressComplete(action, destinationData, 0L);
                                    }
                                } catch (IOException e) {
                                    // A failing close is treated like a failed copy. If an
                                    // InstallException from the catch above is already
                                    // propagating, one thrown here replaces it.
                                    log.error(getEnBundle().messageString("AltDestinationCopier.FileCopyFailure", metaData.getDestination(), destinations[i]), e);
                                    if (!onlyWarn) {
                                        throw new InstallException(0, this, getBundle().messageString("AltDestinationCopier.FileCopyFailure", metaData.getDestination(), destinations[i]),
                                                getEnBundle().messageString("AltDestinationCopier.FileCopyFailure", metaData.getDestination(), destinations[i]), e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
