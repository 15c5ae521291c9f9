package com.ralnoro.tools.maint.mit.tasks;

import com.ralnoro.tools.maint.mit.InstallException;
import com.ralnoro.tools.maint.mit.MITController;
import com.ralnoro.tools.maint.mit.listener.InstallationProgressListener;
import com.ralnoro.tools.maint.mit.listener.RollbackProgressListener;
import com.ralnoro.tools.maint.mit.view.SSNResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * One step of an install, built from a task element of the build file: the controller is set
 * first, then each attribute through its setter. The controller calls preExecute, execute and
 * postExecute, and retry or rollback after a failure.
 */
public abstract class InstallationTask implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern PROPERTY_REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

	protected transient Logger log = Logger.getLogger(getClass());

	private transient MITController _controller;
	private transient SSNResource _bundle = new SSNResource(getClass());
	private transient SSNResource _enBundle = SSNResource.EnglishResource(getClass());
	private boolean _undo = false;
	private Map<String, Long> _filesToAdd = new HashMap<String, Long>();
	private Map<String, Long> _filesToChange = new HashMap<String, Long>();
	private Map<String, Long> _filesToRemove = new HashMap<String, Long>();

	public MITController getController() {
		return _controller;
	}

	public void setController(MITController controller) {
		_controller = controller;
	}

	public SSNResource getBundle() {
		return _bundle;
	}

	public SSNResource getEnBundle() {
		return _enBundle;
	}

	public boolean isUndo() {
		return _undo;
	}

	/**
	 * @param undo true when the task takes back what an earlier install did (-uninstall)
	 */
	public void setUndo(boolean undo) {
		_undo = undo;
	}

	/**
	 * Starts a new preview: the lists of files to add, change and remove are emptied.
	 */
	public void preExecute() throws Exception {
		_filesToAdd.clear();
		_filesToChange.clear();
		_filesToRemove.clear();
	}

	public abstract void execute() throws InstallException;

	public abstract void postExecute() throws Exception;

	public abstract void retry() throws InstallException;

	public abstract void rollback() throws InstallException;

	public abstract String descriptionForLog();

	/**
	 * @return value with each ${name} replaced by the controller's property of that name; unknown
	 *         names stay as they are
	 */
	public String resolveProperty(String value) {
		Matcher matcher = PROPERTY_REFERENCE.matcher(value);
		StringBuffer resolved = new StringBuffer();
		while (matcher.find()) {
			String property = getController().getProperty(matcher.group(1));
			matcher.appendReplacement(resolved, Matcher.quoteReplacement(property != null ? property : matcher.group()));
		}
		matcher.appendTail(resolved);
		return resolved.toString();
	}

	/**
	 * @return the files the preview found to add, by name, with their sizes in bytes
	 */
	public Map<String, Long> getFilesToAdd() {
		return _filesToAdd;
	}

	public Map<String, Long> getFilesToChange() {
		return _filesToChange;
	}

	public Map<String, Long> getFilesToRemove() {
		return _filesToRemove;
	}

	/**
	 * Tells the set-up listeners what will be done to metaData.
	 */
	public void notifySetup(String action, EntryData metaData, String message) {
		getController().fireSetupNotification(action, metaData, message);
	}

	public void notifySetup(String description) {
		getController().fireSetupNotification(description);
	}

	public void notifyProgressStart(final String action, final EntryData metaData) {
		getController().fire(InstallationProgressListener.class, l -> l.progressBeginningAction(action, metaData));
	}

	/**
	 * Tells the progress listeners that the work on metaData is done; numBytes is not reported.
	 */
	public void notifyProgressComplete(final String action, final EntryData metaData, long numBytes) {
		getController().fire(InstallationProgressListener.class, l -> l.progressCompleteAction(action, metaData));
	}

	public void notifyProgressFailure(final String action, final EntryData metaData) {
		getController().fire(InstallationProgressListener.class, l -> l.progressFailedAction(action, metaData));
	}

	/**
	 * Copies every byte of in to out, telling the listeners how many bytes moved; the caller
	 * closes both streams.
	 * 
	 * @param rollback true to report the bytes to the rollback listeners instead
	 */
	public void streamDataWithNotifications(InputStream in, OutputStream out, boolean rollback) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
			final long moved = read;
			if (rollback)
				getController().fire(RollbackProgressListener.class, l -> l.rollbackBytesMoved(moved));
			else
				getController().fire(InstallationProgressListener.class, l -> l.bytesMoved(moved));
		}
	}
}
