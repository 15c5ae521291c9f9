/*
 * Checks two failure paths of Utilities.run through UtilitiesRun, each ending with status 1.
 * Arguments without a known trigger print the list of triggers. A wrong password prints a logon
 * failure message.
 */
package com.ralnoro.analytics.crm.util.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aMissingOrUnknownTriggerListsTheTriggers() throws Exception {
		UtilitiesRun utilities = new UtilitiesRun(folder);
		// -cleanup is not one of the listed triggers.
		String out = utilities.run("-userid", "alice", "-cleanup");
		assertEquals(1, utilities.status);
		assertTrue(out, out.contains("-releasetables -deleteorphanedlinkablecells"));
	}

	@Test
	public void aFailedLogonExitsNonZero() throws Exception {
		UtilitiesRun utilities = new UtilitiesRun(folder);
		// Every other option is valid, so the password is the only cause of the failure.
		String out = utilities.run("-deleteorphanedlinkablecells", "-userid", "alice", "-password", "wrong",
				"-bcname", "Retail", "-servername", "localhost", "-serverport", "8561", "-serveruser", "alice", "-serverpass", "secret");
		assertEquals(1, utilities.status);
		assertTrue(out, out.contains("Logon failed: wrong user id or password for alice"));
	}
}
