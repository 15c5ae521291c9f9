/*
 * Preloads a comma-separated list of vcubes onto a read/write server and a read-only server,
 * running one load task per cube per server on a fixed thread pool. main turns ten positional
 * arguments into the two server URLs and two versioned system properties, then hands off to
 * loadVCubes. loadVCubes sets the registry host and port properties, logs in, optionally clears
 * both servers' caches, resolves each list entry to a numeric id and runs the paired tasks. The
 * authentication client is stored in AuthenticationClientHolder between login and logout, and
 * loadVCubes logs out in a finally block so remote failures still end the session. findVCubes and
 * getHostInfo are separate lookups, and the get*Property and parseInt helpers read tuning values
 * from system properties.
 */
package com.ralnoro.solutions.fis.fm;

import com.ralnoro.solutions.fis.fm.auth.WIPServicesClientRegistry;
import com.ralnoro.solutions.keys.SolutionsKey;
import com.ralnoro.solutions.odcs.client.CacheManagerDelegate;
import com.ralnoro.solutions.odcs.client.interfaces.CacheManagerInterfaceRemote;
import com.ralnoro.solutions.odcs.client.interfaces.VCubeFinderInterfaceRemote;
import com.ralnoro.solutions.odcs.client.interfaces.VCubeManagerInterfaceRemote;
import com.ralnoro.solutions.odcs.client.model.Locator;
import com.ralnoro.solutions.odcs.client.model.VCubeDTO;
import com.ralnoro.solutions.odcs.client.model.VCubeID;
import com.ralnoro.solutions.odcs.client.util.ODCSBaseDelegate;
import com.ralnoro.solutions.services.locator.WIPServicesLocator;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * LoadCache uses an {@link ExecutorService} to preload vcubes on the FM
 * read/write and the ODCS read-only servers.
 */
public class LoadCache {

    /**
     * Shared by both nested task classes, which log their load timings through it.
     */
    private static final Logger logger = Logger.getLogger(LoadCache.class);
    /**
     * Passed to findVCubeByCode when an entry is resolved by code; the getVCubes listings use a
     * new Locator() instead.
     */
    private static final Locator locator = Locator.CURRENT_TIME_NO_NLS;

    // Preload VCube on the FM read/write server
    private static class PreloadVCubeFM implements Callable<VCubeID> {

        /**
         * Both fields are set once by the constructor, so each instance handles exactly one vcube
         * on one server.
         */
        private VCubeManagerInterfaceRemote vcubeMgr = null;
        private VCubeID vcubeID = null;

        public PreloadVCubeFM(VCubeManagerInterfaceRemote vcubeMgr,
                VCubeID vcubeID) {
            this.vcubeMgr = vcubeMgr;
            this.vcubeID = vcubeID;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public VCubeID call() throws Exception {

            // Starts as the id so a successful load returns it; the catch replaces it with null,
            // which lets loadVCubes count failures by checking Future.get() for null instead of
            // handling ExecutionException.
            VCubeID retval = vcubeID;
            try {
                // Wall-clock timing in milliseconds that covers only the remote loadVCube call.
                long startLoad = System.currentTimeMillis();
                vcubeMgr.loadVCube(vcubeID);
                long loadCubeTime = System.currentTimeMillis() - startLoad;
                // The guard skips building the message when INFO is off.
                if (logger.isInfoEnabled()) {
                    logger.info(new StringBuilder("preloaded vcube ").append(
                            vcubeID.getId()).append(" on FM rw in ").append(
                            loadCubeTime).append(" ms").toString());
                }
            } catch (Exception e) {
                // The exception is logged with the cube id and swallowed here rather than passed
                // to the executor.
                logger.error(new StringBuilder("preload failed: ").append(
                        vcubeID.getId()).toString(), e);
                retval = null;
            }
            return retval;
        }
    }

    // Preload VCube version for ODCS
    private static class PreloadVCubeODCS implements Callable<VCubeID> {

        /**
         * Same shape as PreloadVCubeFM; only the log text differs, and loadVCubes hands it the
         * read-only server's manager.
         */
        private VCubeManagerInterfaceRemote vcubeMgr = null;
        private VCubeID vcubeID = null;

