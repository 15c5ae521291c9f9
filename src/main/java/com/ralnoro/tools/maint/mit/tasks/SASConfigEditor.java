/*
 * Edits sasv9.cfg configuration files under the product home as one installation task. preExecute
 * resolves the install directory and language list, maps path options to language subdirectories,
 * locates the English template nls/en/sasv9.cfg, sets the static platform and quote character from
 * the OS code, and checks the update action. execute then either copies the English template into
 * nls/<langCode> and rewrites it for that language, or collects the existing config files, records
 * their sasext and sasroot references in _sasExtPaths, and applies one edit action to each file
 * before writing it back. backupConfigFile records each original path with its numbered backup in
 * _backupConfigFile, and rollback reads that map to restore the originals. preExecute has to run
 * before execute, because execute depends on the platform, quote, NLS directory and language list
 * that it sets.
 */
package com.ralnoro.tools.maint.mit.tasks;

import com.ralnoro.tools.deployjni.Utilities;
import com.ralnoro.tools.maint.mit.InstallException;
import com.ralnoro.tools.maint.mit.MITController;
import com.ralnoro.tools.maint.mit.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;

public class SASConfigEditor extends InstallationTask {
	protected Logger log = Logger.getLogger(this.getClass().getName());
	/**
	 * Static, so one value is shared by every instance and stays set between runs. It is compared
	 * by reference with UNX and WIN; those are autoboxed from 0 and 1, which Java caches, so the
	 * same objects are assigned here.
	 */
	public static Integer platform;
	/**
	 * Character wrapped around path values added to array options: a double quote when platform is
	 * WIN and a single quote on the UNX branch.
	 */
	public static char quote;
	/**
	 * Compared case-insensitively against fixed action names in preExecute, execute and rollback.
	 */
	protected String _updateAction;
	protected String _langCode = "";
	protected String _langName = "";
	/**
	 * Filled by setLangDBCS through new Boolean(String), which yields true only for "true" in any
	 * case.
	 */
	protected Boolean _langDBCS = false;
	protected String _dbcstype = "";
	/**
	 * Parsed the same way as _langDBCS. On the UNX branch, a true value stops preExecute from
	 * forcing the language code to "deflt".
	 */
	protected Boolean _nlsUpdate = false;
	protected String _optionName = "";
	protected String _optionValue = "";
	protected String _newValue = "";
	protected String _optionPrefix = "";
	protected String _stringToChange;
	protected String _newString;
	protected String _configFile;
	/**
	 * Maps a config file's absolute path to its numbered backup. Backing up the same file twice
	 * replaces the earlier backup path, so rollback restores only the latest one.
	 */
	protected HashMap<String, String> _backupConfigFile = new HashMap<String, String>();
	protected String _newArrayValue;
	protected boolean _quoteValues = true;
	protected String _engConfigFile;
	protected String _nlsDir;
	protected String _langDirPath;
	/**
	 * Option name to subdirectory name under a language directory, filled in preExecute and walked
	 * by buildConfigForLang on WIN. SAMPSIO and SAMPSRC both map to "sample".
	 */
	protected HashMap<String, String> _pathOptionDirs = new HashMap<String, String>();
	/**
	 * Language code to absolute config path, filled in execute. Under "deflt" it holds the single
	 * root file.
	 */
	protected HashMap<String, String> _installedCfgFiles = new HashMap<String, String>();
	/**
	 * Holds raw sasextN and sasroot values, plus the *SASROOT*, *SASEXT* and *SASNLS* tokens
	 * mapped to "!option" references. Entries build up across the files in execute's loop, and a
	 * later file overwrites keys set by an earlier one.
	 */
	protected HashMap<String, String> _sasExtPaths = new HashMap<String, String>();
	public static final String CONFIG_FILE_NAME = "sasv9.cfg";
	public static final String NLS_DIR = "nls";
	public static final Integer UNX = 0;
	public static final Integer WIN = 1;
	public static final String DIR_SASAUTOS = "sasmacro";
	public static final String DIR_SASHELP = "sashelp";
	public static final String DIR_MSG = "sasmsg";
	public static final String DIR_SAMPSIO = "sample";
	public static final String DIR_SAMPSRC = "sample";
	public static final String DIR_INSTALL = "test";
	public static final String DIR_PATH = "sasexe";
	public static final String DIR_MAPS = "maps";
	protected static final String LIST_ITEM_FIRST = "!SASCFG";
	protected static final String LIST_ITEM_SECOND = "nls_";
	protected static final String LIST_ITEM_THIRD = "dbcs";
	protected static final String LIST_ITEM_FOURTH = "base";
	/**
	 * Placeholder tokens that action values may contain; replacePathRefs swaps them,
	 * case-insensitively, for the references collected in _sasExtPaths.
	 */
	protected static final String REF_SASROOT = "*SASROOT*";
	protected static final String REF_SASNLS = "*SASNLS*";
	protected static final String REF_SASEXT = "*SASEXT*";
	protected String[] _langList;
	String _installDir = null;

