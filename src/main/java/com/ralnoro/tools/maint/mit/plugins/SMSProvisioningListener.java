/*
 * Writes a status file to the system temporary directory when the installation ends, recording
 * success, failure or cancellation. The constructor loads a text template from the classpath and
 * builds two lookup tables keyed by the status constants. Each completion callback stores its
 * constant in operationStatus and then fills the template's two placeholders with the mapped
 * status word and description.
 */
package com.ralnoro.tools.maint.mit.plugins;

import com.ralnoro.tools.maint.mit.InstallException;
import com.ralnoro.tools.maint.mit.listener.InstallationCompletionListener;
import com.ralnoro.tools.maint.mit.tasks.TaskHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A listener on installation completion that generates a status.mif file on
 * windows for SMS based provisioning purposes
 */
public class SMSProvisioningListener extends InstallationPlugin implements InstallationCompletionListener {
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String CANCEL = "cancel";

    /**
     * The template is loaded once in the constructor; a missing resource makes construction itself
     * fail with an InstallException.
     */
    protected final String MIF_TEMPLATE;

    private final Map<String,String> statusMap;
    private final Map<String,String> descMap;
    private String operationStatus = null;

    public SMSProvisioningListener() {
        statusMap = new HashMap<String,String>();
        statusMap.put(SUCCESS, "Success");
        statusMap.put(FAIL, "Failed");
        // Failure and cancellation share the status word "Failed" and differ only in their
        // descriptions.
        statusMap.put(CANCEL, "Failed");

        descMap = new HashMap<String,String>();
        descMap.put(SUCCESS, "Installation Successful");
        descMap.put(FAIL, "Installation Aborted");
        descMap.put(CANCEL, "Installation Aborted by the User");
        
        try {
            MIF_TEMPLATE = TaskHelper.getResourceString(getClass(),
                    "com/ralnoro/tools/maint/mit/plugins/StatusMIF.txt");
        } catch (IOException e) {
            // The task argument is null here, and the exception leaves the constructor, so no
            // instance is created.
            throw new InstallException(2, null,
                    getBundle().messageString("SMSProvisioningListener.TemplateMissing"), 
                    "The Windows status.mif template could not be located", e);
        }
    }
    
    @Override
    public String descriptionForLog() {
        Map<String,String> params = new HashMap<String,String>();
        // Before any completion callback, operationStatus is null and both lookups return null for
        // it.
        params.put("status", getStatus());
        params.put("description", getDesc());
        return TaskHelper.getDescriptionForLog("SMSProvisioningListener", params);
    }

    @Override
    public void execute() throws InstallException { }

    @Override
    public void postExecute() throws Exception {  }

    @Override
    public void retry() throws InstallException { }

    @Override
    public void rollback() throws InstallException { }

    private String getDesc() {
        return descMap.get(getOperationStatus());
    }

    private String getStatus() {
        return statusMap.get(getOperationStatus());
    }

    /**
     * Create a MIF file that SMS provisioning process can pick up and use to
     * report on installation status under windows, using the current
     * operation status
     */
    private void createStatusMIF() throws InstallException {
        // Argument 0 is the status word and argument 1 the description; a cancel, for example,
        // gives "Failed" and "Installation Aborted by the User".
        String text = MessageFormat.format(MIF_TEMPLATE, getStatus(), getDesc());

        // The file name is fixed, and FileWriter overwrites it on each call, so the last callback
        // to run determines its content.
        File statusMIF = new File(System.getProperty("java.io.tmpdir"), "status_sas_mit.mif");
        log.info("Updating MIF file for SMS: " + statusMIF.getAbsolutePath());
        // try-with-resources closes the writer; an IOException from opening, writing or closing is
        // rethrown as an InstallException.
        try (Writer fw = createWriter(statusMIF)) {
            fw.write(text);
        } catch (IOException e) {
            throw new InstallException(1, null, 
                    getBundle().messageString("SMSProvisioningListener.FileWriteError", statusMIF), 
                    "Failure writing to status.mif", e);
        }
    }

    /**
     * Package-private factory for the writer; overriding it changes where the text goes without
     * touching the formatting.
     */
    Writer createWriter(File statusMIF) throws IOException {
        return new FileWriter(statusMIF);
    }

    public void installationCancelled() {
        setOperationStatus(CANCEL);
        createStatusMIF();
    }

    public void installationComplete() {
        setOperationStatus(SUCCESS);
        createStatusMIF();
    }

    public void installationFailure(String description) {
        setOperationStatus(FAIL);
        createStatusMIF();
    }

    String getOperationStatus() {
        return operationStatus;
    }

    private void setOperationStatus(String operationStatus) {
        this.operationStatus = operationStatus;
    }
}
