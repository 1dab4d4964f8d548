/*
 * Starts the host as a separate JVM in ntlm mode from a temporary folder, whose
 * ldaputil.properties points at the ntlm-atlassian-user.xml written by -generate and whose hosts
 * file, passed with jdk.net.hosts.file, resolves the first domain controller's name to an address
 * where nothing answers. The single test signs on by NTLM and expects the host to reach the second
 * controller instead. The directory runs in this JVM; the host's log is printed when the class
 * ends.
 */
package sk.garlator.ntlm.jcifs.confluence;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.zalsalin.confluence.net.ldap.LDAPLookupUtil;

import sk.garlator.ntlm.HostClient;
import stubs.DirectoryStandIn;

/**
 * The host in ntlm mode, started as the README says, with the ntlm-atlassian-user.xml that
 * LDAPLookupUtil -generate writes as its LDAP configuration, and a hosts file in which
 * dc1.corp.local does not answer.
 */
public class MultiDomainControllerTest {

	private static InMemoryDirectoryServer fDirectory;

	private static Path fFolder;

	private static Process fHost;

	@BeforeClass
	public static void start() throws Exception {
		fDirectory = DirectoryStandIn.start();
		// Needs the directory running; writes ntlm-atlassian-user.xml, which the host reads
		// through the override added below.
		LDAPLookupUtil.main(new String[] { "-generate" });

		fFolder = Files.createTempDirectory("multi-dc");
		// The folder's copy is the working folder's settings plus the override; the folder comes
		// first on the child's classpath, so this copy is found before any other
		// ldaputil.properties.
		String settings = new String(Files.readAllBytes(Paths.get("ldaputil.properties")));
		Files.write(fFolder.resolve("ldaputil.properties"), (settings + "\n"
				+ LDAPLookupUtil.LDAPUTIL_LDAP_PROVIDER_FILENAME_OVERRIDE + "=ntlm-atlassian-user.xml\n").getBytes());
		// The two controller names resolve to different loopback addresses, and only the second
		// reaches a server.
		Files.write(fFolder.resolve("hosts"), "127.0.0.2 dc1.corp.local\n127.0.0.1 dc2.corp.local localhost\n".getBytes());
		// The relative hosts path resolves against the child's working directory, which is set to
		// the folder below.
		fHost = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=hosts", "-cp",
				fFolder + File.pathSeparator + System.getProperty("surefire.test.class.path"), "stubs.StandInHost", "ntlm")
				.directory(fFolder.toFile()).redirectErrorStream(true)
				.redirectOutput(fFolder.resolve("host.log").toFile()).start();
		// Polls the host's port every 200 ms for up to 150 tries, about 30 seconds, and returns on
		// the first connection that succeeds.
		for (int i = 0; i < 150; i++) {
			try (Socket s = new Socket("127.0.0.1", 8080)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Waits for the child to exit before printing its log, so the log is complete.
		fHost.destroy();
		fHost.waitFor();
		System.out.println(new String(Files.readAllBytes(fFolder.resolve("host.log"))));
		fDirectory.shutDown(true);
	}

	@Test
	public void passesOverADomainControllerThatDoesNotAnswer() throws Exception {
		HostClient browser = new HostClient();
		browser.get("/", "User-Agent", HostClient.MSIE);
		// dc1.corp.local, tried first, does not answer: the filter passes over it to dc2.corp.local
		assertEquals(302, browser.signOnByNtlm("/?os_destination=/", "alice", "alice-secret").statusCode());
		assertEquals("Logged in: alice\nFull name: Alice Archer\nEmail: alice.archer@corp.local\n"
				+ "Groups: [confluence-users]\n", browser.get("/", "User-Agent", HostClient.MSIE).body());
	}
}
