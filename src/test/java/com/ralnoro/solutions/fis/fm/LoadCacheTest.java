package com.ralnoro.solutions.fis.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.standin.StandInData;
import com.ralnoro.svcs.security.authentication.client.LogonFailureException;

public class LoadCacheTest {

    private static final String FM = "http://localhost:7980/SASFinancialManagementCore";
    private static final String ODCS = "http://localhost:7982/SASODCSReadOnly";
    /**
     * FM has HEADCOUNT (id 3), which ODCS lacks, and BUDGET (id 4) starts out cached on both
     * servers.
     */
    private static final String DATA = "<standin><users><user name='alice' password='secret'/></users>"
            + "<registry address='localhost:7980'>"
            + "<application name='Logon Manager 9.4' url='http://localhost:7980/SASLogon' externalUrl='http://localhost:7980/SASLogon'/>"
            + "<application name='Financial Mgmt WebServices' url='" + FM + "'/>"
            + "<application name='ODCS for Sol WebServices' url='" + ODCS + "'/></registry>"
            + "<logonManager url='http://localhost:7980/SASLogon'/>"
            + "<vcubeServer url='" + FM + "'><vcube id='1' code='SALES'/><vcube id='2' code='COSTS'/>"
            + "<vcube id='3' code='HEADCOUNT'/><vcube id='4' code='BUDGET' cached='true'/></vcubeServer>"
            + "<vcubeServer url='" + ODCS + "'><vcube id='1' code='SALES'/><vcube id='2' code='COSTS'/>"
            + "<vcube id='4' code='BUDGET' cached='true'/></vcubeServer></standin>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> log = new ArrayList<String>();
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            log.add(event.getRenderedMessage());
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }

        @Override
        public void close() {
        }
    };
    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFile("standin.xml");
        Files.write(data.toPath(), DATA.getBytes("UTF-8"));
        System.setProperty(StandInData.PROPERTY, data.getPath());
        Logger.getLogger(LoadCache.class).addAppender(appender);
    }

    @After
    public void tearDown() {
        Logger.getLogger(LoadCache.class).removeAppender(appender);
    }

    private static String[] args(String password, String vcubes, String flush) {
        // The arguments are positional: user, password, the two host and port pairs, the cube
        // list, then three fixed values, the flush flag in the middle.
        return new String[] { "alice", password, "localhost", "7980", "localhost", "7982", vcubes, "2", flush, "1.0" };
    }

    /**
     * Matches only the start of a line, because timings follow the "in " text.
     */
    private boolean logged(String start) {
        for (String line : log) {
            if (line.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void preloadsOnBothServersCountsAndListsTheOthers() throws Exception {
        // The list mixes ids and codes and contains spaces, an empty entry and two unknown names.
        LoadCache.main(args("secret", " 1, COSTS,NOPE,,3,99", "true"));

        assertTrue(logged("preloaded vcube 1 on FM rw in "));
        assertTrue(logged("preloaded vcube 2 on FM ro in "));
        // 3 is missing on the read-only server; NOPE and 99 are on neither
        assertTrue(logged("preload failed: 3"));
        assertTrue(log.contains("preload failed:  invalid cube id: NOPE"));
        assertTrue(log.contains("preload failed:  invalid cube id: 99"));
        // Cubes 1 and 2 load on both servers and 3 loads on FM, 5 in all; 3 on the read-only
        // server, NOPE and 99 fail, 3 in all; the empty entry is not counted.
        assertTrue(logged("loadVCubes() successfully loaded 5 cube(s) across 2 servers, and failed to load 3 other cube(s), in "));
        // BUDGET was not requested, so it is listed with the other cubes, while COSTS was loaded
        // and is not.
        assertTrue(log.contains("    vcube id: 4, code: BUDGET"));
        assertFalse(log.contains("    vcube id: 2, code: COSTS"));
        // the flush emptied both caches before the loads
        String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
        // The flush cleared BUDGET's cached flag and the preload set COSTS's; the rewritten file
        // puts cached before code.
        assertFalse(text.contains("cached=\"true\" code=\"BUDGET\""));
        assertTrue(text.contains("cached=\"true\" code=\"COSTS\""));
    }

    @Test(expected = LogonFailureException.class)
    public void wrongPasswordEndsInTheLogonFailure() {
        // The logon failure is thrown out of main rather than caught.
        LoadCache.main(args("wrong", "1", "false"));
    }

    @Test
    public void idAndCodeNameTheSameCube() {
        LoadCache.main(args("secret", "COSTS,2", "false"));

        // Each list entry is counted on each server, so two entries give 4, yet both name cube 2,
        // which is therefore left off the list of other cubes.
        assertTrue(logged("loadVCubes() successfully loaded 4 cube(s) across 2 servers in "));
        assertTrue(log.contains("    vcube id: 1, code: SALES"));
        assertFalse(log.contains("    vcube id: 2, code: COSTS"));
    }

    @Test
    public void findsCubesAndTheHostOfTheReadOnlyServer() throws Exception {
        // findVCubes logs each cube found on each server.
        LoadCache.findVCubes("alice", "secret", "localhost", "7980", FM, ODCS);

        assertTrue(log.contains("FM r/w cube=HEADCOUNT"));
        assertTrue(log.contains("FM ro cube=BUDGET"));
        assertFalse(log.contains("FM ro cube=HEADCOUNT"));
        // After findVCubes, getHostInfo gives the read-only server's host and port.
        assertEquals("localhost:7982", LoadCache.getHostInfo());
        System.setProperty("sas.svcs.registry.port", "7999");
        // With the registry port at 7999, where nothing is registered, getHostInfo falls back to
        // the local canonical host name and port 0.
        assertEquals(InetAddress.getLocalHost().getCanonicalHostName() + ":0", LoadCache.getHostInfo());
    }

    @Test
    public void parseIntTakesKAndMSuffixes() {
        // k multiplies by 1024 and M by 1024 squared: 3 × 1024 = 3072 and 2 × 1048576 = 2097152.
        assertEquals(3072, LoadCache.parseInt("3k"));
        assertEquals(2097152, LoadCache.parseInt("2M"));
        assertEquals(17, LoadCache.parseInt("17"));
    }
}
