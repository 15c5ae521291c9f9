package com.ralnoro.analytics.crm.util.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteDSCallTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UtilitiesRun utilities;

	@Before
	public void setUp() throws Exception {
		utilities = new UtilitiesRun(folder);
	}

	private String run(String password, String port, String... more) {
		String[] args = { "remotedscall", "-userid", "alice", "-password", password, "-remotesystemname", "localhost",
				"-remotesystemport", port, "-remotesystemprotocol", "http", more.length > 0 ? more[0] : "" };
		return utilities.run(args).replace("\r", "");
	}

	@Test
	public void printsTheDesignServersGlobalVariablesAndEvents() {
		assertEquals("GlobalVariable: CustomerScore\nGlobalVariable: Region\nEvent: OfferRequested\nEvent: OfferAccepted\n",
				run("secret", "7980"));
		assertEquals(0, utilities.status);
	}

	@Test
	public void internalUrlsAndTheLastMatchingApplicationPickTheDesignServer() throws Exception {
		// Inserts an older design application on port 7990 just before the Middle Tier entry.
		utilities.edit("<application name=\"Decision Services Design Middle Tier\"",
				"<application name=\"Decision Services Design Old\" url=\"http://localhost:7990/RTDM\" "
						+ "externalUrl=\"http://localhost:7990/RTDM\"/><application name=\"Decision Services Design Middle Tier\"");
		assertEquals("GlobalVariable: CustomerScore\nEvent: OfferRequested\n", run("secret", "7980", "-useinternalurls"));
	}

	@Test
	public void aMissingArgumentAnUnknownPortAndAWrongPasswordFail() {
		// Without -remotesystemprotocol the only output is this one message.
		assertEquals("Missing remote system protocol\n", utilities.run("-remotedscall", "-userid", "alice", "-password",
				"secret", "-remotesystemname", "localhost", "-remotesystemport", "7980"));
		// Nothing answers on port 7999, so the connection fails and the status is 1.
		String out = run("secret", "7999");
		assertTrue(out, out.startsWith("CONNECTION_TO_REMOTE_SERVER_FAILED: "));
		assertEquals(1, utilities.status);
		out = run("wrong", "7980");
		// Port 7980 answers, but the wrong password makes the logon fail for user alice.
		assertTrue(out, out.startsWith("LOGON_TO_REMOTE_DS_DESIGN_SERVER_FAILED: The user alice "));
	}
}
