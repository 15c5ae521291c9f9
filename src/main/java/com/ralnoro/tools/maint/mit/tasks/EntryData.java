package com.ralnoro.tools.maint.mit.tasks;

import com.ralnoro.tools.maint.mit.listener.RollbackProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * One entry of a package: the attributes of its metadata (name, type, compareby, equate, isnew,
 * permissions, backup, md5, ...), the file it installs to and its zip entry. It backs the file up
 * before it is changed and restores it on rollback.
 */
public class EntryData {

	/** The type of an entry that installs a file. */
	public static final String FILE = "file";

	/** The type of an entry that creates a directory. */
	public static final String DIRECTORY = "directory";

	private final Map<String, String> _values = new HashMap<String, String>();
	private File _destination;
	private ZipEntry _zipEntry;
	private EntryData _originalEntryData;

	public EntryData() {
	}

	/**
	 * @param destination the file this entry installs to
	 */
	public EntryData(File destination) {
		_destination = destination;
	}

	public File getDestination() {
		return _destination;
	}

	public void setDestination(File destination) {
		_destination = destination;
	}

	public void addParameter(String name, String value) {
		_values.put(name, value);
	}

	public void setValue(String name, String value) {
		_values.put(name, value);
	}

	/**
	 * @return the attribute's value, or null when the entry has none
	 */
	public String getValue(String name) {
		return _values.get(name);
	}

	/**
	 * @return the entry's name, or for an entry built from a destination alone, its path
	 */
	public String getName() {
		return getValue("name") != null ? getValue("name") : _destination.getPath();
	}

	/**
	 * @return true for an entry that removes its file (compareby DELETE)
	 */
	public boolean shouldDelete() {
		return "DELETE".equalsIgnoreCase(getValue("compareby"));
	}

	/**
	 * @return true for an entry that only changes the checksum metadata and writes no file (mode
	 *         "move")
	 */
	public boolean shouldMove() {
		return "move".equalsIgnoreCase(getValue("mode"));
	}

	/**
	 * @return true for an entry whose file or directory is written
	 */
	public boolean shouldExtract() {
		return !shouldDelete() && !shouldMove();
	}

	/**
	 * @return the permissions as octal digits read as a decimal number (755), or null when none
	 *         are given
	 */
	public Integer getPermissionValue() {
		String permissions = getValue("permissions");
		return permissions != null && permissions.matches("[0-7]+") ? Integer.valueOf(permissions) : null;
	}

	public ZipEntry getZipEntry() {
		return _zipEntry;
	}

	public void setZipEntry(ZipEntry zipEntry) {
		_zipEntry = zipEntry;
	}

	/**
	 * @param original the entry this one was derived from, such as the file an alternate
	 *            destination copies
	 */
	public void setOriginalEntryData(EntryData original) {
		_originalEntryData = original;
	}

	private File backupFile(InstallationTask task, boolean create) {
		return new File(task.getController().getBackupDestination(_destination.getAbsoluteFile().getParent(), create),
				_destination.getName());
	}

	/**
	 * The preview of performBackupForTask: logs what will be backed up, without touching a file.
	 */
	public void notifyBackupForTask(InstallationTask task) {
		if (_destination.isFile() && "true".equalsIgnoreCase(getValue("backup")))
			task.log.info(getName() + " will be backed up to " + backupFile(task, false));
	}

	/**
	 * Backs the existing file up before it is overwritten (when the entry's backup is "true"), and
	 * removes it for an entry that deletes its file.
	 */
	public void performBackupForTask(InstallationTask task) {
		try {
			if (_destination.isFile() && "true".equalsIgnoreCase(getValue("backup"))) {
				File backup = backupFile(task, true);
				copy(task, _destination, backup, false);
				task.log.info("backed up " + _destination + " to " + backup);
			}
			if (shouldDelete() && _destination.exists() && !_destination.delete())
				throw new IOException("Unable to delete " + _destination);
		} catch (IOException e) {
			throw new IllegalStateException("Backup of " + _destination + " failed", e);
		}
	}

	/**
	 * Takes back what the install did to this entry: a new file or empty directory is removed, any
	 * other comes back from its backup. The rollback listeners are told.
	 * 
	 * @return true when something was restored or removed
	 */
	public boolean performRestoreForTask(InstallationTask task) {
		final String action = "true".equalsIgnoreCase(getValue("isnew")) ? "Removed"
				: (_destination.exists() ? "Changed" : "Added");
		final EntryData entry = this;
		task.getController().fire(RollbackProgressListener.class, l -> l.rollbackProgressBeginningAction(action, entry));
		boolean done = false;
		File backup = backupFile(task, false);
		if (action.equals("Removed")) {
			done = _destination.delete();
		} else if (DIRECTORY.equals(getValue("type"))) {
			done = _destination.isDirectory() || _destination.mkdirs();
		} else if (backup.isFile()) {
			try {
				copy(task, backup, _destination, true);
			} catch (IOException e) {
				throw new IllegalStateException("Restore of " + _destination + " failed", e);
			}
			done = true;
		}
		if (done) {
			task.log.info("restored (" + action + ") " + _destination);
			task.getController().fire(RollbackProgressListener.class, l -> l.rollbackProgressCompleteAction(action, entry));
		}
		return done;
	}

	private static void copy(InstallationTask task, File from, File to, boolean rollback) throws IOException {
		File parent = to.getAbsoluteFile().getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Unable to create directory " + parent);
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				task.streamDataWithNotifications(in, out, rollback);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		to.setLastModified(from.lastModified());
	}

	/**
	 * The preview of performRestoreForTask: tells the set-up listeners what the rollback will do.
	 */
	public void notifyRestoreForTask(InstallationTask task) {
		task.notifySetup("true".equalsIgnoreCase(getValue("isnew")) ? "Removed" : "Changed", this, null);
	}

	/**
	 * Decides, as ZipExtractor does for its own entries, whether file needs this entry's work.
	 */
	public boolean runtimeActionRequired(File file, ZipEntry zipEntry, InstallationTask task) {
		ZipExtractor extractor = new ZipExtractor();
		extractor.setController(task.getController());
		return extractor.runtimeActionRequired(this, file, zipEntry);
	}

	/**
	 * Tells the set-up listeners, through task, what will be done to this entry.
	 */
	public void sendNotificationsForTask(InstallationTask task) {
		task.notifySetup("true".equalsIgnoreCase(getValue("isnew")) ? "Added" : "Changed", this, null);
	}
}