        public PreloadVCubeODCS(VCubeManagerInterfaceRemote vcubeMgr,
                VCubeID vcubeID) {
            this.vcubeMgr = vcubeMgr;
            this.vcubeID = vcubeID;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public VCubeID call() throws Exception {

            // Same contract as PreloadVCubeFM: null means the load on the read-only server failed.
            VCubeID retval = vcubeID;
            try {
                long startLoad = System.currentTimeMillis();
                vcubeMgr.loadVCube(vcubeID);
                long loadCubeTime = System.currentTimeMillis() - startLoad;
                // Logged as "FM ro" to tell it apart from the read/write load of the same id.
                if (logger.isInfoEnabled()) {
                    logger.info(new StringBuilder("preloaded vcube ").append(
                            vcubeID.getId()).append(" on FM ro in ").append(
                            loadCubeTime).append(" ms").toString());
                }
            } catch (Exception e) {
                logger.error(new StringBuilder("preload failed: ").append(
                        vcubeID.getId()).toString(), e);
                retval = null;
            }
            return retval;
        }
    }

    public static void main(String[] args) {

        // Positional arguments: 0 user, 1 password, 2-3 read/write host and port, 4-5 read-only
        // host and port, 6 comma-separated cube ids or codes, 7 thread count, 8 flush flag, 9
        // version. Fewer than ten arguments stop main with ArrayIndexOutOfBoundsException before
        // any server is contacted.
        String user = args[0]; // required
        String pass = args[1]; // required

        String fm_host = args[2];
        String fm_port = args[3];
        String odcs_host = args[4];
        String odcs_port = args[5];

        String url_fm = new StringBuilder("http://").append(fm_host).append(":")
                .append(fm_port).append("/SASFinancialManagementCore").toString();
        String url_odcs = new StringBuilder("http://").append(odcs_host).append(":")
                .append(odcs_port).append("/SASODCSReadOnly").toString();

        String vcubes = args[6]; // required
        String str_threads = args[7];
        // Only the exact string "true" turns on flushing in loadVCubes, because contentEquals is
        // case-sensitive; "TRUE" or "yes" leave the caches alone.
        String flush_cache = args[8];

        String fm_version = args[9];
        // The version becomes part of the property name: version V gives the key "Financial Mgmt
        // WebServices V".
        String fm_web = new StringBuilder("Financial Mgmt WebServices ")
                .append(fm_version).toString();
        // Builds the same URL as url_fm; it is kept as the value of the system property named by
        // fm_web.
        String fm_web_url = new StringBuilder("http://").append(fm_host)
                .append(":").append(fm_port).append("/SASFinancialManagementCore")
                .toString();
        String odcs_web = new StringBuilder("ODCS for Sol WebServices ")
                .append(fm_version).toString();
        String odcs_web_url = new StringBuilder("http://").append(odcs_host)
                .append(":").append(odcs_port).append("/SASODCSReadOnly").toString();

        // A non-numeric count throws NumberFormatException here; a count below 1 later makes
        // newFixedThreadPool throw IllegalArgumentException.
        int threads = Integer.valueOf(str_threads);

        // Both properties are keyed by the versioned component names and are set before loadVCubes
        // makes any remote lookup.
        System.setProperty(fm_web, fm_web_url);
        System.setProperty(odcs_web, odcs_web_url);

        System.out.println(new StringBuilder(160).append(
                "Running loading VCubes with ").append(threads).append(
                " threads for VCubes: ").append(vcubes).toString());

        System.out.println(new StringBuilder(fm_web).append(" = ").append(
                fm_web_url).toString());

        System.out.println(new StringBuilder(odcs_web).append(" = ").append(
                odcs_web_url).toString());

        // fm_host and fm_port also serve as the configuration registry host and port inside
        // loadVCubes.
        loadVCubes(user, pass, fm_host, fm_port, url_fm, url_odcs, vcubes, threads,
                flush_cache);

    }

