package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.security.client.MAUser;
import com.ralnoro.analytics.crm.util.ExecutionContext;

/**
 * The start of the client utilities, and the base class of the utilities that run against the
 * campaign server: the common arguments, the connection and the log methods.
 * <p>
 * {@link #main(String[])} finds the trigger among the arguments (in any case, with or without a
 * leading "-") and runs that utility with all of the arguments.
 */
public class Utilities {

	/** The triggers {@link #run(String[])} knows, in the order of the help. */
	private static final String[] TRIGGERS = { "releasetables", "deleteorphanedlinkablecells",
			DBCSTableConverter.TRIGGER_ARG, FindPotentialCorruptedAssets.TRIGGER_ARG, "remotedscall", "clientjmstest" };

	protected String _userid = null;
	protected String _password = null;
	protected String _domain = null;
	protected boolean _debug = false;
	protected MAUser _user = null;
	protected ExecutionContext _ctxt = null;
	protected UtilResources _helper = new UtilResources();

	public Utilities() {
	}

	/**
	 * Runs the utility that the arguments name and exits with its status.
	 */
	public static void main(String[] args) {
		System.exit(run(args));
	}

	/**
	 * Runs the utility that the arguments name.
	 *
	 * @return 0 when it ran, 1 when the trigger is missing or unknown or the utility failed
	 */
	public static int run(String[] args) {
		String trigger = null;
		for (int i = 0; i < args.length && trigger == null; i++) {
			String arg = args[i].startsWith("-") ? args[i].substring(1) : args[i];
			for (String known : TRIGGERS) {
				if (known.equalsIgnoreCase(arg)) {
					trigger = known;
				}
			}
		}
		try {
			if ("releasetables".equals(trigger)) {
				String logFile = valueOf(args, "-utilitylogfile");
				Log log = (logFile == null) ? new Log() : new Log(logFile);
				try {
					new ReleaseTables(args, log);
				} finally {
					log.close();
				}
			} else if ("deleteorphanedlinkablecells".equals(trigger)) {
				new DeleteOrphanedLinkableCells(args);
			} else if (DBCSTableConverter.TRIGGER_ARG.equals(trigger)) {
				new DBCSTableConverter().execute(args);
			} else if (FindPotentialCorruptedAssets.TRIGGER_ARG.equals(trigger)) {
				new FindPotentialCorruptedAssets().execute(args);
			} else if ("remotedscall".equals(trigger)) {
				new RemoteDSCall(args);
			} else if ("clientjmstest".equals(trigger)) {
				new ClientJMSTest().execute(args);
			} else {
				StringBuilder known = new StringBuilder("Name the utility to run with one of these triggers:");
				for (String t : TRIGGERS) {
					known.append(" -").append(t);
				}
				logError(known.toString());
				return 1;
			}
			return 0;
		} catch (Exception e) {
			logError(e.getMessage());
			return 1;
		}
	}

	/**
	 * @return the argument after the option (matched in any case), null when it isn't there
	 */
	private static String valueOf(String[] args, String option) {
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equalsIgnoreCase(option)) {
				return args[i + 1];
			}
		}
		return null;
	}

	/**
	 * Sets the common arguments from {@code -userid -password -domain -debug}, matched in any
	 * case; arguments not listed here are passed over.
	 */
	protected void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i].toLowerCase();
			if (arg.equals("-debug")) {
				_debug = true;
			} else if (i + 1 < args.length) {
				if (arg.equals("-userid")) {
					_userid = args[++i];
				} else if (arg.equals("-password")) {
					_password = args[++i];
				} else if (arg.equals("-domain")) {
					_domain = args[++i];
				}
			}
		}
	}

	/**
	 * Logs on to the campaign server.
	 *
	 * @param domain the authentication domain, null for the default
	 * @return the logged-on context
	 * @throws Exception when the logon fails
	 */
	protected ExecutionContext createInitialContext(String userid, String password, String domain) throws Exception {
		ExecutionContext ctxt = new ExecutionContext();
		ctxt.connect(userid, password, domain);
		return ctxt;
	}

	/**
	 * @return the text of the key in the utilities' bundle
	 */
	protected String getResource(String key) {
		return _helper.getResource(key);
	}

	/**
	 * @return the log this utility writes to, null for the console
	 */
	protected Log getLog() {
		return null;
	}

	/**
	 * Writes a message to the console.
	 */
	public static void logMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Writes a message to the log, or to the console when the log is null.
	 */
	public static void logMessage(Log log, String message) {
		if (log == null) {
			logMessage(message);
		} else {
			log.println(message);
		}
	}

	/**
	 * Writes an error to the console's error stream.
	 */
	public static void logError(String message) {
		System.err.println(message);
	}

	/**
	 * Writes an error to the log, or to the console's error stream when the log is null.
	 */
	public static void logError(Log log, String message) {
		if (log == null) {
			logError(message);
		} else {
			log.println(message);
		}
	}

	/**
	 * Writes an exception's trace to the console's error stream.
	 */
	public static void logException(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Writes an exception's trace to the log, or to the console's error stream when the log is
	 * null.
	 */
	public static void logException(Log log, Exception e) {
		if (log == null) {
			logException(e);
		} else {
			log.printStackTrace(e);
		}
	}
}
