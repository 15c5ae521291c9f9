package com.ralnoro.tools.maint.mit.tasks;

import com.ralnoro.tools.deployjni.JNIUtils;
import com.ralnoro.tools.deployjni.Utilities;
import com.ralnoro.tools.deployjni.disk.DiskInfoAPI;
import com.ralnoro.tools.maint.mit.InstallException;
import com.ralnoro.tools.maint.mit.MITController;
import com.ralnoro.tools.maint.mit.SASController;
import com.ralnoro.tools.maint.mit.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * ZipExtractor performs the work of extracting files from a zip archive.
 */
public class ZipExtractor extends InstallationTask {

	private static final long serialVersionUID = 1L;

	public static final String NONE = "NONE";

	public static final String DATE = "DATE";

	public static final String VERSION = "VERSION";

	public static final String CHECKSUM = "CHECKSUM";

	public static final String DELETE = "DELETE";

	public static final String EQUALS = "equals";

	public static final String LESS_THAN = "lessthan";

	public static final String LESS_THAN_EQUALS = "lessthanequals";

	public static final String GREATER_THAN = "greaterthan";

	public static final String GREATER_THAN_EQUALS = "greaterthanequals";
	public static final String DEFAULT = "default";

	public static final int PRE_EXECUTE = 0;

	public static final int EXECUTE = 1;

	private int _mode = EXECUTE;

	public static final int RETRY = 0;

	public static final int ROLLBACK = 1;

	private int _action = RETRY;

	protected String _backupDestination;

	protected String _sourceFile;

	protected Map<String, EntryData> _installMap;

	protected Map<String, EntryData> _deleteMap;

	protected Map<String, EntryData> _moveMap;

	protected Map<String, EntryData> _directoryMap;

	protected Map<String, EntryData> _uninstallMap;

	protected String _filename;

	protected String _lastEntry = null;

	protected ZipFile _zip = null;

	protected Vector<String> _properties;

	protected String _home = "";

	protected File _zipDataFile;

	protected String _package_source;

	protected String _package_target;

	protected String _package_version;