    /**
     * <p>
     * Retrieves the host name and port of the ODCS web services component
     * from the configuration service.
     * </p>
     * 
     * @return the host name and port that ODCS is running on, separated by
     *         ":". If the ODCS host name is unable to be read, the local host
     *         name is used; if the registration is unable to be read, the
     *         port is 0.
     * 
     * @see com.ralnoro.solutions.keys.SolutionsKey for
     *      ODCS_WEBSERVICES_COMPONENT
     */
    public static String getHostInfo() {

        // The catch covers every Exception, including one from a null registration, so any failed
        // step leaves hostName null and port 0.
        String hostName = null;
        int port = 0;
        try {
            ConfigurationServiceInterface configurationService = WIPServicesLocator.getConfigurationService();
            ApplicationRegistration registration = configurationService.getRegistration(SolutionsKey.ODCS_WEBSERVICES_COMPONENT);
            hostName = registration.getHost();
            port = registration.getPort();
        } catch (Exception ex) {

            logger.error(new StringBuilder(
                    "Unable to get host and port information from "
                            + "configuration service for software component: ").append(
                    SolutionsKey.ODCS_WEBSERVICES_COMPONENT).toString(), ex);
        }
        // This fallback covers both a failed lookup and a registration with no host. After a
        // failed lookup the result is the local canonical name with ":0". If the local host cannot
        // be resolved, the error is rethrown unchecked.
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
        }

        return new StringBuilder(hostName).append(":").append(port).toString();
    }

    public static void findVCubes(final String username, final String password,
            final String host, final String port, final String url_fm,
            final String url_odcs) {

        // Logs in, logs every vcube code on both servers and logs out; nothing is preloaded. The
        // same finder bean name serves both servers, which are told apart only by component key
        // and URL.
        logger.info("Locating VCubes on each server");

        // set host name and port for Configuration Service
        System.setProperty("sas.svcs.registry.host", host);
        System.setProperty("sas.svcs.registry.port", port);
        login(username, password);

        VCubeFinderInterfaceRemote vcubeMgrFM = (VCubeFinderInterfaceRemote) ODCSBaseDelegate.getBean(
                null, "odcs.vcubeFinderHttpService", SolutionsKey.FMS_WEBSERVICES_COMPONENT,
                url_fm);
        VCubeFinderInterfaceRemote vcubeMgrODCS = (VCubeFinderInterfaceRemote) ODCSBaseDelegate.getBean(
                null, "odcs.vcubeFinderHttpService", SolutionsKey.ODCS_WEBSERVICES_COMPONENT,
                url_odcs);

        // Each server is queried with a new default Locator, and the codes are only logged,
        // read/write first.
        VCubeDTO[] fmCubes = vcubeMgrFM.getVCubes(new Locator());
        VCubeDTO[] odcsCubes = vcubeMgrODCS.getVCubes(new Locator());

        for (VCubeDTO cube : fmCubes) {
            logger.info("FM r/w cube=" + cube.getCode());
        }
        for (VCubeDTO cube : odcsCubes) {
            logger.info("FM ro cube=" + cube.getCode());
        }

        // Logs out the client that login stored in AuthenticationClientHolder.
        logout();

    }

