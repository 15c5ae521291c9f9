package com.ralnoro.tools.maint.mit;

import com.ralnoro.tools.maint.mit.listener.InstallationCompletionListener;
import com.ralnoro.tools.maint.mit.listener.InstallationProgressListener;
import com.ralnoro.tools.maint.mit.listener.InstallationSetupListener;
import com.ralnoro.tools.maint.mit.listener.RollbackProgressListener;
import com.ralnoro.tools.maint.mit.tasks.EntryData;
import com.ralnoro.tools.maint.mit.tasks.InstallationTask;
import com.ralnoro.tools.maint.mit.tasks.ZipExtractor;
import com.ralnoro.tools.maint.mit.view.InstallerView;
import com.ralnoro.tools.maint.mit.view.SwingView;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The maintenance installer's start. It reads each build file (install.xml), which holds the
 * package's properties, the plug-ins and the tasks in order:
 * 
 * <pre>
 * &lt;install&gt;
 *   &lt;property name="12ByteCode" value="..."/&gt;
 *   &lt;plugin class="com.ralnoro.tools.maint.mit.plugins.AltDestinationCopier"/&gt;
 *   &lt;task class="com.ralnoro.tools.maint.mit.tasks.ZipExtractor" filename="pkg.xml" action="ROLLBACK" package_target="9.2"/&gt;
 * &lt;/install&gt;
 * </pre>
 * 
 * For each build file it checks with SASController that the package applies, runs every task's
 * preExecute, then every execute, then every postExecute, and records the result. The plug-ins and
 * the view get the notifications of each listener interface they implement.
 */
public class MITController {

	/** Set by -uninstall: the tasks take back what the build file's install did. */
	public static boolean uninstall_mode = false;

	/** Set by -skipusercheck or -skipadmincheck. */
	public static boolean skipUserChk = false;

	/** Exit status: every build file applied. */
	public static final int SUCCESS = 0;
	/** Exit status: a task failed. */
	public static final int FAILED = 1;
	/** Exit status: a build file was skipped or the set-up was refused. */
	public static final int NOT_APPLIED = 2;
	/** Exit status: wrong command line. */
	public static final int USAGE = 3;

	private static final String USAGE_TEXT = "usage: MITController -sashome <dir> (-file <build file> | -chainFile <file>)"
			+ " [-packageDir <dir>] [-view <class>] [-uninstall] [-skipusercheck | -skipadmincheck]"
			+ " [-skiplanguagecheck] [-skipversioncheck]";

	private static Logger log = Logger.getLogger(MITController.class);
	private static MITController _defaultController;

	private Properties _properties = new Properties();
	private InstallerView _view;
	private final MITFileSystem _fs = new MITFileSystem();
	private SASController _sasController;
	private String _logPath;
	private static FileAppender _logAppender;
	private final List<File> _buildFiles = new ArrayList<File>();
	private File _buildFile;
	private File _chainFile;
	private File _packageDir;
	private boolean _languageCheckSkipped = false;
	private boolean _versionCheckSkipped = false;
	private List<Object> _listeners = new ArrayList<Object>();

	/** Several failed checks of one build file are joined under its index. */
	private final Map<Integer, String> _invalidBuildFileIndices = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;