	@Override
	public String descriptionForLog() {
		return "SASConfigEditor";
	}

	/**
	 * Must complete before execute. The English template must exist for every action, not only
	 * AddNewLanguage.
	 */
	@Override
	public void preExecute() throws Exception {
		File englishConfig = null;
		File newCfgFile = null;
		File nlsDir = null;

		setInstallDir();
		// The language list comes from the controller and is used later by execute to find
		// nls/<lang>/sasv9.cfg files.
		setLangList(MITController.defaultController().getSASController().getInstallLanguages(true));
		// These keys are the option names buildConfigForLang extends, and the values are the
		// directories it checks for under the new language directory.
		getPathOptionDirs().put("SASAUTOS", DIR_SASAUTOS);
		getPathOptionDirs().put("SASHELP", DIR_SASHELP);
		getPathOptionDirs().put("MSG", DIR_MSG);
		getPathOptionDirs().put("SAMPSIO", DIR_SAMPSIO);
		getPathOptionDirs().put("SAMPSRC", DIR_SAMPSRC);
		getPathOptionDirs().put("INSTALL", DIR_INSTALL);
		getPathOptionDirs().put("PATH", DIR_PATH);
		// Builds <ProductHome>/nls/en/sasv9.cfg. The canonical nls path is stored for later, so
		// execute and rollback resolve language directories against it.
		englishConfig = new File(getController().getProperty("ProductHome"));
		englishConfig = new File(englishConfig, NLS_DIR);
		setNlsDir(englishConfig.getCanonicalPath());
		nlsDir = englishConfig;
		englishConfig = new File(englishConfig, "en");
		englishConfig = new File(englishConfig, CONFIG_FILE_NAME);

		// A missing template is a fatal error with code 1, stopping the task before any file is
		// touched.
		if (!englishConfig.exists()) {
			throw new InstallException(1, this, getBundle().messageString("SASConfigEditor.MissingConfigFile", englishConfig.getPath()), "The configuration file " + englishConfig.getPath()
					+ " was not found", null);
		} else {
			setEngConfigFile(englishConfig.getAbsolutePath());
		}
		// Determine operating system
		if (Utilities.getOS() == 1) {
			platform = WIN;
			quote = '"';
		} else if (Utilities.getOS() == 1 || Utilities.getOS() == 6 || Utilities.getOS() == 8) {
			// platform is left unset on these systems
		} else {
			platform = UNX;
			quote = '\'';
			// On UNX, unless this is an NLS update or a new language, the code is forced to
			// "deflt", so execute edits only <ProductHome>/sasv9.cfg instead of the per-language
			// files.
			if (!isNlsUpdate() && !(getUpdateAction().equalsIgnoreCase("AddNewLanguage"))) {
				setLangCode("deflt");
			}
		}

		// A new language goes to nls/<langCode>/sasv9.cfg. Missing name or code parameters and an
		// already existing file are only logged; they do not stop the task.
		if (getUpdateAction().equalsIgnoreCase("AddNewLanguage")) {
			if (!checkParameter(getLangName()) || !checkParameter(getLangCode())) {
				log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
			}
			newCfgFile = new File(nlsDir.getAbsolutePath());
			newCfgFile = new File(newCfgFile, getLangCode());
			setLangDirPath(newCfgFile.getAbsolutePath());
			newCfgFile = new File(newCfgFile, CONFIG_FILE_NAME);
			if (newCfgFile.exists()) {
				log.info("The configuration file " + newCfgFile.getAbsolutePath() + " already exists.");
			}
			setConfigFile(newCfgFile.getAbsolutePath());
			notifySetup(getBundle().messageString("SASConfigEditor.NewLang", getLangName()));
			notifySetup(getBundle().messageString("SASConfigEditor.NewFile", newCfgFile.getAbsolutePath()));
			log.debug("in SASConfigEditor preExecute - AddNewLanguage");
		} else {
			notifySetup(getBundle().messageString("SASConfigEditor.UpdateFiles"));
			log.debug("in SASConfigEditor preExecute - UpdateConfigOption");
			// Each known action checks its own required parameters, and a missing value is only
			// logged. An unknown action is the one case that throws here, with code 2, so execute
			// only ever sees recognized actions.
			if (getUpdateAction().equalsIgnoreCase("BackupCfgFiles")) {
				log.info("Backing up SAS Configuration files");
			} else if (getUpdateAction().equalsIgnoreCase("ReplaceText")) {
				if (!checkParameter(getStringToChange()) || !checkParameter(getNewString())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Replacing text in config files");
			} else if (getUpdateAction().equalsIgnoreCase("ReplaceOption")) {
				if (!checkParameter(getOptionName()) || !checkParameter(getNewValue())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Replacing an option in config files");
			} else if (getUpdateAction().equalsIgnoreCase("ReplaceArrayValue")) {
				if (!checkParameter(getOptionName()) || !checkParameter(getOptionValue()) || !checkParameter(getNewValue())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Replacing a value in an option in config files");
			} else if (getUpdateAction().equalsIgnoreCase("AddOption")) {
				if (!checkParameter(getOptionName()) || !checkParameter(getOptionPrefix())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Adding an option in config files");
			} else if (getUpdateAction().equalsIgnoreCase("AddArrayValue")) {
				if (!checkParameter(getOptionName()) || !checkParameter(getNewValue())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Adding a value to an option in config files");
			} else if (getUpdateAction().equalsIgnoreCase("RemoveOption")) {
				if (!checkParameter(getOptionName())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Removing an option from config files");
			} else if (getUpdateAction().equalsIgnoreCase("RemoveArrayValue")) {
				if (!checkParameter(getOptionName()) || !checkParameter(getOptionValue())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Removing a value from an option in config files");
			} else if (getUpdateAction().equalsIgnoreCase("AddArrayOption")) {
				if (!checkParameter(getOptionName()) || !checkParameter(getOptionPrefix()) || !checkParameter(getNewValue())) {
					log.info("Install.xml is missing a required parameter for " + getUpdateAction() + ".");
				}
				log.info("Adding a new array option");
			} else {
				throw new InstallException(2, this, getBundle().messageString("SASConfigEditor.UnrecognizedUpdateAction", getUpdateAction()), "Unrecognized update action argument: "
						+ getUpdateAction(), null);
			}
		}
	}

	@Override
	public void postExecute() throws Exception {
		log.debug("in SASConfigEditor postExecute");
	}

	@Override
	public void retry() throws InstallException {
		log.debug("in SASConfigEditor retry");
	}

	/**
	 * Either builds a new language file or applies the chosen edit to each installed config file.
	 * Any exception is rethrown as InstallException code 1 naming the file being handled.
	 */
	@Override
	public void execute() {
		File srcFile = null;
		File tgtDir = null;
		File destFile = null;
		SASConfigFile newSASCfgFile = null;
		String listTag = "";
		log.debug("in SASConfigEditor execute");

		if (getUpdateAction().equalsIgnoreCase("AddNewLanguage")) {
			log.debug("in SASConfigEditor execute - AddNewLanguage");
			// The target directory is created if needed. An existing config there is backed up
			// first so rollback can restore it, and it is then overwritten by a copy of the
			// English template before buildConfigForLang rewrites it.
			srcFile = new File(getEngConfigFile());
			destFile = new File(getNlsDir());
			destFile = new File(destFile, getLangCode());
			tgtDir = new File(destFile.getAbsolutePath());
			tgtDir.mkdirs();
			setLangDirPath(tgtDir.getAbsolutePath());
			destFile = new File(destFile, CONFIG_FILE_NAME);
			if (destFile.exists()) {
				backupConfigFile(destFile.getAbsolutePath());
			}
			try {
				copyFile(srcFile, destFile);
				newSASCfgFile = new SASConfigFile(destFile);
				log.debug("Calling buildConfigForLang");
				log.debug("_langCode = " + getLangCode() + " \n _langName = " + getLangName() + " \n  newSASCfgFile = " + newSASCfgFile);
				buildConfigForLang(getLangCode(), getLangName(), newSASCfgFile);
				newSASCfgFile.writeConfigFile();
			} catch (Exception e) {
				throw new InstallException(1, this, getBundle().messageString("SASController.FileCreationFailure", destFile),
						getEnBundle().messageString("SASController.FileCreationFailure", destFile), e);
			}
		} else { // Loop through written config files, add or remove options.

			// With "deflt" on UNX only the root config is edited. Otherwise each install language
			// whose nls/<lang>/sasv9.cfg exists is collected, and missing ones are skipped without
			// a message.
			if (platform == UNX && getLangCode().equalsIgnoreCase("deflt")) {
				File defaultConfig = new File(getController().getProperty("ProductHome"));
				defaultConfig = new File(defaultConfig, CONFIG_FILE_NAME);
				getInstalledCfgFiles().put("deflt", defaultConfig.getAbsolutePath());
			} else {
				for (String lang : getLangList()) {
					File cfgfile = new File(getNlsDir());
					cfgfile = new File(cfgfile, lang);
					cfgfile = new File(cfgfile, CONFIG_FILE_NAME);
					if (cfgfile.exists()) {
						getInstalledCfgFiles().put(lang, cfgfile.getAbsolutePath());
					}
				}
				if (getLangCode() != "All" && getLangCode() != "") {
					setLangCode("");
				}
			}
			// Each file is parsed, scanned for path references, edited and written in turn. A
			// failure stops the loop at that file, and files written before it stay changed.
			for (String key : getInstalledCfgFiles().keySet()) {
				setConfigFile(getInstalledCfgFiles().get(key));
				destFile = new File(getConfigFile());
				try {
					newSASCfgFile = new SASConfigFile(destFile);
					// Find SASEXT & SASROOT paths and add to sasExtPaths
					boolean gotNLS = false;
					boolean gotEXT = false;
					Integer num = 0;
					while (num >= 0) {
						String extFile = "sasext";
						extFile = extFile.concat(num.toString());
						if (newSASCfgFile.optionExists(extFile)) {
							String extPath = newSASCfgFile.getScalarOptionValue(extFile);
							getSasExtPaths().put(extFile, extPath);
							// The test needs a closing double quote, so a single-quoted nls value
							// is classed as *SASEXT*.
							if (extPath.toLowerCase().endsWith("nls\"")) {
								if (!gotNLS) {
									getSasExtPaths().put(REF_SASNLS, "!" + extFile);
								}
								gotNLS = true;
							} else {
								if (!gotEXT) {
									getSasExtPaths().put(REF_SASEXT, "!" + extFile);
								}
								gotEXT = true;
							}
							num++;
						} else {
							num = -99;
						}
					}
					// Registers sasroot so *SASROOT* in action values resolves to "!sasroot".
					if (newSASCfgFile.optionExists("sasroot")) {
						getSasExtPaths().put("sasroot", newSASCfgFile.getScalarOptionValue("sasroot"));
						getSasExtPaths().put(REF_SASROOT, "!sasroot");
					}
					// BackupCfgFiles only makes the numbered copy; the write after the action
					// chain is skipped for it.
					if (getUpdateAction().equalsIgnoreCase("BackupCfgFiles")) {
						log.debug("Calling backupConfigFile. _configFile = " + getConfigFile());
						backupConfigFile(getConfigFile());
					} else if (getUpdateAction().equalsIgnoreCase("ReplaceText")) {
						log.info("Replacing a text string in config files");
						// The text swap over the whole file runs only while no option name is set,
						// which is the "" default.
						if (getOptionName().equals("")) {
							newSASCfgFile.replaceAll(getStringToChange(), getNewString());
						}
					} else if (getUpdateAction().equalsIgnoreCase("ReplaceOption")) {
						log.info("Replacing an option in config files");
						// Tokens are expanded before the scalar value is replaced, so *SASROOT*
						// becomes "!sasroot" when sasroot was found.
						String val = replacePathRefs(getNewValue());
						newSASCfgFile.replaceScalarOptionValue(getOptionName(), val);
					} else if (getUpdateAction().equalsIgnoreCase("ReplaceArrayValue")) {
						// Removes the old value if present, then adds the new one unless it
						// already exists. JREOPTIONS items use the "entry" tag and stay unquoted;
						// other options use the "path" tag and are wrapped in the platform quote.
						log.info("Replacing a value in an option in config files");
						String val = replacePathRefs(getOptionValue());
						if (newSASCfgFile.arrayValueExists(getOptionName(), val)) {
							newSASCfgFile.removeArrayOptionValue(getOptionName(), val);
						}
						String newVal = replacePathRefs(getNewValue());
						if (!newSASCfgFile.arrayValueExists(getOptionName(), newVal)) {
							String pathToAdd = "";
							if (getOptionName().equalsIgnoreCase("JREOPTIONS")) {
								listTag = "entry";
								pathToAdd = newVal;
							} else {
								listTag = "path";
								pathToAdd = quote + newVal + quote;
							}
							newSASCfgFile.addArrayOptionValue(getOptionName(), listTag, pathToAdd);
						}
					} else if (getUpdateAction().equalsIgnoreCase("AddOption")) {
						// An existing option is left alone. An empty value after expansion adds
						// the option with only its prefix, through the two-argument
						// addScalarOption.
						if (newSASCfgFile.optionExists(getOptionName())) {
							log.info("Option " + getOptionName() + " already exists in the configuration file. Update not needed.");
						} else {
							log.info("Adding an option in config files");
							String newVal = replacePathRefs(getNewValue());
							if (newVal.equals("")) {
								newSASCfgFile.addScalarOption(getOptionName(), getOptionPrefix());
							} else {
								newSASCfgFile.addScalarOption(getOptionName(), newVal, getOptionPrefix());
							}
						}
					} else if (getUpdateAction().equalsIgnoreCase("AddArrayOption")) {
						// Creates the array option with at most one item, none when the value is
						// empty. The item is quoted only while _quoteValues is true, and the tag
						// follows the same JREOPTIONS rule as the value actions.
						if (newSASCfgFile.optionExists(getOptionName())) {
							log.info("Option " + getOptionName() + " already exists in the configuration file. Update not needed.");
						} else {
							String newVal = replacePathRefs(getNewValue());
							log.debug("Creating Vector newArrayStuff for _optionName = " + getOptionName());
							Vector<String> newArray = new Vector<String>();
							if (!newVal.equals("")) {
								if (isQuoteValues()) {
									newArray.add(quote + newVal + quote);
								} else {
									newArray.add(newVal);
								}
							}
							if (getOptionName().equalsIgnoreCase("JREOPTIONS")) {
								listTag = "entry";
							} else {
								listTag = "path";
							}
							newSASCfgFile.addArrayOption(getOptionName(), listTag, getOptionPrefix(), newArray);
						}
					} else if (getUpdateAction().equalsIgnoreCase("AddArrayValue")) {
						log.info("Adding a value to an option in config files");
						String newVal = replacePathRefs(getNewValue());
						// Duplicates are checked on the unquoted value, while non-JREOPTIONS
						// values are stored with the platform quote around them.
						if (newSASCfgFile.arrayValueExists(getOptionName(), newVal)) {
							log.info("Option value " + newVal + "  already exists in option " + getOptionName() + ".  Update not needed.");
						} else {
							log.info("Adding a value to an option in config files");
							String pathToAdd = "";
							if (getOptionName().equalsIgnoreCase("JREOPTIONS")) {
								listTag = "entry";
								pathToAdd = newVal;
							} else {
								listTag = "path";
								pathToAdd = quote + newVal + quote;
							}
							newSASCfgFile.addArrayOptionValue(getOptionName(), listTag, pathToAdd);
						}
					} else if (getUpdateAction().equalsIgnoreCase("RemoveOption")) {
						log.info("Removing an option from config files");
						newSASCfgFile.removeOption(getOptionName());
					} else if (getUpdateAction().equalsIgnoreCase("RemoveArrayValue")) {
						String val = replacePathRefs(getOptionValue());
						newSASCfgFile.removeArrayOptionValue(getOptionName(), val);
					} else {
						log.debug("Unrecognized _updateAction.  This should have been caught in preExecute");
					}
					// Every edit action rewrites its file here, once all edits for that file are
					// applied.
					if (!getUpdateAction().equalsIgnoreCase("BackupCfgFiles")) {
						newSASCfgFile.writeConfigFile();
					}
				} catch (Exception e) {
					throw new InstallException(1, this, getBundle().messageString("SASController.FileCreationFailure", destFile),
							getEnBundle().messageString("SASController.FileCreationFailure", destFile), e);
				}
			}
		}
	}

	/**
	 * Restores each recorded backup, but only when both files exist and the config is writable.
	 * The current file is deleted and the backup moved into its place. A failed move throws code
	 * 1, while a failed delete is only logged and the loop goes on.
	 */
	@Override
	public void rollback() {
		log.debug("in SASConfigEditor rollback");
		for (String cfgKey : getBackupConfigFile().keySet()) {
			log.info("Restoring SAS configuration files with backups");
			File cfgFile = new File(cfgKey);
			File bkupFile = new File(getBackupConfigFile().get(cfgKey));
			if (bkupFile.exists() && cfgFile.exists() && cfgFile.canWrite()) {
				if (cfgFile.delete()) {
					if (!Utils.moveFile(bkupFile, cfgFile)) {
						throw new InstallException(1, this, getBundle().messageString("SASConfigEditor.ConfigFileRestorationError", cfgFile.getAbsolutePath(), bkupFile.getAbsolutePath()),
								"Failure restoring " + cfgKey + " from " + getBackupConfigFile().get(cfgKey) + " during rollback", null);
					} else {
						log.info("Rollback successfully restored " + cfgFile.getAbsolutePath());
					}
				} else {
					log.info("Rollback failed to delete " + cfgFile.getAbsolutePath() + " Backup file " + bkupFile.getAbsolutePath() + " was not restored.");
				}
			}
		}

		if (getUpdateAction().equalsIgnoreCase("AddNewLanguage")) {
			File newCfgFile = new File(getNlsDir());
			newCfgFile = new File(newCfgFile, getLangCode());
			newCfgFile = new File(newCfgFile, CONFIG_FILE_NAME);
			if (newCfgFile.exists()) {
			}
		}
	}

	public String getLangCode() {
		return this._langCode;
	}

	public void setLangCode(String langCode) {
		this._langCode = langCode;
	}

	public boolean isLangDBCS() {
		return this._langDBCS;
	}

	/**
	 * A null or any string other than "true" (ignoring case) gives false.
	 */
	public void setLangDBCS(String langDBCS) {
		this._langDBCS = new Boolean(langDBCS);
	}

	public String getDbcstype() {
		return this._dbcstype;
	}

	public void setDbcstype(String typeDBCS) {
		this._dbcstype = typeDBCS;
	}

	public boolean isNlsUpdate() {
		return this._nlsUpdate;
	}

	public void setNlsUpdate(String nlsUpdate) {
		this._nlsUpdate = new Boolean(nlsUpdate);
	}

	public String getLangName() {
		return this._langName;
	}

	public void setLangName(String langName) {
		this._langName = langName;
	}

	public void setConfigFile(String configFile) {
		this._configFile = configFile;
	}

	public String getConfigFile() {
		return this._configFile;
	}

	protected void setBackupConfigFile(HashMap<String, String> backupConfigFile) {
		this._backupConfigFile = backupConfigFile;
	}

	protected HashMap<String, String> getBackupConfigFile() {
		return this._backupConfigFile;
	}

	public String getUpdateAction() {
		return this._updateAction;
	}

	public void setUpdateAction(String updateAction) {
		this._updateAction = updateAction;
	}

	public String getOptionName() {
		return this._optionName;
	}

	public void setOptionName(String optionName) {
		this._optionName = optionName;
	}

	public String getOptionValue() {
		return this._optionValue;
	}

	public void setOptionValue(String value) {
		this._optionValue = value;
	}

	public String getNewValue() {
		return this._newValue;
	}

	public void setNewValue(String value) {
		this._newValue = value;
	}

	public String getOptionPrefix() {
		return this._optionPrefix;
	}

	public void setOptionPrefix(String prefix) {
		this._optionPrefix = prefix;
	}

	public String getNewArrayValue() {
		return this._newArrayValue;
	}

	public void setNewArrayValue(String valueItem) {
		this._newArrayValue = valueItem;
	}

	public boolean isQuoteValues() {
		return this._quoteValues;
	}

	public void setQuoteValues(boolean useQuotes) {
		this._quoteValues = useQuotes;
	}

	public String getStringToChange() {
		return this._stringToChange;
	}

	public void setStringToChange(String valueString) {
		this._stringToChange = valueString;
	}

	public String getNewString() {
		return this._newString;
	}

	public void setNewString(String substituteString) {
		this._newString = substituteString;
	}

	public String getEngConfigFile() {
		return this._engConfigFile;
	}

	public void setEngConfigFile(String engCfgFile) {
		this._engConfigFile = engCfgFile;
	}

	public String getNlsDir() {
		return this._nlsDir;
	}

	public void setNlsDir(String nlsDir) {
		this._nlsDir = nlsDir;
	}

	public String getLangDirPath() {
		return this._langDirPath;
	}

	public void setLangDirPath(String langDir) {
		this._langDirPath = langDir;
	}

	protected HashMap<String, String> getPathOptionDirs() {
		return this._pathOptionDirs;
	}

	protected void setPathOptionDirs(HashMap<String, String> pathOptionDirs) {
		this._pathOptionDirs = pathOptionDirs;
	}

	protected HashMap<String, String> getSasExtPaths() {
		return this._sasExtPaths;
	}

	protected void setSasExtPaths(HashMap<String, String> sasExtPaths) {
		this._sasExtPaths = sasExtPaths;
	}

	protected HashMap<String, String> getInstalledCfgFiles() {
		return this._installedCfgFiles;
	}

	protected void setInstalledCfgFiles(HashMap<String, String> installedCfgFiles) {
		this._installedCfgFiles = installedCfgFiles;
	}

	protected String getInstallDir() {
		return this._installDir;
	}

	/**
	 * Reads the install location from the default controller's SAS controller; preExecute calls it
	 * first.
	 */
	protected void setInstallDir() {
		this._installDir = MITController.defaultController().getSASController().getInstallLocation(true);
	}

	protected String getExtPath(String extKey) {
		return getSasExtPaths().get(extKey);
	}

	protected String[] getLangList() {
		return this._langList;
	}

	protected void setLangList(String[] langlist) {
		this._langList = langlist;
	}

	/**
	 * Rewrites the copied English template in memory for one language; the caller writes it out
	 * afterwards. It relies on setLangDirPath having been called and on platform from preExecute.
	 * A platform that is neither WIN nor UNX leaves the template unchanged.
	 */
	protected void buildConfigForLang(String langCode, String langName, SASConfigFile cfgTemplate) {
		log.debug("In buildConfigForLang");
		File langDirPath = new File(getLangDirPath());
		Integer priority = 0;
		log.debug("in SASConfigEditor buildConfigForLang ");
		log.debug("   langCode = " + langCode);
		log.debug("   langName = " + langName);

		if (platform == WIN) {
			log.debug("      Platform is WIN");
			String nlsExtPath;
			// ext0 = nlsDir or sasroot
			String sasext = cfgTemplate.getScalarOptionValue("sasext0");
			if (sasext.contains("\\nls")) {
				nlsExtPath = "!sasext0";
			} else {
				sasext = cfgTemplate.getScalarOptionValue("sasext1");
				if (sasext.contains("\\nls")) {
					nlsExtPath = "!sasext1";
				} else {
					nlsExtPath = "!sasroot";
				}
			}
			// Redirects every English path in the template to the new language, for example nls\en
			// becomes nls\de for code "de".
			cfgTemplate.replaceAll("nls\\en", "nls\\" + langCode);
			// DBCS languages drop LOCALE, add DBCS and DBCSLANG, and append the dbcs sasexe
			// directory to PATH. Other languages only get a new LOCALE value.
			if (isLangDBCS()) {
				log.debug("New language is DBCS");
				cfgTemplate.removeOption("LOCALE");
				cfgTemplate.addScalarOption("DBCS", "");
				cfgTemplate.addScalarOption("DBCSLANG", langName, "");
				priority = 2;
				cfgTemplate.addArrayOptionValue("PATH", "path", "\"!sasroot\\dbcs\\sasexe\"");
			} else {
				log.debug("New language is NOT DBCS");
				cfgTemplate.replaceScalarOptionValue("LOCALE", langName);
			}
			// Appends a path only for subdirectories that really exist under the new language
			// directory. Example: nlsExtPath "!sasext0", code "de" and an existing sashelp
			// directory add "!sasext0\de\sashelp" in double quotes to SASHELP. SAMPSIO and SAMPSRC
			// share "sample", so both get the same path.
			for (Iterator<String> it = getPathOptionDirs().keySet().iterator(); it.hasNext();) {
				String key = it.next();
				String dirName = getPathOptionDirs().get(key);
				File dirPath = new File(langDirPath, dirName);
				if (dirPath.exists()) {
					if (key.equalsIgnoreCase("sashelp")) {
						priority = 1;
					} else {
						priority = 0;
					}
					cfgTemplate.addArrayOptionValue(key, "path", "\"" + nlsExtPath + "\\" + langCode + "\\" + dirName + "\"");
				} else {
					try {
						log.debug(key + " does NOT use path " + dirPath.getCanonicalPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (platform == UNX) {
			log.debug("Platform is UNX");
			log.debug("Calling removeOption");
			// The sashelp option is rebuilt from scratch: the language's sascfg first, then its
			// sashelp inserted at index 1 behind it.
			cfgTemplate.removeOption("sashelp");

			// Add the new non-default language to the sashelp path option
			log.debug("Creating Vector newArrayStuff for newLangID = " + langCode);
			Vector<String> newArrayStuff = new Vector<String>();
			log.debug("Adding /sascfg to newArrayStuff");
			newArrayStuff.add("'!SASROOT/nls/" + langCode + "/sascfg'");
			log.debug("Adding /sashelp to newArrayStuff");
			newArrayStuff.add(1, "'!SASROOT/nls/" + langCode + "/sashelp'");
			log.debug("Calling addArrayOption");
			cfgTemplate.addArrayOption("sashelp", "path", "", newArrayStuff);
			// DBCS adds dbcs, dbcslang, dbcstype and a scalar path to the dbcs sasexe. Otherwise
			// the English sascfg is appended to sashelp with a null priority and locale is set to
			// the language name.
			if (isLangDBCS()) {
				log.debug("New language is DBCS");
				cfgTemplate.addScalarOption("dbcs", "");
				cfgTemplate.addScalarOption("dbcslang", langName, "");
				cfgTemplate.addScalarOption("dbcstype", getDbcstype(), "");
				cfgTemplate.addScalarOption("path", "!SASROOT/dbcs/sasexe", "");
			} else {
				log.debug("New language is NOT DBCS");
				priority = null;
				cfgTemplate.addArrayOptionValue("sashelp", "path", priority, "'!SASROOT/nls/en/sascfg'");
				cfgTemplate.addScalarOption("locale", langName, "");
			}
		}
	}

	/**
	 * Returns false when the file is missing. Otherwise it tries <name>.000 up to <name>.999 in
	 * the same directory and uses the first free name; with sasv9.000 and sasv9.001 present,
	 * sasv9.cfg is saved as sasv9.002. It returns true when the search ends, including when all
	 * 1000 names are taken and no backup is made.
	 */
	protected boolean backupConfigFile(String srcCfgFile) {
		log.debug("in SASConfigEditor backupConfigFile");
		File cfgFile = new File(srcCfgFile);
		String cfgPath = cfgFile.getParent();
		String cfgFileNameExt = cfgFile.getName();
		File backupFilePath = new File(cfgPath);
		if (!cfgFileNameExt.endsWith(".cfg")) {
			log.info("Config file name not recognized");
		}
		// Drops the last four characters, which is the ".cfg" part for the expected names. Other
		// names are only logged and lose their last four characters the same way.
		String cfgFileName = cfgFileNameExt.substring(0, cfgFileNameExt.length() - 4);
		Integer extNum = 0;

		if (!cfgFile.exists()) {
			return false;
		} else {
			// The suffix is zero-padded to three digits so the names sort in order.
			while (extNum < 1000) {
				File backupFile;
				if (extNum < 10) {
					backupFile = new File(backupFilePath, cfgFileName + ".00" + extNum.toString());
				} else if (extNum < 100) {
					backupFile = new File(backupFilePath, cfgFileName + ".0" + extNum.toString());
				} else {
					backupFile = new File(backupFilePath, cfgFileName + "." + extNum.toString());
				}
				if (backupFile.exists()) {
					extNum++;
				} else {
					// Pushing extNum past 1000 ends the search after this one backup.
					extNum = +1001;
					try {
						// The original is moved aside and then copied back, so the config path
						// still has the same content while the backup holds the original file. The
						// pair is recorded for rollback.
						Utils.moveFile(cfgFile, backupFile);
						copyFile(backupFile, cfgFile);
						getBackupConfigFile().put(cfgFile.getAbsolutePath(), backupFile.getAbsolutePath());
					} catch (IOException e) {
						throw new InstallException(1, this, getBundle().messageString("SASController.FileCreationFailure", backupFile),
								getEnBundle().messageString("SASController.FileCreationFailure", backupFile), e);
					}
				}
			}
			return true;
		}
	}

	/**
	 * Maps the whole source read-only and writes it through the destination channel.
	 * FileOutputStream creates or truncates dest first, and both channels are closed in finally,
	 * even when the copy fails.
	 */
	public static void copyFile(File source, File dest) throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(dest).getChannel();
			long size = in.size();
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);
			out.write(buf);
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Prints the config DOM to standard output as XML indented by four spaces. Errors are only
	 * printed, and the stream is flushed but not closed, so System.out stays usable.
	 */
	protected void showXMLdocument(SASConfigFile document) {
		Transformer tr;
		BufferedOutputStream out = null;
		try {
			tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			// send DOM to standard output
			out = new BufferedOutputStream(System.out);
			tr.transform(new DOMSource(document.getConfigDocument()), new StreamResult(out));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected String[] parseLangCodes(String langCodes) {
		return langCodes.split("\\b*");
	}

	/**
	 * Treats null and the empty string as missing.
	 */
	protected Boolean checkParameter(String param) {
		if (param == null || param.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	protected String replacePathRefs(String source) {
		// Replaces the *SASROOT*, *SASNLS*, and *SASEXT* strings with actual path values.
		String val = source;
		while (val.toUpperCase().contains(REF_SASROOT)) {
			String root = getSasExtPaths().get(REF_SASROOT);
			if (root == null)
				break;
			int pos = val.toUpperCase().indexOf(REF_SASROOT);
			val = val.substring(0, pos) + root + val.substring(pos + REF_SASROOT.length());
			if (root.contains(REF_SASROOT)) {
				break;
			}
		}
		while (val.toUpperCase().contains(REF_SASEXT)) {
			String ext = getSasExtPaths().get(REF_SASEXT);
			if (ext == null)
				break;
			int pos = val.toUpperCase().indexOf(REF_SASEXT);
			val = val.substring(0, pos) + ext + val.substring(pos + REF_SASEXT.length());
			if (ext.contains(REF_SASEXT)) {
				break;
			}
		}
		while (val.toUpperCase().contains(REF_SASNLS)) {
			String nls = getSasExtPaths().get(REF_SASNLS);
			if (nls == null)
				break;
			int pos = val.toUpperCase().indexOf(REF_SASNLS);
			val = val.substring(0, pos) + nls + val.substring(pos + REF_SASNLS.length());
			if (nls.contains(REF_SASNLS)) {
				break;
			}
		}
		return val;
	}

}