    public static void loadVCubes(final String username, final String password,
            final String host, final String port, final String url_fm,
            final String url_odcs, final String vcubes, final int threads,
            final String flush_cache) {

        // Blocks until every preload task finishes; the outcome is reported only through logging.
        logger.info("loadVCubes() start");

        long start = System.currentTimeMillis();

        // Read once, and it also gates the success and failure tally below, so with INFO off the
        // futures are not inspected and no summary is logged.
        boolean infoLogging = logger.isInfoEnabled();

        // set host name and port for Configuration Service
        System.setProperty("sas.svcs.registry.host", host);
        // Set before login() and the getBean calls that follow.
        System.setProperty("sas.svcs.registry.port", port);

        logger.debug("sas.svcs.registry.host=" + host);
        logger.debug("sas.svcs.registry.port=" + port);
        logger.debug("fis.vcubes = " + vcubes);

        // Everything after login sits inside the try, so the finally at the end logs out even when
        // a remote call throws.
        login(username, password);
        try {

        // flush the caches if specified
        if (flush_cache.contentEquals("true") == true) {
            // The read-only cache manager is fetched by component key with no URL. Its caches are
            // cleared before the read/write flush, and both happen before any preload task is
            // built, so the loads below refill the emptied caches.
            CacheManagerDelegate cacheMgrFM = new CacheManagerDelegate();
            CacheManagerDelegate readOnlyCacheMgrFM = new CacheManagerDelegate();
            CacheManagerInterfaceRemote readOnlyCacheMgr = null;
            readOnlyCacheMgr = (CacheManagerInterfaceRemote) ODCSBaseDelegate.getBean(
                    readOnlyCacheMgr, "odcs.cacheManagerHttpService",
                    SolutionsKey.ODCS_WEBSERVICES_COMPONENT, null);

            logger.info("FM flush caches started...");
            readOnlyCacheMgr.clearCaches();
            cacheMgrFM.flushCaches();

            logger.info("FM flush caches done!");
        }

        // The finder on the read/write server validates each entry and later lists all cubes; the
        // two managers perform the loads, one per server.
        VCubeFinderInterfaceRemote vcubeMgr = (VCubeFinderInterfaceRemote) ODCSBaseDelegate.getBean(
                null, "odcs.vcubeFinderHttpService", SolutionsKey.FMS_WEBSERVICES_COMPONENT,
                url_fm);
        VCubeManagerInterfaceRemote vcubeMgrFM = (VCubeManagerInterfaceRemote) ODCSBaseDelegate.getBean(
                null, "odcs.vcubeManagerHttpService", SolutionsKey.FMS_WEBSERVICES_COMPONENT,
                url_fm);
        VCubeManagerInterfaceRemote vcubeMgrODCS = (VCubeManagerInterfaceRemote) ODCSBaseDelegate.getBean(
                null, "odcs.vcubeManagerHttpService", SolutionsKey.ODCS_WEBSERVICES_COMPONENT,
                url_odcs);

        // This check is advisory: the pool is sized from the argument either way, so 8 threads on
        // 4 cores logs warnings and still starts 8 threads.
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores < threads) {
            logger.warn("The number of threads exceeds the available resources reported by the system.");
            logger.warn("NOTE: This will result in slower performance of the loadcache mechanism!");
            logger.warn("  Threads set:  " + threads);
            logger.warn("  System cores: " + cores);
        } else {
            logger.info("Hyperthreading is not advised for performance with SAS and FM.  ");
            logger.info("  Threads set:  " + threads);
            logger.info("  System cores: " + cores);
        }
        // The pool size bounds how many loads run at once; further tasks wait for a free thread.
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<Future<VCubeID>> results = null;
        List<Callable<VCubeID>> tasks = new ArrayList<Callable<VCubeID>>();

        // An entry that is empty after trimming, as in "1,,ABC" or "1, ,ABC", is skipped below.
        String[] vcubeIds = vcubes.split(",");

        // keep track of loaded IDs
        int successCount = 0;
        // failCount mixes two kinds: each unresolved entry adds 1 here, and each failed server
        // load adds 1 in the tally.
        int failCount = 0;
        Set<VCubeID> preloadedVCubeIDs = new HashSet<VCubeID>();
        for (String id : vcubeIds) {
            if (id.trim().length() == 0) {
                continue;
            }

            // an entry is either a numeric cube id or a cube code
            int intId;
            try {
                // A numeric entry is checked with findVCube; anything that does not parse falls
                // into the catch and is looked up as a code, so "42" goes by id while "SALES" goes
                // by code.
                intId = Integer.parseInt(id.trim());
                VCubeID cubeID = new VCubeID(intId);
                VCubeDTO cubeByID = vcubeMgr.findVCube(cubeID);
                if (cubeByID == null) {
                    logger.warn("preload failed:  invalid cube id: " + id);
                    failCount++;
                    continue;
                }
            } catch (NumberFormatException nfe) {
                VCubeDTO cubeByCode = vcubeMgr.findVCubeByCode(id.trim(), locator);
                if (cubeByCode == null) {
                    logger.warn("preload failed:  invalid cube id: " + id);
                    failCount++;
                    continue;
                }
                // The code lookup supplies the numeric id, so both paths end with the same int.
                intId = cubeByCode.getID().intValue();
            }
            VCubeID vcubeID = new VCubeID(intId);
            // Recorded so that the listing after the loads can skip cubes already requested.
            preloadedVCubeIDs.add(vcubeID);

            // Two tasks per valid entry, one per server, so two valid entries make four tasks.
            tasks.add(new PreloadVCubeFM(vcubeMgrFM, vcubeID));
            tasks.add(new PreloadVCubeODCS(vcubeMgrODCS, vcubeID));
        }

        if (tasks.size() > 0) {
            try {
                // invokeAll returns only after every task has finished, so get() below does not
                // wait.
                results = executor.invokeAll(tasks);
                // this will happen when executors complete so trying to catch
                // errors
                if (infoLogging) {
                    // Counts are per load rather than per cube: two entries loaded on both servers
                    // give successCount 4, and if one fails on the read-only server the tally is 3
                    // successes and 1 failure.
                    for (Future<VCubeID> v : results) {
                        if (v.get() != null) {
                            successCount++;
                        } else {
                            failCount++;
                        }
                    }

                    long duration = System.currentTimeMillis() - start;
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("loadVCubes() successfully loaded ");
                    sb.append(successCount);
                    sb.append(" cube(s) across 2 servers");
                    if (failCount > 0) {
                        sb.append(", and failed to load ");
                        sb.append(failCount);
                        sb.append(" other cube(s),");
                    }

                    sb.append(" in ");
                    sb.append(duration);
                    sb.append(" ms");

                    logger.info(sb.toString());
                }
            } catch (Exception ex) {
                // Catches InterruptedException from invokeAll or get and anything thrown while
                // tallying; the listing below still runs.
                logger.error("preload failed", ex);
            } finally {
                // The fixed pool's threads would otherwise stay alive after the tasks end;
                // shutdown lets them finish.
                executor.shutdown();
            }
        }

        // Every read/write cube is listed again after the loads; cubeCount ends equal to
        // fmCubes.length.
        VCubeDTO[] fmCubes = vcubeMgr.getVCubes(new Locator());

        int cubeCount = 0;
        for (VCubeDTO cube : fmCubes) {
            cubeCount++;
        }

        // The count comparison only decides whether the header is logged. Membership in
        // preloadedVCubeIDs decides which cubes are listed, so an entry whose load failed still
        // counts as preloaded here.
        if (cubeCount > preloadedVCubeIDs.size()) {
            logger.info("Additional VCubes available to preload:");
            for (VCubeDTO vcube : fmCubes) {
                VCubeID vcubeId = vcube.getID();
                logger.debug("vcubeId=" + vcubeId);
                logger.debug("preloaded set="
                        + preloadedVCubeIDs.contains(vcubeId));

                if (preloadedVCubeIDs.contains(vcubeId) == false) {
                    logger.debug(" Preloaded comparing to valueOf=" + vcubeId);
                    logger.info("    vcube id: " + vcubeId + ", code: "
                            + vcube.getCode());
                }
            }
        }

        } finally {
        // Runs whether or not the work above threw, releasing the client that login stored.
        logout();
        }
    }