	/**
	 * Set up the valid properties associated with this parent task
	 */
	private void initialize() {
		if (getHome() == null || getHome().length() == 0) {
			// Not defined by user, so pull from runtime env
			setHome(System.getProperty("SASHome"));
		}

		_properties.add("name");
		_properties.add("type");
		_properties.add("compareby");
		_properties.add("equate");
		_properties.add("isnew");
		_properties.add("permissions");
		_properties.add("mode");
		_properties.add("owner");
		_properties.add("group");
		_properties.add("backup");
		_properties.add("register");
		_properties.add("shared");
		_properties.add("registrykey");
		_properties.add("registryval");
		_properties.add("reboot");
		_properties.add("uninstall");
		_properties.add("md5");
		_properties.add("md5_mod");
		_properties.add("md5_relativepath");
		_properties.add("md5_rootflag");
		_properties.add("md5_redirect");
		_properties.add("altDests");
		_properties.add("altdestonly");
		_properties.add("patch");
		_properties.add("tkpatch");
		_properties.add("patchval");
	}
	/**
	 * Load up the data from the metadata file
	 * @param metaFile a String representing the name of the metadata file to use
	 */
	private void loadMetaData(String metaFile) {
		_installMap = new HashMap<String, EntryData>();
		_directoryMap = new HashMap<String, EntryData>();
		_deleteMap = new HashMap<String, EntryData>();
		_moveMap = new HashMap<String, EntryData>();

		try {
			_zipDataFile = new File(metaFile);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the metadata file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(_zipDataFile);

			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "//entry";
			Object result = xpath.evaluate(expression, document, XPathConstants.NODESET);

			NodeList nodes = (NodeList) result;

			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap attrs = nodes.item(i).getAttributes();
				addToMap(attrs);
			}

		} catch (Exception e) {
			throw new InstallException(2, this,
					getBundle().messageString("ZipExtractor.MetadataFileReadError", metaFile),
					"Error reading the " + metaFile + " package data file", e);
		}
	}

	/**
	 * Logs the message, if any, and notifies the controller of a setup event.
	 */
	@Override
	public void notifySetup(String action, EntryData metaData, String message) {
		if (message != null) {
			log.info(message);
		}
		getController().fireSetupNotification(action, metaData, message);
	}

	/**
	 * Adds the contents of a zip file metadata entry to the matching map.
	 * 
	 * @param attributes
	 *            the attributes of the entry
	 */
	private void addToMap(NamedNodeMap attributes) {
		String nameValue = "";
		EntryData entry = new EntryData();
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			Attr attr = (Attr) attributes.item(i);
			String value = resolveProperty(attr.getNodeValue());
			if (!"null".equals(value)) {
				if ("name".equals(attr.getNodeName())) {
					if (!isRelativeEntryName(value)) {
						throw new InstallException(2, this, getBundle()
								.messageString("ZipExtractor.MetadataInconsistency", value),
								"Metadata entry name does not resolve under the install directory: " + value, null);
					}
					nameValue = value;
					File dest = new File(Utils.joinPath(getHome(), value));
					entry.setDestination(dest);
				}
				entry.addParameter(attr.getNodeName(), value);
			}
		}

		if (EntryData.FILE.equals(entry.getValue("type"))) {
			if (entry.shouldMove()) {
				_moveMap.put(nameValue, entry);
			} else if (entry.shouldDelete()) {
				_deleteMap.put(nameValue, entry);
			} else {
				_installMap.put(nameValue, entry);
			}
		} else {
			_directoryMap.put(nameValue, entry);
		}
	}

	/**
	 * Checks that an entry name is relative and does not step out of its parent directory.
	 */
	private static boolean isRelativeEntryName(String name) {
		if (new File(name).isAbsolute() || name.startsWith("/") || name.startsWith("\\")
				|| (name.length() > 1 && name.charAt(1) == ':')) {
			return false;
		}
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pre-execute the install, loading the metadata and collecting the files to add, change and remove.
	 * 
	 * @throws InstallException
	 *             if pre-process encounters a problem
	 */
	@Override
	public void preExecute() throws Exception {
		super.preExecute();
		_mode = PRE_EXECUTE;
		if (null == _properties) {
			_properties = new Vector<String>();
			initialize();
		}
		String metaFile = getFilename();
		if (!isUndo()) {
			try {
				_zip = new ZipFile(new File(getBase(metaFile) + ".zip"));
			} catch (IOException e) {
				throw new InstallException(2, this, getBundle()
						.messageString("ZipExtractor.MissingZip", getFilename()),
						"Unable to find corresponding zip archive for file " + getFilename(), e);
			}
		}

		// Load up metadata
		loadMetaData(metaFile);

		// Process entries for extraction/etc, and concurrently
		// update install map.
		handleEntryData();

		// Notify that we have performed metadata analysis for all entries
		preExecuteSummary();
	}

	/**
	 * Notify that we've finished metadata analysis.
	 */
	private void preExecuteSummary() {
		EntryData entry = null;

		if (getFilesToAdd().size() > 0) {
			for (String key : getFilesToAdd().keySet()) {
				// an uninstall adds back the deleted files, which stand in the delete map
				entry = _installMap.containsKey(key) ? _installMap.get(key) : _deleteMap.get(key);
				entry.addParameter("size", String.valueOf(getFilesToAdd().get(key)));
				notifySetup("Added", entry, null);
			}
		}

		if (getFilesToRemove().size() > 0) {
			for (String key : getFilesToRemove().keySet()) {
				// an uninstall removes the new files, which stand in the install map
				entry = _deleteMap.containsKey(key) ? _deleteMap.get(key) : _installMap.get(key);
				entry.addParameter("size", String.valueOf(getFilesToRemove().get(key)));
				notifySetup("Removed", entry, null);
			}
		}

		for (String key : _moveMap.keySet()) {
            entry = _moveMap.get(key);
            notifySetup("Metadata event",entry, null);
        }

		// getting details of directories to extract
		if (!JNIUtils.libraryLoaded(SASController.JNI_LIB_BASE, DiskInfoAPI.libNames)) {
			String missingLib = JNIUtils.getJniLib(DiskInfoAPI.libNames);
			File fullLibPath = new File(SASController.JNI_LIB_BASE, missingLib);
			throw new InstallException(2, this, getBundle().messageString(
					"InstallationTask.MissingJNILib", missingLib), "Unable to load library:  "
					+ fullLibPath.getAbsolutePath(), null);
		}

		for (String key : _directoryMap.keySet()) {
			EntryData entryData = _directoryMap.get(key);
			if (!entryData.getDestination().exists()) {
				// added directories
				notifySetup("Added", entryData, null);
			} else {
				if (1 != Utilities.getOS() && entryData.getPermissionValue() != null) {
					// changed directories
					int filemode = DiskInfoAPI.GetOctalFileMode(entryData.getDestination().getAbsolutePath());
					if (filemode == entryData.getPermissionValue().intValue()) {
						// permissions unchanged
					} else {
						// changed notification
						notifySetup("Changed", entryData, null);
					}
				}
			}
		}

		// Report the files to be changed
		for (String key : getFilesToChange().keySet()) {
			entry = _installMap.get(key);
			Long length = getFilesToChange().get(key);
			if (entry != null) {
				entry.addParameter("size", String.valueOf(length));
				notifySetup("Changed", entry, null);
			}
		}
	}

	/**
	 * Execute the install.
	 * 
	 * @throws InstallException
	 *             if there's a problem with installation
	 */
	@Override
	public void execute() throws InstallException {
		_mode = EXECUTE;
		handleEntryData();
	}

	@Override
	public void postExecute() throws IOException {
		if (MITController.uninstall_mode) {
			_zipDataFile.delete();
		} else {
			if (_uninstallMap != null
					&& (getController().getProperty("uninstallProvided") == null || !getController().getProperty(
							"uninstallProvided").equals("true"))) {
				generateUninstall();
			}
		}
		if (null != _zip) {
			_zip.close();
		}
	}

	private void handleEntryData() {
		if (!isUndo()) {
			try {
				TreeMap<String, EntryData> sortedMap = new TreeMap<String, EntryData>(Collator.getInstance());
				sortedMap.putAll(_directoryMap);

				Iterator<String> iterator = sortedMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					EntryData entryData = _directoryMap.get(key);
					if (null != entryData) {
						ZipEntry entry = _zip.getEntry(key);
						entryData.setZipEntry(entry);
						handleExtraction(entryData, entry);
					}
				}

				for (String key : _installMap.keySet()) {
					EntryData entryData = _installMap.get(key);
					if (null != entryData) {
						ZipEntry entry = _zip.getEntry(key);
						entryData.setZipEntry(entry);
						if (null != entry) {
							handleExtraction(entryData, entry);
						} else {
							throw new InstallException(2, this, getBundle()
									.messageString("ZipExtractor.MetadataInconsistency", _zip.getName()),
									"Metadata is inconsistent with zip file data. Zip file: " + _zip.getName()
											+ " Key: " + key, null);
						}
					}
				}

				for (String key : _deleteMap.keySet()) {
					EntryData entryData = _deleteMap.get(key);
					if (null != entryData) {
						ZipEntry entry = _zip.getEntry(key);
						entryData.setZipEntry(entry);
						log.info("Deleting " + entryData.getDestination());
						handleExtraction(entryData, entry);
					}
				}

				for (String key : _moveMap.keySet()) {
					EntryData entryData = _moveMap.get(key);
					if (null != entryData) {
						log.info("Removing checksum entry for "+entryData.getDestination());
						handleExtraction(entryData, null);
						notifyProgressComplete("Metadata event", entryData, 0 );
					}
				}
			} catch (Exception e) {
				throw new InstallException(2, this, getBundle().messageString(
						"ZipExtractor.ZipFileError", _zip.getName()),
						"Error extracting content from zip file " + _zip.getName(), e);
			}
		} else {
			for (String key : _installMap.keySet()) {
				EntryData entryData = _installMap.get(key);
				if (null != entryData) {
					handleRestoration(entryData, key);
				}
			}

			for (String key : _deleteMap.keySet()) {
				EntryData entryData = _deleteMap.get(key);
				if (null != entryData) {
					handleRestoration(entryData, key);
				}
			}
			for (String key : _moveMap.keySet()) {
				EntryData entryData = _moveMap.get(key);
				if (null != entryData) {
					handleRestoration(entryData, key);
				}
			}
			// Reverse order the directory map
			TreeMap<String, EntryData> sortedMap = new TreeMap<String, EntryData>(Collections.reverseOrder());
			sortedMap.putAll(_directoryMap);

			Iterator<String> iterator = sortedMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				EntryData entryData = sortedMap.get(key);
				if (null != entryData) {
					handleRestoration(entryData, entryData.getValue("name"));
				}
			}

		}
	}

	private void handleExtraction(EntryData entryData, ZipEntry zipEntry) throws InstallException {
		File file = entryData.getDestination();
		if (EXECUTE == _mode && EntryData.FILE.equals(entryData.getValue("type"))) {
			// a retry goes on from this entry
			_lastEntry = entryData.getValue("name");
		}
		String action = "Changed";
		if (entryData.shouldDelete()) {
			action = "Removed";
		} else if (entryData.shouldMove()) {
			action = "Metadata event";
		} else if (!file.exists()) {
			action = "Added";
		}

		boolean runtimeActionRequired = false;

		// Treat MVA Windows Client and MVA Windows Client
		// Server as special cases
		if (getController().getSASController().isMVAWinClient()) {
			if (entryData.getValue("md5_rootflag") != null
					&& entryData.getValue("md5_rootflag").length() > 0) {
				log.info("MVA Windows Client: " + entryData.getDestination()
						+ " will be processed for the Client - MD5_ROOTFLAG: "
						+ entryData.getValue("md5_rootflag"));
				runtimeActionRequired = runtimeActionRequired(entryData, file, zipEntry);
			}
		} else if (getController().isMVAWinClientServer()) {
			if (DELETE.equalsIgnoreCase(entryData.getValue("compareby"))
					&& "true".equalsIgnoreCase(entryData.getValue("altdestonly"))) {
				runtimeActionRequired = false;
				// Only generate checksum metadata for the entry
				try {
					entryData.setValue("md5", Utils.getMd5sum(_zip.getInputStream(zipEntry)));
					entryData.setValue("force checksum updates", "true");
					notifySetup("Metadata event", entryData, null);
					notifyProgressStart("Metadata event", entryData);
					notifyProgressComplete("Metadata event", entryData, 0);
				} catch (Exception e) {
					log.info("Could not generate MD5 data, skipping", e);
				}
			} else if (entryData.getValue("md5_rootflag") == null
					|| entryData.getValue("md5_rootflag").length() == 0
					|| entryData.getValue("md5_rootflag").equalsIgnoreCase("client")) {
				log.info("MVA Windows Client Server: " + entryData.getDestination()
						+ " will be processed for the Client Server - MD5_ROOTFLAG: "
						+ entryData.getValue("md5_rootflag"));
				runtimeActionRequired = runtimeActionRequired(entryData, file, zipEntry);
			}
		} else {
			runtimeActionRequired = runtimeActionRequired(entryData, file, zipEntry);
		}

		if (runtimeActionRequired) {
			// Notify that we're processing the entry
			if (EXECUTE == _mode) {
				notifyProgressStart(action, entryData);
			}
			try {
				String patchPath = null;
				String tkpatchPath = null;

				if (EXECUTE == _mode) {
					String patchValue = entryData.getValue("patch");
					if (patchValue != null && "true".equalsIgnoreCase(patchValue)) {
						// new file: use the patch value from the metadata
						if (action.equals("Added")) {
							patchPath = entryData.getValue("patchval");
							log.info("patching " + entryData.getName() + " with value " + patchPath);
						} else {
							// existing file: query the current value with the patchname program
							patchPath = getPatchDirectory(file, "");
						}

					}

					String tkpatchValue = entryData.getValue("tkpatch");
					if (tkpatchValue != null && "true".equalsIgnoreCase(tkpatchValue)) {
						// new file: use the patch value from the metadata
						if (action.equals("Added")) {
							tkpatchPath = entryData.getValue("patchval");
							log.info("tkpatching " + entryData.getName() + " with value " + patchPath);
						} else {
							// existing file: query the current value with the patchname program
							tkpatchPath = getPatchDirectory(file, "-tk");

						}

					}

				}
				// Generate metadata for entryData
				generateRestore(entryData, file);

				// Process backup, not actually extracting
				// the file
				doBackup(entryData, file, zipEntry);

				// Actually extract the file from the archive and set permissions as needed
				if (entryData.shouldExtract()) {
					extractEntry(file, zipEntry, entryData);

					if (EXECUTE == _mode) {

						// call patchname
						if (patchPath != null) {
							setPatchDirectory(file, patchPath, "");
						}
						if (tkpatchPath != null) {
							setPatchDirectory(file, tkpatchPath, "-tk");
						}

						// call mksuid for file
						if ("true".equalsIgnoreCase(entryData.getValue("setuid"))) {
							setSystemID(file);
						}

					}
				}
			} catch (Exception e) {
				if (zipEntry == null) {
					throw new InstallException(2, this,
							getBundle().messageString("ZipExtractor.ZipContentError", "<unknown>"),
							"Error extracting file entry <unknown> from zip", e);
				} else {
					throw new InstallException(2, this,
							getBundle().messageString("ZipExtractor.ZipContentError", zipEntry.getName()),
							"Error extracting file entry " + zipEntry.getName() + " from zip", e);
				}
			}
		}

	}

	private void handleRestoration(EntryData data, String filename) {
		if (doRestoreComparisons(data, filename) && EXECUTE == _mode && data.performRestoreForTask(this)) {
			doPermissions(data);
		}
	}

	/**
	 * This method determines whether we need to do the action specified.
	 * 
	 * @param data
	 *            the EntryData used for comparisons
	 * @param file
	 *            the File on local filesystem
	 * @param entry
	 *            the ZipEntry representing the file in the zip
	 * @return true if we need to perform the action as compared to the data provided, false if it can be skipped
	 * @throws InstallException
	 *             if there's a fatal problem
	 */
	@SuppressWarnings("deprecation")
	protected boolean runtimeActionRequired(EntryData data, File file, ZipEntry entry) {
		boolean pass = false;

		if (data.shouldDelete() || data.shouldMove()) {
			return true;
		} else {
			if (getController().alwaysOverwrite()) {
				log.info("File check skipped for " + data.getName());
				return true;
			}
			if (!file.isDirectory()) {
				if ("false".equalsIgnoreCase(data.getValue("isnew"))) {
					if (NONE.equalsIgnoreCase(data.getValue("compareby"))) {
						log.info("No comparisons requested for " + data.getName());
						pass = true;
					} else if (DATE.equalsIgnoreCase(data.getValue("compareby"))) {
						long local = file.lastModified();
						long remote = entry.getTime();
						pass = compareFiles(local, remote, data.getValue("equate"));
						String logEntry = "Date comparisons for " + data.getName() + ".  Installed file last modified:  "
								+ local + "(" + new Date(local).toString() + "), zip entry last modified:  " + remote
								+ "(" + new Date(remote).toString() + ")";
						if (pass) {
							logEntry += "  " + data.getName() + " will be installed";
						} else {
							logEntry += "  " + data.getName() + " will be skipped";
						}
						log.info(logEntry);
					} else if (VERSION.equalsIgnoreCase(data.getValue("compareby"))) {
						String logEntry = "Version comparisons for " + data.getName() + ".  ";
						/*
						 * Note that we aren't falling back to any other comparison methods if we aren't loading the
						 * diskinfo library here
						 */
						if (!JNIUtils.libraryLoaded(SASController.JNI_LIB_BASE, DiskInfoAPI.libNames)) {
							String missingLib = JNIUtils.getJniLib(DiskInfoAPI.libNames);
							throw new InstallException(2, this, getBundle()
									.messageString("InstallationTask.MissingJNILib", missingLib),
									"Unable to load library:  " + missingLib, null);
						}
						try {
							logEntry += "Installed file version:  " + DiskInfoAPI.getFileVersion(file);
						} catch (Exception e) {
							throw new InstallException(2, this, getBundle()
									.messageString("ZipExtractor.VersionFailure", file),
									"Error determining version for file " + file, e);
						}
						logEntry += ", zip entry version:  " + data.getValue("version");
						int comparisonResult = 0;
						try {
							comparisonResult = DiskInfoAPI.compareFileVersionToString(file, data
									.getValue("version"));
						} catch (Exception e) {
							throw new InstallException(1, this, getBundle()
									.messageString("ZipExtractor.FileComparisonError"),
									getEnBundle().messageString("ZipExtractor.FileComparisonError"), null);
						}
						if (comparisonResult == 0) {
							logEntry += "  File version unable to be used as method of comparison, "
									+ "so reverting to date/time check.\n\t\t";
							/*
							 * We only revert to a date/time check. We won't do a checksum compare if there are no
							 * version numbers
							 */

							long local = file.lastModified();
							long remote = entry.getTime();
							logEntry += "Date comparisons for " + data.getName()
									+ ".  Installed file last modified:  " + local + "(" + new Date(local).toString()
									+ "), zip entry last modified:  " + remote + "(" + new Date(remote).toString()
									+ ")";
							pass = compareFiles(local, remote, data.getValue("equate"));
							if (pass) {
								logEntry += "  " + data.getName() + " will be installed";
							} else {
								logEntry += "  " + data.getName() + " will be skipped";
							}
						} else if (comparisonResult == 1) {
							logEntry += "  " + data.getName() + " will be installed";
							pass = true;
						} else {
							logEntry += "  " + data.getName() + " will be skipped";
							pass = false;
						}
						log.info(logEntry);
					} else if (CHECKSUM.equalsIgnoreCase(data.getValue("compareby"))) {
						CheckedInputStream cis = null;
						try {
							cis = new CheckedInputStream(new FileInputStream(file), new CRC32());
							// Get the contents and just discard them
							byte[] tempBuf = new byte[128];
							while (cis.read(tempBuf) >= 0) {
							}
							cis.close();
						} catch (Exception e) {
							throw new InstallException(2, this, getBundle()
									.messageString("ZipExtractor.ChecksumMatchingError"),
									getEnBundle().messageString("ZipExtractor.ChecksumMatchingError"), null);
						}

						long local = cis.getChecksum().getValue();
						long remote = entry.getCrc();
						pass = compareFiles(local, remote, data.getValue("equate"));
						String logEntry = "Checksum comparisons for " + data.getName()
								+ ".  Installed file checksum:  " + local + ", zip entry last modified:  " + remote;
						if (pass) {
							logEntry += "  " + data.getName() + " will be installed";
						} else {
							logEntry += "  " + data.getName() + " will be skipped";
						}
						log.info(logEntry);
					}
				} else {
					// Install new files unconditionally
					pass = true;
					log.info(data.getName() + " will be installed unconditionally because it is a new file");
				}
			} else {
				// For directories, install unconditionally
				pass = true;
				log.info(data.getName() + " will be installed unconditionally because it is a directory");
			}

			return pass;
		}
	}

	private boolean doRestoreComparisons(EntryData data, String filename) {
		if ("false".equalsIgnoreCase(data.getValue("uninstall"))) {
			return false;
		}
		boolean pass = false;

		File installed = data.getDestination();
		if ("true".equalsIgnoreCase(data.getValue("isnew"))) {
			if (EXECUTE != _mode && EntryData.FILE.equals(data.getValue("type"))) {
				getFilesToRemove().put(filename, installed.length());
			}
			// New files should always be restored
			pass = true;
		} else {
			File file = new File(getController().getBackupDestination(getHome(), false), filename);

			if (NONE.equalsIgnoreCase(data.getValue("compareby"))) {
				// Restore without comparison
				pass = true;
			} else if (DATE.equalsIgnoreCase(data.getValue("compareby"))) {
				long local = file.lastModified();
				long remote = installed.lastModified();
				pass = compareFiles(local, remote, data.getValue("equate"));
			} else if (VERSION.equalsIgnoreCase(data.getValue("compareby"))) {
				boolean versionsCompared = false;

				// Versions are not compared on restore; fall back to the modification dates
				if (!versionsCompared) {
					long local = file.lastModified();
					long remote = installed.lastModified();
					pass = compareFiles(local, remote, data.getValue("equate"));
				}
			} else if (CHECKSUM.equalsIgnoreCase(data.getValue("compareby"))) {

				CheckedInputStream cis = null;

				long local, remote;

				try {
					cis = new CheckedInputStream(new FileInputStream(file), new CRC32());

					// Get the contents and just discard them
					byte[] tempBuf = new byte[128];
					while (cis.read(tempBuf) >= 0) {
					}

					local = cis.getChecksum().getValue();
					cis.close();

					cis = new CheckedInputStream(new FileInputStream(installed), new CRC32());

					// Get the contents and just discard them
					tempBuf = new byte[128];
					while (cis.read(tempBuf) >= 0) {
					}
					remote = cis.getChecksum().getValue();
					cis.close();
				} catch (Exception e) {
					throw new InstallException(2, this, getBundle().messageString(
							"ZipExtractor.FileChecksumError", file.getAbsolutePath()),
							"An error was encountered while validating checksum data for file "
									+ file.getAbsolutePath(), e);
				}

				pass = compareFiles(local, remote, data.getValue("equate"));
			} else if (DELETE.equalsIgnoreCase(data.getValue("compareby"))) {

				if (EXECUTE != _mode) {
					getFilesToAdd().put(filename, file.length());
				}
				return true;

			}
			if (pass && EXECUTE != _mode) {
				getFilesToChange().put(filename, file.length());
			}

		}

		return pass;
	}

	private void doBackup(EntryData data, File file, ZipEntry zipEntry) throws InstallException {
		if (EntryData.FILE.equals(data.getValue("type"))) {
			if (EXECUTE != _mode) {
				if (data.shouldExtract()) {
					InputStream is = null;
					try {
						String metadataMD5 = data.getValue("md5");
						is = _zip.getInputStream(zipEntry);
						String calculatedMD5 = Utils.getMd5sum(is);
						if (!metadataMD5.equals(calculatedMD5)) {
							throw new InstallException(2, this, getBundle()
									.messageString("ZipExtractor.BadChecksum", zipEntry.getName()),
									"The package has been corrupted:  Checksums do not match for zip entry "
											+ zipEntry.getName(), null);
						}
					} catch (Exception e) {
						throw new InstallException(2, this, getBundle().messageString(
								"ZipExtractor.ChecksumMatchingError"),
								"An error was encountered while verifying checksum " + "data in the package", e);
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							throw new InstallException(2, this, getBundle()
									.messageString("ZipExtractor.ChecksumMatchingError"),
									"An error was encountered while verifying checksum " + "data in the package", e);
						}
					}
				}

				if (data.shouldDelete()) {
					getFilesToRemove().put(data.getValue("name"), file.length());
				} else if (data.shouldExtract()) {
					if ("true".equalsIgnoreCase(data.getValue("isnew"))) {
						getFilesToAdd().put(zipEntry.getName(), zipEntry.getSize());
					} else {
						getFilesToChange().put(zipEntry.getName(), zipEntry.getSize());
					}
				}
				data.notifyBackupForTask(this);
			} else if (EXECUTE == _mode) {
				data.performBackupForTask(this);
			}

		}
	}

	private void doPermissions(EntryData data) {
		if (EXECUTE == _mode && 1 != Utilities.getOS() && !data.shouldDelete()) {
			String permissionString = data.getValue("permissions");
			if (permissionString != null && !permissionString.equals("null")) {
				if (!JNIUtils.libraryLoaded(SASController.JNI_LIB_BASE, DiskInfoAPI.libNames)) {
					String missingLib = JNIUtils.getJniLib(DiskInfoAPI.libNames);
					throw new InstallException(2, this, getBundle().messageString(
							"InstallationTask.MissingJNILib", missingLib), "Unable to load library:  " + missingLib,
							null);
				}
				try {
					int success = DiskInfoAPI.SetOctalFileMode(data.getDestination().getAbsolutePath(), Integer
							.parseInt(permissionString));
					if (success != 0) {
						throw new InstallException(1, this, getBundle()
								.messageString("ZipExtractor.FilePermissionChangeFailure", permissionString,
										data.getDestination()),
								"Error setting permissions to " + permissionString + " for file "
										+ data.getDestination(), null);
					}
				} catch (Exception e) {
					throw new InstallException(1, this, getBundle().messageString(
							"ZipExtractor.FilePermissionChangeFailure", permissionString, data.getDestination()),
							"Error setting permissions to " + permissionString + " for file " + data.getDestination(),
							e);
				}
			}

			if (!"na".equalsIgnoreCase(data.getValue("owner"))
					&& !DEFAULT.equalsIgnoreCase(data.getValue("owner"))) {
				try {
					String command = "chown " + data.getValue("owner") + " " + data.getDestination();
					TaskHelper.executeProcess(command, "changeOwner.sh", "");

				} catch (IOException e) {
					log.error("Unable to change the owner of " + data.getDestination(), e);
				} catch (InterruptedException e) {
					log.error("Unable to change the owner of " + data.getDestination(), e);
				}
			}
			if (!"na".equalsIgnoreCase(data.getValue("group"))
					&& !DEFAULT.equalsIgnoreCase(data.getValue("group"))) {
				try {
					String command = "chgrp " + data.getValue("group") + " " + data.getDestination();
					TaskHelper.executeProcess(command, "changGroup.sh", "");

				} catch (IOException e) {
					log.error("Unable to change the group of " + data.getDestination(), e);
				} catch (InterruptedException e) {
					log.error("Unable to change the group of " + data.getDestination(), e);
				}
			}
		}
	}

	private void generateRestore(EntryData data, File file) {
		if (EXECUTE == _mode) {
			EntryData localFileData = null;
			if ("true".equalsIgnoreCase(data.getValue("backup"))) {
				localFileData = new EntryData();
				localFileData.addParameter("name", data.getValue("name"));
				localFileData.addParameter("type", data.getValue("type"));
				localFileData.addParameter("altDests", data.getValue("altDests"));
				localFileData.addParameter("patch", data.getValue("patch"));
				localFileData.addParameter("patchval", data.getValue("patchval"));
				localFileData.addParameter("tkpatch", data.getValue("tkpatch"));
				localFileData.addParameter("compareby", NONE);
				localFileData.addParameter("equate", "na");
				localFileData.addParameter("backup", data.getValue("backup"));
				localFileData.setDestination(data.getDestination());

				localFileData.addParameter("isnew", data.getValue("isnew"));
				if ("false".equalsIgnoreCase(data.getValue("isnew"))
						&& 1 != Utilities.getOS() && 6 != Utilities.getOS()
						&& 8 != Utilities.getOS()) {
					if (!JNIUtils.libraryLoaded(SASController.JNI_LIB_BASE, DiskInfoAPI.libNames)) {
						String missingLib = JNIUtils.getJniLib(DiskInfoAPI.libNames);
						throw new InstallException(2, this, getBundle().messageString(
								"InstallationTask.MissingJNILib", missingLib), "Unable to load library:  "
								+ missingLib, null);
					}
					int filemode = DiskInfoAPI.GetOctalFileMode(data.getDestination().getAbsolutePath());
					localFileData.addParameter("permissions", String.valueOf(filemode));
					localFileData.addParameter("owner", DEFAULT);
					localFileData.addParameter("group", DEFAULT);

				}
				localFileData.addParameter("reboot", "false");

				if (getPackage_target().equalsIgnoreCase(getController().getProperty("VJR"))) {
					log.info(data.getName() + " will not be flagged for removal from "
							+ getController().getProperty("VJR") + " during a rollback or uninstall");
					localFileData.addParameter("uninstall", "false");
				} else {
					localFileData.addParameter("uninstall", "true");
				}

				if (null == _uninstallMap) {
					_uninstallMap = new HashMap<String, EntryData>();
				}
				_uninstallMap.put(data.getValue("name"), localFileData);
			}
		}
	}

	private boolean extractEntry(File file, ZipEntry entry, EntryData data) throws IOException {

		if (EXECUTE == _mode) {
			if (EntryData.FILE.equals(data.getValue("type"))) {
				String action = "Changed";
				if ("true".equalsIgnoreCase(data.getValue("isnew"))) {
					action = "Added";
				}
				try {
					InputStream is = _zip.getInputStream(entry);

					File parent;
					if ((parent = file.getParentFile()) != null && !parent.isDirectory()) {
						if (!parent.mkdirs()) {
							throw new InstallException(1, this, getBundle()
									.messageString("ZipExtractor.DirectoryCreationError", parent.getAbsolutePath()),
									"Error creating directory:  " + parent.getAbsolutePath(), null);
						}
					}

					_lastEntry = entry.getName();

					// If the owner cannot read and write the file, change its mode temporarily for the extraction
					int origMode = DiskInfoAPI.GetFileMode(file.getAbsolutePath());
					log.info("file " + file.getAbsolutePath() + " has fmode of " + origMode);
					boolean changedMode = false;

					// Look at the last 3 octal digits only and check whether the owner lacks read and write perms
					if (origMode != -1 && ((DiskInfoAPI.GetOctalFileMode(file.getAbsolutePath()) % 1000) < 600)) {
						log.info("Changing mode of " + file.getAbsolutePath() + " so that we can extract it.");
						DiskInfoAPI.SetFileMode(file.getAbsolutePath(), 755);
						changedMode = true;
					}

					FileOutputStream os = new FileOutputStream(file);
					try {
						streamDataWithNotifications(is, os, false);
					} finally {
						os.close();
						is.close();
					}
					if (changedMode) {
						log.info("Changing mode of " + file.getAbsolutePath() + " back to " + origMode);
						DiskInfoAPI.SetFileMode(file.getAbsolutePath(), origMode);
					}

					doPermissions(data);

					file.setLastModified(entry.getTime());
					log.info("extracted " + file.getAbsolutePath());
					notifyProgressComplete(action, data, 0);
				} catch (IOException e) {
					notifyProgressFailure(action, data);
					log.error("Error extracting " + entry.getName() + e);
					throw e;
				}
			} else if (EntryData.DIRECTORY.equals(data.getValue("type"))) {
				if (!file.isDirectory()) {
					File dir = fixDirectory(file);
					if (!dir.mkdirs()) {
						throw new InstallException(1, this, getBundle().messageString(
								"ZipExtractor.DirectoryCreationError", dir.getAbsolutePath()),
								"Error creating directory:  " + dir.getAbsolutePath(), null);
					}
					log.info("created directory: " + dir.getAbsolutePath());
				}
				doPermissions(data);
			}

		}
		return true;
	}

	private File fixDirectory(File directory) {
		String dir = directory.getAbsolutePath();
		if (dir.endsWith(".")) {
			try {
				File fixedDir = directory.getCanonicalFile();
				log.info("Trailing '.' removed from directory entry: " + fixedDir.getAbsolutePath());
				return fixedDir;
			} catch (IOException e) {
				log.info("Could not get canonical path for : " + directory.getAbsolutePath(), e);
				throw new InstallException(1, this, getBundle().messageString(
						"ZipExtractor.DirectoryCreationError", dir), "Error creating directory:  " + dir, null);
			}
		}
		return directory;
	}

	/**
	 * Retry continues the install from where we last failed.
	 */
	@Override
	public void retry() {
		continueProcessing(_installMap);
		continueProcessing(_deleteMap);
		continueProcessing(_moveMap);
	}

	protected void continueProcessing(Map<String, EntryData> map) {
		// without a last entry the failure came before this map, so all of it is processed
		boolean continueProcessing = null == _lastEntry;
		for (String key : map.keySet()) {
			EntryData entryData = map.get(key);
			if (!continueProcessing && key.equalsIgnoreCase(_lastEntry)) {
				continueProcessing = true;
			}
			if (continueProcessing && null != entryData) {
				if (!isUndo()) {
					try {
						ZipEntry entry = _zip.getEntry(key);
						handleExtraction(entryData, entry);
					} catch (Exception e) {
						throw new InstallException(2, this, getBundle().messageString(
								"ZipExtractor.ZipFileError", _zip.getName()),
								"Error extracting content from zip file " + _zip.getName(), e);
					}
				} else {
					handleRestoration(entryData, key);
				}
			}
		}
		if (continueProcessing) {
			// the maps after this one were not reached before the failure
			_lastEntry = null;
		}
	}

	@Override
	public void rollback() {
		// Restore the files first, then the directories in reverse order
		if (null != _uninstallMap) {
			try {
				HashMap<String, EntryData> uninstallDirectories = new HashMap<String, EntryData>();
				for (String key : _uninstallMap.keySet()) {
					EntryData entryData = _uninstallMap.get(key);
					if (entryData.getValue("type").equals(EntryData.DIRECTORY)) {
						uninstallDirectories.put(entryData.getValue("name"), entryData);
					} else if (null != entryData) {
						handleRestoration(entryData, key);
					}
				}

				// Reverse order the directory map
				TreeMap<String, EntryData> sortedMap = new TreeMap<String, EntryData>(Collections.reverseOrder());
				sortedMap.putAll(uninstallDirectories);
				Iterator<String> iterator = sortedMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					EntryData entryData = sortedMap.get(key);
					handleRestoration(entryData, key);
				}

			} catch (Exception e) {
				throw new InstallException(1, this, getBundle().messageString(
						"Shared.GenericRollbackFailure"), "Error restoring files", e);
			}
		}
	}

	private void generateUninstall() {
		if (!isUndo()) {
			File uninstallData = null;
			try {
				StringBuffer directoryList = new StringBuffer();

				String filename = getBase(getFilename());
				int lastDirBoundary = filename.lastIndexOf(File.separator);
				if (lastDirBoundary > 0) {
					filename = filename.substring(lastDirBoundary, filename.length());
				}
				uninstallData = new File(getController().metadataBackupDirectory(), filename + ".xml");

				// Existing uninstall metadata is not overwritten when maintenance version checking is skipped
				if (getController().isMaintenanceVersionCheckingSkipped() && uninstallData.exists()) {
					log.info("Maintenance version checking skipped (forced re-install) and file metadata, "
							+ uninstallData.getAbsolutePath()
							+ " already exists, file metadata will not be overwritten");
				} else {
					FileWriter writer = new FileWriter(uninstallData);
					writer.write("<zip name=\"" + escapeXml(getPrefix(filename))
							+ "\" description=\"Uninstall metadata for " + escapeXml(getBase(filename)) + "\">\n");
					writer.write("    <contents>\n");
					for (String key : _uninstallMap.keySet()) {
						EntryData data = _uninstallMap.get(key);
						if (EntryData.FILE.equals(data.getValue("type"))) {
							writer.write("        <entry ");
							for (String attr : _properties) {
								writer.write(attr + "=\"" + escapeXml(String.valueOf(data.getValue(attr))) + "\" ");
							}
							writer.write("/>\n");

						} else {
							directoryList.append("        <entry ");
							for (String attr : _properties) {
								directoryList.append(attr + "=\"" + escapeXml(String.valueOf(data.getValue(attr)))
										+ "\" ");
							}
							directoryList.append("/>\n");

						}
					}
					// Directory entries are written after all file entries
					writer.write(directoryList.toString());
					writer.write("    </contents>\n");
					writer.write("</zip>\n");

					writer.close();
					log.info("Created uninstall zip metadata at " + uninstallData.getAbsolutePath());
				}

			} catch (Exception e) {
				throw new InstallException(1, this, getBundle().messageString(
						"ZipExtractor.UninstallGenerationError", uninstallData.getAbsolutePath()),
						"Unable to write out uninstall instructions at " + uninstallData.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Escapes a value for use inside a double-quoted XML attribute.
	 */
	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String getPrefix(String name) {
		String base = "";

		if (null != name) {
			int index = name.lastIndexOf('.');

			if (index >= 0) {
				base = name.substring(0, index);
			}
		}

		return base;
	}

	private String getBase(String name) {
		String base = "";

		if (null != name) {
			int index = name.lastIndexOf('.');

			if (index >= 0) {
				base = name.substring(0, index);
			}
		}

		return base;
	}

	private boolean compareFiles(long local, long remote, String equate) {
		if (GREATER_THAN.equalsIgnoreCase(equate)) {
			if (remote > local) {
				return true;
			}
		} else if (GREATER_THAN_EQUALS.equalsIgnoreCase(equate)) {
			if (remote >= local) {
				return true;
			}
		} else if (LESS_THAN.equalsIgnoreCase(equate)) {
			if (remote < local) {
				return true;
			}
		} else if (LESS_THAN_EQUALS.equalsIgnoreCase(equate)) {
			if (remote <= local) {
				return true;
			}
		} else if (EQUALS.equalsIgnoreCase(equate)) {
			if (remote == local) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives the file name of the zip file to process
	 * 
	 * @return a String representing the name of the file
	 */
	public String getFilename() {
		return _sourceFile;
	}

	/**
	 * Sets the name of the zip file to process
	 * 
	 * @param name
	 *            a String representing the name of the file
	 */
	public void setFilename(String name) {
		_filename = name;
		if (isUndo()) {
			updateFilenameForUndo(name);
		} else {
			_sourceFile = new File(getController().getPackageDir(), name).getAbsolutePath();
		}
	}

	/**
	 * Set the filename to the undo collection directory so as to use the uninstall instructions
	 */
	public void updateFilenameForUndo(String name) {
		_sourceFile = new File(getController().metadataBackupDirectory(), name).getAbsolutePath();
	}

	@Override
	public void setUndo(boolean undo) {
		super.setUndo(undo);
		if (undo && _filename != null) {
			updateFilenameForUndo(_filename);
		}
	}

	public String getHome() {
		return _home;
	}

	public void setHome(String home) {
		_home = home;
	}

	/**
	 * Retrieves the event which should trigger this task to do its work. For ZipExtractor, this method is not used.
	 * Always returns the empty string.
	 * 
	 * @return an empty string
	 */
	@Deprecated
	public String getEvent() {
		return "";
	}

	/**
	 * Sets the event which should trigger this task to execute its work. For ZipExtractor, this method is not used.
	 * 
	 * @param event
	 *            the string which should trigger this task's work. This parameter is ignored
	 */
	@Deprecated
	public void setEvent(String event) {
	}

	
	/**
	 * Gets the action that the zip extractor should perform upon installation failure
	 * 
	 * @return a String representing the action, either "RETRY" or "ROLLBACK"
	 */
	public String getAction() {
		if (_action == RETRY) {
			return "RETRY";
		} else if (_action == ROLLBACK) {
			return "ROLLBACK";
		} else {
			return "RETRY";
		}
	}

	/**
	 * Sets the action that the zip extractor should perform upon installation failure
	 * 
	 * @param action a String representing the action, either "RETRY" or "ROLLBACK"
	 */
	public void setAction(String action) {
		if ("RETRY".equalsIgnoreCase(action)) {
			_action = RETRY;
		} else if ("ROLLBACK".equalsIgnoreCase(action)) {
			_action = ROLLBACK;
		}
	}

	/**
	 * Returns the directory location where downloaded zip files are stored in the maintenance tool
	 * 
	 * @return a String representing the location of download
	 */
	public String getDownloadLocation() {
		return getHome() + "/downloads\\";
	}

	/**
	 * Returns the source base version of the zip package
	 * 
	 * @return the source base version as a String
	 */
	public String getPackage_source() {
		return _package_source;
	}

	/**
	 * Sets the source base version for the zip package
	 * 
	 * @param package_source
	 *            the source base version as a String
	 */
	public void setPackage_source(String package_source) {
		this._package_source = package_source;
	}

	/**
	 * Returns the target (maintenance) version of the zip package
	 * 
	 * @return the target version as a String
	 */
	public String getPackage_target() {
		return _package_target;
	}

	/**
	 * Sets the target (maintenance) version for the zip package
	 * 
	 * @param package_target
	 *            the target version as a String
	 */
	public void setPackage_target(String package_target) {
		this._package_target = package_target;
	}

	/**
	 * Returns the package version of the zip package (as provided by the maintenance package metadata/name)
	 * 
	 * @return the version as a String
	 */
	public String getPackage_version() {
		return _package_version;
	}

	/**
	 * Sets the package version for the zip package
	 * 
	 * @param package_version
	 *            the version as a String
	 */
	public void setPackage_version(String package_version) {
		this._package_version = package_version;
	}

	/**
	 * Returns null; this task provides no description for the log.
	 */
	@Override
	public String descriptionForLog() {
		return null;
	}

	/**
	 * Returns the patch name value currently applied to a given file, as reported by the patchname utility.
	 * 
	 * @param file
	 *            File object to query
	 * @param param
	 *            the parameter to pass to the patchname utility
	 * @throws InstallException
	 *             if there's a problem
	 */
	public String getPatchDirectory(File file, String param) {

		String result = null;

		String command = null;

		if (TaskHelper.isUnix()) {
			try {

				String filePath = file.getCanonicalPath();

				String productHome = getController().getProperty("ProductHome");

				command = productHome + File.separator + "utilities" + File.separator + "bin" + File.separator
						+ "patchname " + param + " " + filePath;

				log.info("getPatchDirectory() - running " + command);

				Process p = Runtime.getRuntime().exec(command);

				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

				BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));

				String line;
				while ((line = input.readLine()) != null) {
					log.info("getPatchDirectory() - input line:" + line);
					result = (result == null ? "" : result) + line + "\n";
				}

				if (result == null) {
					while ((line = error.readLine()) != null) {
						log.info("getPatchDirectory() - error line:" + line);
						result = (result == null ? "" : result) + line + "\n";
					}
				}
				input.close();
				error.close();

				p.waitFor();

				if (result != null) {
					log.info("getPatchDirectory() - result found was '" + result + "'");
					result = result.substring(result.indexOf("=") + 1, result.length());
				}

			} catch (Exception e) {
				throw new InstallException(1, this, getBundle().messageString(
						"ZipExtractor.setSystemID", command), "Unable to set path directory: "
						+ file.getAbsolutePath(), null);
			}
		}

		log.info("returning " + result);
		return result;

	}

	/**
	 * Sets the patch name value of a given file with the patchname utility, keeping the file's timestamp and
	 * permissions.
	 * 
	 * @param file
	 *            File object to perform the set operation on
	 * @param patchPath
	 *            the string representing the patch directory character
	 * @param param
	 *            the parameter to pass to the patchname utility
	 * @throws InstallException
	 *             if there's a problem
	 */
	public void setPatchDirectory(File file, String patchPath, String param) {

		String command = "";
		String filePath = "";

		if (!JNIUtils.libraryLoaded(SASController.JNI_LIB_BASE, DiskInfoAPI.libNames)) {
			String missingLib = JNIUtils.getJniLib(DiskInfoAPI.libNames);
			File fullLibPath = new File(SASController.JNI_LIB_BASE, missingLib);
			throw new InstallException(2, this, getBundle().messageString(
					"InstallationTask.MissingJNILib", missingLib), "Unable to load library:  "
					+ fullLibPath.getAbsolutePath(), null);
		}

		if (TaskHelper.isUnix()) {
			try {

				// Get the file's canonical path
				filePath = file.getCanonicalPath();

				// Get the file's last modified timestamp
				long timestamp = file.lastModified();

				// Get the file's current octal code
				int existingMode = DiskInfoAPI.GetOctalFileMode(filePath);

				// Temporarily set the current file's permissions to allow write
				// - we need to do this AFTER getting the current permissions
				DiskInfoAPI.SetOctalFileMode(filePath, 755);

				String productHome = getController().getProperty("ProductHome");

				command = productHome + File.separator + "utilities" + File.separator + "bin" + File.separator
						+ "patchname " + param + " " + filePath + " " + patchPath;

				log.info("setPatchDirectory() - running " + command);

				TaskHelper.executeCommand(command);

				// Set the file's last modified timestamp
				file.setLastModified(timestamp);

				// Reset the file's permissions to what they were originally
				DiskInfoAPI.SetOctalFileMode(filePath, existingMode);

			} catch (Exception e) {
				throw new InstallException(1, this, getBundle().messageString(
						"ZipExtractor.setSystemID", command), "UnableToSetPathDirectory" + filePath, null);
			}
		}
	}

	/**
	 * Runs the mksuid utility on a given file.
	 * 
	 * @param file
	 *            File object to perform the set operation on
	 * @throws InstallException
	 *             if there's a problem
	 */
	public void setSystemID(File file) {

		String command = "";
		String filePath = "";

		if (TaskHelper.isUnix()) {
			try {

				// Get the file's canonical path
				filePath = file.getCanonicalPath();

				String root = getController().getProperty("$SASROOT");

				command = root + File.separator + "utilities" + File.separator + "bin" + File.separator + "mksuid" + " "
						+ filePath;

				log.info("running " + command);

				TaskHelper.executeCommand(command);

			} catch (Exception e) {
				throw new InstallException(1, this, getBundle().messageString(
						"ZipExtractor.setSystemID", command), "UnableToSetSystemUID " + filePath, null);
			}
		}
	}

}
