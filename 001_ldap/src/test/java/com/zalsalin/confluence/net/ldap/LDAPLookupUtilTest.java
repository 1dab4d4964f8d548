/*
 * Tests LDAPLookupUtil through its constructors, its lookup and search methods and its main
 * command line, against the in-memory directory that DirectoryStandIn starts once for the whole
 * class. Settings come from ldaputil.properties on the classpath; a test that needs a variation
 * loads them afresh through settings() and changes single keys before constructing, so no test
 * alters another's configuration. Command-line runs are checked through run, which captures
 * everything main prints.
 */
package com.zalsalin.confluence.net.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.DirectoryStandIn;

/**
 * LDAPLookupUtil against the directory stand-in, with the settings of conf/ (the working folder).
 */
public class LDAPLookupUtilTest {

	/**
	 * Shared by all tests: started before the first and shut down after the last.
	 */
	private static InMemoryDirectoryServer fDirectory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		fDirectory = DirectoryStandIn.start();
	}

	@AfterClass
	public static void stopDirectory() {
		fDirectory.shutDown(true);
	}

	/**
	 * A fresh Properties on each call, so a test's setProperty or remove never reaches another
	 * test.
	 */
	private static Properties settings() throws Exception {
		Properties p = new Properties();
		try (InputStream is = LDAPLookupUtilTest.class.getClassLoader().getResourceAsStream("ldaputil.properties")) {
			p.load(is);
		}
		return p;
	}

	/** Runs the command line and gives what it printed, standard output and error. */
	private static String run(String... args) throws Exception {
		// The original streams are kept so the finally block can restore them even when main
		// throws; without that, later output of the whole run would land in this buffer.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output and error write into the one buffer, so the returned text holds both.
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			LDAPLookupUtil.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	public void printsTheUser() throws Exception {
		String printed = run("alice");
		// One contains check over consecutive lines also pins the order in which main prints the
		// fields.
		assertTrue(printed, printed.contains("Got id: alice\nGot lastName: Archer\nGot firstName: Alice\n"
				+ "Got fullName: Alice Archer\nGot email: alice.archer@corp.local"));
		// An unknown id is reported in the printed text, not by an exception out of main.
		assertTrue(run("nobody").contains("No user found for id: nobody"));
	}

	@Test
	public void listsTheDomainControllers() throws Exception {
		String printed = run("-listdc");
		// Both domain controller accounts must be listed one per line, in this order.
		assertTrue(printed, printed.contains(" - DC1$\n - DC2$"));
	}

	@Test
	public void generatesOneBlockPerDomainControllerAndReadsIt() throws Exception {
		// Deleted first so the read below sees the file written by this -generate run, not one
		// left from an earlier run.
		Files.deleteIfExists(Paths.get("ntlm-atlassian-user.xml"));
		run("-generate");
		String generated = new String(Files.readAllBytes(Paths.get("ntlm-atlassian-user.xml")));
		// One <ldap> block per domain controller, keyed by its host name, with the rest of the
		// template such as <hibernate> kept.
		assertTrue(generated, generated.contains("<ldap key=\"dc1.corp.local ldapRepository\"")
				&& generated.contains("<host>dc1.corp.local</host>")
				&& generated.contains("<ldap key=\"dc2.corp.local ldapRepository\"")
				&& generated.contains("<host>dc2.corp.local</host>") && generated.contains("<hibernate"));

		Properties p = settings();
		// The generated file replaces the default provider file and is read back through the
		// constructor.
		p.setProperty(LDAPLookupUtil.LDAPUTIL_LDAP_PROVIDER_FILENAME_OVERRIDE, "ntlm-atlassian-user.xml");
		LDAPLookupUtil util = new LDAPLookupUtil(p);
		// Two environments, one per block, in file order, so index 1 carries the second
		// controller's URL.
		assertEquals(2, util.getConfiguredEnvironements().size());
		assertEquals("ldap://dc2.corp.local:10389",
				util.getConfiguredEnvironements().get(1).get("java.naming.provider.url"));
		// A search through these environments finds both controller accounts.
		assertEquals(Arrays.asList("DC1$", "DC2$"), util.searchForDCs());
	}

	@Test
	public void checksThatAUserIsEnabled() throws Exception {
		assertTrue(run("-checkuser", "alice").contains("User alice, valid and enabled status: true"));
		assertTrue(run("-checkuser", "carol").contains("User carol, valid and enabled status: false"));
		// An id that does not exist counts as not enabled instead of throwing.
		assertFalse(new LDAPLookupUtil().isUserEnabled("nobody"));
	}

	@Test
	public void wrongArgumentsPrintTheUsage() throws Exception {
		// A missing argument and an unexpected second one both print the usage instead of acting.
		assertTrue(run().contains("Usage: LDAPConfigHelper -checkuser USER"));
		assertTrue(run("-listdc", "alice").contains("Usage: LDAPConfigHelper <id>"));
	}

	@Test
	public void findsAUserByMailAndByAliasWithTheAliasesFilled() throws Exception {
		LDAPLookupUtil util = new LDAPLookupUtil();
		// Surrounding spaces in the address are ignored, while a * in it is not taken as a
		// wildcard and matches nobody.
		assertEquals("bob", util.getUserDetailsByEmailAddress(" bob.baker@corp.local ").getUserId());
		assertNull(util.getUserDetailsByEmailAddress("b*@corp.local"));

		// With an alias attribute and PrefixedEmailAliasProcessor set on the live instance, a
		// lookup by an alias succeeds and the aliases come back with their prefixes stripped, in
		// the order the attribute holds them.
		util.setLDAPEnvProperty(LDAPLookupUtil.LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE, "proxyAddresses");
		util.setLDAPEnvProperty(LDAPLookupUtil.LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_PARSER,
				PrefixedEmailAliasProcessor.class.getName());
		LDAPUser alice = util.getUserDetailsByEmailAddress("aa@corp.local");
		assertEquals("alice", alice.getUserId());
		assertEquals(Arrays.asList("alice.archer@corp.local", "aa@corp.local"), alice.getMailAliases());
	}

	@Test
	public void searchesAndReinitialisesOnAChangedEnvironment() throws Exception {
		LDAPLookupUtil util = new LDAPLookupUtil();
		// The default settings configure a single server.
		assertEquals(1, util.getConfiguredEnvironements().size());

		// searchWildcarded matches a fragment inside the id, not only its start.
		List<LDAPUser> found = util.searchWildcarded("arol");
		assertEquals("carol", found.get(0).getUserId());
		// Any filter can be passed; three users carry a mail in the domain.
		assertEquals(3, util.searchFor("(&(objectClass=user)(mail=*@corp.local))").size());

		// Rows are keyed by the value of the first requested attribute and hold each value of each
		// attribute; the order of the keys is asserted as well.
		Map<String, Map<String, List<Object>>> rows = util.searchFor("(objectClass=user)",
				new String[] { "sAMAccountName", "mail", "proxyAddresses" }, 0);
		assertEquals(Arrays.asList("alice", "bob", "carol", "ldapsvc"), Arrays.asList(rows.keySet().toArray()));
		assertEquals(Arrays.asList("SMTP:alice.archer@corp.local", "smtp:aa@corp.local"),
				rows.get("alice").get("proxyAddresses"));
		// An attribute the entry lacks is absent from its row, not mapped to an empty list.
		assertFalse(rows.get("ldapsvc").containsKey("mail"));
		// The last argument caps the count: 2 rows of the 4 users.
		assertEquals(2, util.searchFor("(objectClass=user)", new String[] { "sAMAccountName" }, 2).size());

		// the validation user is not found below this base, so the next lookup fails to initialise
		util.setLDAPEnvProperty(LDAPLookupUtil.LDAPUTIL_LDAP_SEARCH_BASE, "OU=Domain Controllers,DC=corp,DC=local");
		try {
			// setLDAPEnvProperty takes effect on the next lookup without a new LDAPLookupUtil.
			util.getUserDetails("alice");
			fail("the changed environment was not used");
		} catch (LDAPException expected) {
		}
		// Restoring the base makes the same instance work again, so a failed initialisation is
		// retried, not kept.
		util.setLDAPEnvProperty(LDAPLookupUtil.LDAPUTIL_LDAP_SEARCH_BASE, "DC=corp,DC=local");
		assertEquals("alice", util.getUserDetails("alice").getUserId());
	}

	@Test
	public void formatsTheFullNameAndForcesTheIdCase() throws Exception {
		Properties p = settings();
		// The name format is accepted with surrounding spaces, unlike the id case setting in
		// refusesMissingOrMalformedRequiredKeys; 1 gives Last, First and turns the id to upper
		// case.
		p.setProperty(LDAPLookupUtil.LDAPUTIL_LDAP_NAME_FORMAT, " 1 ");
		p.setProperty(LDAPLookupUtil.LDAPUTIL_LDAP_FORCE_USERID_CASE, "1");
		LDAPUser alice = new LDAPLookupUtil(p).getUserDetails("Alice");
		assertEquals("ALICE", alice.getUserId());
		assertEquals("Archer, Alice", alice.getFullName());
	}

	@Test
	public void readsTheOsuserProvider() throws Exception {
		Properties p = settings();
		// The upper-case value OSUSER is accepted, while the value ldap is refused in
		// refusesMissingOrMalformedRequiredKeys.
		p.setProperty(LDAPLookupUtil.LDAPUTIL_PROVIDER_TYPE, "OSUSER");
		LDAPLookupUtil util = new LDAPLookupUtil(p);
		assertEquals(1, util.getConfiguredEnvironements().size());
		assertEquals("bob.baker@corp.local", util.getUserDetails("bob").getEmail());
	}

	@Test
	public void failsOverPastServersThatDoNotAnswerOrValidate() throws Exception {
		Properties p = settings();
		p.setProperty(LDAPLookupUtil.LDAPUTIL_LDAP_PROVIDER_FILENAME_OVERRIDE, "failover-atlassian-user.xml");
		LDAPLookupUtil util = new LDAPLookupUtil(p);
		// Three servers are configured and the lookup still succeeds, passing over those that do
		// not answer or do not validate.
		assertEquals(3, util.getConfiguredEnvironements().size());
		assertEquals("Bob Baker", util.getUserDetails("bob").getFullName());

		// no server left to try
		p.setProperty(LDAPLookupUtil.LDAPUTIL_LDAP_PROVIDER_FILENAME_OVERRIDE, "osuser.xml");
		try {
			// osuser.xml has no <ldap> elements, so no environment is left and the constructor
			// must throw LDAPException.
			new LDAPLookupUtil(p);
			fail("a file without <ldap> repositories was accepted");
		} catch (LDAPException expected) {
		}
	}

	@Test
	public void refusesMissingOrMalformedRequiredKeys() throws Exception {
		// Each row breaks one required key: removed when its value is null, otherwise set to a
		// malformed value; each must make the constructor throw.
		String[][] broken = { { LDAPLookupUtil.LDAPUTIL_LDAP_NAME_FORMAT, null },
				{ LDAPLookupUtil.LDAPUTIL_LDAP_FORCE_USERID_CASE, " 1" },
				{ LDAPLookupUtil.LDAPUTIL_LDAP_CONTROL_SUBTREE_SCOPE, "4" },
				{ LDAPLookupUtil.LDAPUTIL_PROVIDER_TYPE, "ldap" } };
		for (String[] keyAndValue : broken) {
			// Fresh settings per row, so only one key is wrong at a time.
			Properties p = settings();
			if (keyAndValue[1] == null) {
				p.remove(keyAndValue[0]);
			} else {
				p.setProperty(keyAndValue[0], keyAndValue[1]);
			}
			try {
				new LDAPLookupUtil(p);
				fail("accepted " + Arrays.toString(keyAndValue));
			} catch (LDAPException expected) {
			}
		}
		Properties p = settings();
		p.setProperty(LDAPLookupUtil.LDAPUTIL_PROVIDER_TYPE, "osuser");
		// The osuser provider type also needs its provider class key.
		p.remove(LDAPLookupUtil.LDAPUTIL_OSUSER_PROVIDERCLASS);
		try {
			new LDAPLookupUtil(p);
			fail("accepted osuser without its provider class");
		} catch (LDAPException expected) {
		}
	}
}