    /**
     * Splits both strings on '.', '_' or '-' and compares the parts numerically from the left,
     * over the length of desired; the first unequal pair decides. For example "9.4_1" against
     * "9.3" passes at 4 > 3, and "9.2" against "9.3" fails at 2 < 3. A non-numeric part throws
     * NumberFormatException.
     */
    private static boolean isCompatibleVersion(String version, String desired) {
        Pattern p = Pattern.compile("[._\\-]");
        String ds[] = p.split(desired);
        String vs[] = p.split(version);
        for (int i = 0; i < ds.length; i++) {
            int d = Integer.parseInt(ds[i]);
            int v = Integer.parseInt(vs[i]);
            // if the version is older than the desired one fail
            if (v < d)
                return false;
            // if the version is newer than the desired one pass
            else if (v > d)
                return true;
        }
        // Reached when every compared part is equal.
        return true;
    }

    /**
     * A missing property keeps dflt and logs at DEBUG. A present one goes through parseInt, so
     * "4k" gives 4096. An unparseable value keeps dflt without a message and still logs at INFO.
     */
    public static int getIntegerProperty(String name, int dflt) {
        String s = System.getProperty(name);
        int n = dflt;
        if (s == null) {
            logger.debug(name + "=" + n);
        } else {
            try {
                n = parseInt(s);
            } catch (NumberFormatException e) {
            }
            logger.info(name + "=" + n);
        }
        return n;
    }