		@Override
		public String put(Integer index, String message) {
			String earlier = get(index);
			if (earlier != null)
				message = earlier + (earlier.endsWith("<br>") ? "" : "<br>") + message;
			return super.put(index, message);
		}
	};

	public MITController() {
		_defaultController = this;
	}

	/**
	 * @return the controller created last
	 */
	public static MITController defaultController() {
		return _defaultController;
	}

	public static void main(String[] args) {
		System.exit(new MITController().run(args));
	}

	/**
	 * Runs the installer with main's arguments.
	 * 
	 * @return the exit status: SUCCESS, FAILED, NOT_APPLIED or USAGE
	 */
	public int run(String[] args) {
		uninstall_mode = false;
		skipUserChk = false;
		String viewClass = SwingView.class.getName();
		try {
			for (int i = 0; i < args.length; i++) {
				String option = args[i];
				if (option.equalsIgnoreCase("-sashome"))
					System.setProperty("SASHome", args[++i]);
				else if (option.equalsIgnoreCase("-file"))
					_buildFiles.add(new File(args[++i]));
				else if (option.equalsIgnoreCase("-chainFile"))
					readChainFile(new File(args[++i]));
				else if (option.equalsIgnoreCase("-packageDir"))
					_packageDir = new File(args[++i]);
				else if (option.equalsIgnoreCase("-view"))
					viewClass = args[++i];
				else if (option.equalsIgnoreCase("-uninstall"))
					uninstall_mode = true;
				else if (option.equalsIgnoreCase("-skipusercheck") || option.equalsIgnoreCase("-skipadmincheck"))
					skipUserChk = true;
				else if (option.equalsIgnoreCase("-skiplanguagecheck"))
					_languageCheckSkipped = true;
				else if (option.equalsIgnoreCase("-skipversioncheck"))
					_versionCheckSkipped = true;
				else
					throw new IllegalArgumentException("unknown option " + option);
			}
			if (_buildFiles.isEmpty())
				throw new IllegalArgumentException("no build file given");
			if (System.getProperty("SASHome") == null)
				throw new IllegalArgumentException("no -sashome given");
			_view = (InstallerView) Class.forName(viewClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Throwable problem = e.getCause() != null ? e.getCause() : e;
			System.err.println(problem.getMessage() != null ? problem.getMessage() : problem.toString());
			System.err.println(USAGE_TEXT);
			return USAGE;
		}
		setLogPath(defaultLogPath());
		log.info("Installer log: " + getLogPath());
		int status = SUCCESS;
		List<File> metadataCopies = new ArrayList<File>();
		try {
			// an uninstall takes the build files back in the reverse order
			for (int i = 0; i < _buildFiles.size() && status != FAILED; i++) {
				int result = runBuildFile(uninstall_mode ? _buildFiles.size() - 1 - i : i, metadataCopies);
				if (result != SUCCESS)
					status = result;
				if (_view.hasImproperConfiguration())
					return NOT_APPLIED;
			}
		} catch (RuntimeException e) {
			// a listener's failure while a failure is told
			log.error(e.getMessage(), e);
			_view.applicationFailure(e);
			status = FAILED;
		} finally {
			if (_chainFile != null && !uninstall_mode)
				writeChainCopies(metadataCopies);
		}
		log.info("Installer finished with status " + status);
		return status;
	}

	/**
	 * Reads the chain file: one build file a line, relative paths below the chain file's folder.
	 */
	private void readChainFile(File chainFile) throws IOException {
		_chainFile = chainFile;
		for (String line : Files.readAllLines(chainFile.toPath())) {
			if (line.trim().length() > 0) {
				File buildFile = new File(line.trim());
				_buildFiles.add(buildFile.isAbsolute() ? buildFile : new File(chainFile.getAbsoluteFile().getParentFile(), line.trim()));
			}
		}
	}

	/**
	 * Each applied build file's metadata folder gets a copy of the chain file that lists the
	 * build files' copies, for the rollback command.
	 */
	private void writeChainCopies(List<File> metadataCopies) {
		for (File copy : metadataCopies) {
			try {
				PrintWriter writer = new PrintWriter(new File(copy.getParentFile(), _chainFile.getName()));
				for (File buildFile : metadataCopies)
					writer.println(buildFile.getAbsolutePath());
				writer.close();
			} catch (IOException e) {
				log.error("Unable to copy the chain file to " + copy.getParentFile(), e);
			}
		}
	}

	private int runBuildFile(int index, List<File> metadataCopies) {
		_buildFile = _buildFiles.get(index);
		log.info("Build file " + index + ": " + _buildFile);
		List<InstallationTask> executed = new ArrayList<InstallationTask>();
		try {
			List<InstallationTask> tasks = readBuildFile(_buildFile);
			_sasController = new SASController(this);
			_sasController.initialize();
			if (_view.hasImproperConfiguration())
				return NOT_APPLIED;
			if (!_sasController.preExecute(index)) {
				String reason = getInvalidBuildFileIndices().get(index);
				fireSetupNotification("Skipped " + _buildFile + (reason != null ? ": " + reason : ""));
				return NOT_APPLIED;
			}
			if (!uninstall_mode) {
				File copy = new File(metadataBackupDirectory(), _buildFile.getName());
				if (!copy.getAbsoluteFile().equals(_buildFile.getAbsoluteFile()))
					Files.copy(_buildFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				metadataCopies.add(copy);
			}
			fire(InstallationProgressListener.class, l -> l.installStartedAction());
			for (InstallationTask task : tasks)
				task.preExecute();
			for (final InstallationTask task : tasks) {
				log.info("Running task " + (task.descriptionForLog() != null ? task.descriptionForLog() : task.getClass().getName()));
				fire(InstallationProgressListener.class, l -> l.taskStartedAction(task));
				checkCancelled();
				executed.add(task);
				try {
					task.execute();
				} catch (InstallException e) {
					if (!"RETRY".equals(failureAction(task)))
						throw e;
					log.warn("Retrying after: " + e.getMessage(), e);
					task.retry();
				}
			}
			checkCancelled();
			for (InstallationTask task : tasks)
				task.postExecute();
			_sasController.postExecute();
			if (uninstall_mode)
				fire(RollbackProgressListener.class, l -> l.allRollbackCompleteAction());
			// a completion listener's failure, such as the help cache rebuild's, fails the build file
			fire(InstallationCompletionListener.class, l -> l.installationComplete());
		} catch (Exception e) {
			handleFailure(executed, e);
			return FAILED;
		}
		return SUCCESS;
	}

	/**
	 * Stops the run once the user has closed the view.
	 */
	private void checkCancelled() {
		if (_view.isCancelled())
			throw new CancellationException("Installation cancelled by the user");
	}

	/**
	 * @return what to do when the task fails: a ZipExtractor's action, else "ROLLBACK"
	 */
	private static String failureAction(InstallationTask task) {
		return task instanceof ZipExtractor ? ((ZipExtractor) task).getAction() : "ROLLBACK";
	}

	/**
	 * Rolls back the executed tasks whose action is ROLLBACK, last first, records the failure in
	 * the registry and tells the failure listeners.
	 */
	private void handleFailure(List<InstallationTask> executed, Exception failure) {
		log.error("Installation of " + _buildFile + " failed: " + failure.getMessage(), failure);
		for (int i = executed.size() - 1; i >= 0; i--) {
			InstallationTask task = executed.get(i);
			if ("ROLLBACK".equals(failureAction(task))) {
				try {
					task.rollback();
				} catch (final Exception e) {
					log.error("Rollback failed", e);
					fire(RollbackProgressListener.class, l -> l.rollbackFailure(e.getLocalizedMessage()));
				}
				fire(RollbackProgressListener.class, l -> l.allRollbackCompleteAction());
			}
		}
		if (_sasController != null && _sasController.getAccess() != null) {
			try {
				_sasController.recordInstallFailure();
			} catch (Exception e) {
				log.error("Unable to record the failure in the deployment registry", e);
			}
		}
		final String message = failure.getLocalizedMessage() != null ? failure.getLocalizedMessage() : failure.toString();
		if (failure instanceof CancellationException)
			fire(InstallationCompletionListener.class, l -> l.installationCancelled());
		else
			fire(InstallationCompletionListener.class, l -> l.installationFailure(message));
	}

	/**
	 * Reads the properties, plug-ins and tasks of a build file. The listeners become its plug-ins
	 * and the view.
	 */
	private List<InstallationTask> readBuildFile(File buildFile) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(buildFile);
		_properties = new Properties();
		if (System.getProperty("SASHome") != null)
			_properties.setProperty("SASHome", System.getProperty("SASHome"));
		NodeList properties = document.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			_properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
		}
		if (getProperty("BackupRoot") == null) {
			String id = isHotfix() ? getProperty("HotFixVersion") : (isMaintenance() ? getProperty("MaintVersion") : "0");
			String version = getProperty("RequiredProductVersion") != null && getProperty("RequiredProductVersion").length() > 0
					? getProperty("RequiredProductVersion") : getProperty("ProductVersion");
			setProperty("BackupRoot", _fs.append(System.getProperty("SASHome"), "InstallMisc", "Backup",
					getProperty("12ByteCode") + "_" + version + "_" + id));
		}
		_listeners = new ArrayList<Object>();
		NodeList plugins = document.getElementsByTagName("plugin");
		for (int i = 0; i < plugins.getLength(); i++)
			_listeners.add(buildTask((Element) plugins.item(i)));
		_listeners.add(_view);
		List<InstallationTask> tasks = new ArrayList<InstallationTask>();
		NodeList taskElements = document.getElementsByTagName("task");
		for (int i = 0; i < taskElements.getLength(); i++)
			tasks.add(buildTask((Element) taskElements.item(i)));
		return tasks;
	}

	/**
	 * Creates the task or plug-in named by the element's class attribute: the controller first,
	 * then the undo flag, then each other attribute through its setter.
	 */
	private InstallationTask buildTask(Element element) throws Exception {
		InstallationTask task = (InstallationTask) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
		task.setController(this);
		task.setUndo(uninstall_mode);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName();
			if (name.equals("class"))
				continue;
			String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method setter = null;
			for (Method method : task.getClass().getMethods()) {
				if (method.getName().equals(setterName) && method.getParameterTypes().length == 1)
					setter = method;
			}
			if (setter == null)
				throw new IllegalArgumentException(_buildFile + ": " + task.getClass().getName() + " has no attribute " + name);
			String value = task.resolveProperty(attributes.item(i).getNodeValue());
			setter.invoke(task, setter.getParameterTypes()[0] == boolean.class ? Boolean.valueOf(value) : value);
		}
		return task;
	}

	/**
	 * Hands a notification to each listener (plug-in or view) that implements type.
	 */
	public <L> void fire(Class<L> type, Consumer<L> notification) {
		for (Object listener : _listeners) {
			if (type.isInstance(listener))
				notification.accept(type.cast(listener));
		}
	}

	/**
	 * Tells the set-up listeners what will be done to metaData; each gets the same object.
	 */
	public void fireSetupNotification(final String action, final EntryData metaData, String message) {
		fire(InstallationSetupListener.class, l -> l.setupAction(action, metaData));
	}

	public void fireSetupNotification(final String description) {
		fire(InstallationSetupListener.class, l -> l.setupAction(description));
	}

	public String getProperty(String name) {
		return _properties.getProperty(name);
	}

	public void setProperty(String name, String value) {
		if (value == null)
			_properties.remove(name);
		else
			_properties.setProperty(name, value);
	}

	private boolean isSet(String name) {
		return "true".equalsIgnoreCase(getProperty(name));
	}

	public InstallerView getView() {
		return _view;
	}

	public MITFileSystem getFS() {
		return _fs;
	}

	public SASController getSASController() {
		return _sasController;
	}

	/**
	 * @return SASHome/InstallMisc/InstallLogs/mit_&lt;date and time&gt;.log
	 */
	public static String defaultLogPath() {
		return new MITFileSystem().append(System.getProperty("SASHome", System.getProperty("java.io.tmpdir")), "InstallMisc",
				"InstallLogs", "mit_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
	}

	public String getLogPath() {
		return _logPath;
	}

	/**
	 * Sends the log to the file at logPath from now on, as well as to the console.
	 */
	public void setLogPath(String logPath) {
		_logPath = logPath;
		Logger root = Logger.getRootLogger();
		if (_logAppender != null) {
			root.removeAppender(_logAppender);
			_logAppender.close();
		}
		try {
			new File(logPath).getAbsoluteFile().getParentFile().mkdirs();
			_logAppender = new FileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1} - %m%n"), logPath, true);
			root.addAppender(_logAppender);
		} catch (IOException e) {
			log.error("Unable to write the log to " + logPath, e);
		}
	}

	public Map<Integer, String> getInvalidBuildFileIndices() {
		return _invalidBuildFileIndices;
	}

	public List<File> getBuildFiles() {
		return _buildFiles;
	}

	/**
	 * @return the build file being run
	 */
	public File getBuildFile() {
		return _buildFile;
	}

	/**
	 * @return the -chainFile given, or null
	 */
	public File getChainFile() {
		return _chainFile;
	}

	/**
	 * @return the -packageDir given, else the build file's folder
	 */
	public File getPackageDir() {
		return _packageDir != null ? _packageDir : _buildFile.getAbsoluteFile().getParentFile();
	}

	/**
	 * @return BackupRoot/Metadata, which keeps the build file's copy and the uninstall metadata
	 */
	public String metadataBackupDirectory() {
		File directory = new File(getProperty("BackupRoot"), "Metadata");
		directory.mkdirs();
		return directory.getPath();
	}

	/**
	 * @param home a folder that files are installed below
	 * @param create true to create the backup folder
	 * @return the folder below BackupRoot that keeps the backups of home's files, mirroring
	 *         home's path
	 */
	public File getBackupDestination(String home, boolean create) {
		File destination = new File(new File(getProperty("BackupRoot"), "Files"), new File(home).getAbsolutePath().replace(":", ""));
		if (create)
			destination.mkdirs();
		return destination;
	}

	/**
	 * @return where the product is installed: SASHome/RelativeProductHome, or SASHome
	 */
	public String getInstallLocation() {
		String relative = getProperty("RelativeProductHome");
		return relative != null ? new File(getProperty("SASHome"), relative).getPath() : getProperty("SASHome");
	}

	public boolean isMVAWinClientServer() {
		return isSet("MVAWinClientServer");
	}

	public boolean isProductVersionCheckingBypassed() {
		return isSet("ProductVersionCheckingBypassed");
	}

	public boolean isRegistryUpdateByScript() {
		return isSet("RegistryUpdateByScript");
	}

	public boolean alwaysOverwrite() {
		return isSet("alwaysOverwrite");
	}

	public boolean isLanguageCheckSkipped() {
		return _languageCheckSkipped;
	}

	public boolean isMaintenanceVersionCheckingSkipped() {
		return _versionCheckSkipped;
	}

	/**
	 * @return true for a hotfix: HotFixVersion is set
	 */
	public boolean isHotfix() {
		return getProperty("HotFixVersion") != null && getProperty("HotFixVersion").length() > 0;
	}

	/**
	 * @return true for a maintenance package: MaintVersion is set and differs from
	 *         RequiredMaintVersion (a hotfix names the level it is built on in both)
	 */
	public boolean isMaintenance() {
		String maintVersion = getProperty("MaintVersion");
		return maintVersion != null && maintVersion.length() > 0 && !maintVersion.equals(getProperty("RequiredMaintVersion"));
	}
}