    /**
     * Unlike the int, boolean and string readers, this logs the final value at INFO even when the
     * property is absent.
     */
    public static double getDoubleProperty(String name, double dflt) {
        String s = System.getProperty(name);
        double n = dflt;
        if (s != null) {
            try {
                n = Double.parseDouble(s);
            } catch (NumberFormatException ex) {
                logger.info("Invalid setting for " + name + ". Using default "
                        + n);
            }
        }
        logger.info(name + "=" + n);
        return n;
    }

    /**
     * Accepts an optional K or M suffix in either case, meaning 1024 or 1048576, so "2K" is 2048
     * and "3m" is 3145728. A null string gives 0; an empty or non-numeric body throws
     * NumberFormatException.
     */
    public static int parseInt(String s) {
        int n = 0;
        if (s != null) {
            long mult = 1;
            if (s.endsWith("M") || s.endsWith("m")) {
                mult = 1024 * 1024;
                s = s.substring(0, s.length() - 1);
            } else if (s.endsWith("K") || s.endsWith("k")) {
                mult = 1024;
                s = s.substring(0, s.length() - 1);
            }
            n = Integer.parseInt(s);
            // The long product is cast back to int, so results beyond int range wrap: "4096M",
            // which is 2^32, gives 0.
            n = (int) (n * mult);
        }
        return n;
    }

    /**
     * Blank or whitespace-only values keep dflt. Anything else goes through Boolean.valueOf, so
     * only a case-insensitive "true" yields true, and "yes" yields false even when dflt is true.
     */
    public static boolean getBooleanProperty(String name, boolean dflt) {
        boolean b = dflt;
        String s = System.getProperty(name);
        if (s == null) {
            logger.debug(name + "=" + b);
        } else {
            s = s.trim();
            if (s.length() != 0)
                b = Boolean.valueOf(s);
            logger.info(name + "=" + b);
        }
        return b;
    }

    /**
     * Returns the value untrimmed; an empty string is returned as it is rather than replaced by
     * dflt.
     */
    public static String getStringProperty(String name, String dflt) {
        String s = System.getProperty(name);
        if (s == null) {
            s = dflt;
            logger.debug(name + "=" + s);
        } else {
            logger.info(name + "=" + s);
        }
        return s;
    }

    /**
     * Authenticates against Logon Manager with the given credentials.
     * 
     * @param user
     *            Username to log in as.
     * @param password
     *            password to authenticate with for the given user.
     * @return AuthenticationClient instance bound to the caller's thread.
     */
    public static AuthenticationClient login(String user, String password) {
        // Each call creates and logs on a new client and stores it in AuthenticationClientHolder,
        // where the no-argument logout() reads it back.
        String logonMgrUrl = WIPServicesClientRegistry.getLogonManagerURL();
        AuthenticationClient authClient = new AuthenticationClient(logonMgrUrl);
        logger.debug("LOGON: " + user);
        authClient.logon(user, password);

        AuthenticationClientHolder.set(authClient);
        return (authClient);
    }

    /**
     * This should be called after a job is complete.
     * <p>
     * Logs out the AuthenticationClient instance bound to the current thread,
     * if there is one.
     * </p>
     * <p>
     * This method is usually called in the following fashion:
     * 
     * <pre>
     * try
     * {
     *     login(user, password);
     *     doSomething();
     * }
     * finally
     * {
     * logout();
     * }
     * </pre>
     * 
     * </p>
     */
    public static void logout() {
        logout(AuthenticationClientHolder.get());
    }

    /**
     * A utility method that will logout the specified auth client, if it is not
     * null.
     */
    public static void logout(AuthenticationClient authClient) {
        if (authClient != null)
            authClient.logout();
    }
}
