/*
 * Runs the host in ntlm mode and drives it with HostClient: an MSIE browser signing on with the
 * right password is redirected, logged in and recorded by one login event; a wrong password leaves
 * the session logged out and not asked again; a browser that is not MSIE is never challenged. The
 * last test uses SMBHelper directly to move from one domain controller to another.
 */
package sk.garlator.ntlm.jcifs.confluence;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import sk.garlator.ntlm.HostClient;
import sk.garlator.ntlm.HostTestCase;

/**
 * NTLMFilter and NTLMAwareAuthenticator in the stand-in host, in ntlm mode, with the SMB stand-in
 * (stubs/samba/start) as the domain controller.
 */
public class NTLMSignOnTest extends HostTestCase {

	@BeforeClass
	public static void startInNtlmMode() throws Exception {
		start("ntlm");
	}

	@Test
	public void signsOnAnMsieBrowserAndCreatesTheUserFromLdap() throws Exception {
		HostClient browser = new HostClient();
		assertEquals("Nobody is logged in.\n", browser.get("/", "User-Agent", HostClient.MSIE).body());
		HttpResponse<String> signedOn = browser.signOnByNtlm("/?os_destination=/", "alice", "alice-secret");
		assertEquals(302, signedOn.statusCode());
		assertEquals("http://127.0.0.1:8080/", signedOn.headers().firstValue("Location").get());
		assertEquals("Logged in: alice\nFull name: Alice Archer\nEmail: alice.archer@corp.local\n"
				+ "Groups: [confluence-users]\n", browser.get("/", "User-Agent", HostClient.MSIE).body());
		// Exactly one event: the sign-on and the page view after it log the user in once.
		assertEquals(1, fEvents.size());
		assertTrue(fEvents.get(0), fEvents.get(0).startsWith("LoginEvent[user=alice, session="));
	}

	@Test
	public void aWrongPasswordFailsForTheSession() throws Exception {
		HostClient browser = new HostClient();
		browser.get("/", "User-Agent", HostClient.MSIE);
		HttpResponse<String> refused = browser.signOnByNtlm("/?os_destination=/", "bob", "wrong");
		// The refused handshake ends with the page and status 200, not another challenge.
		assertEquals(200, refused.statusCode());
		assertEquals("Nobody is logged in.\n", refused.body());
		// FAILED: the session is not asked for NTLM again
		HttpResponse<String> next = browser.get("/", "User-Agent", HostClient.MSIE);
		assertEquals(200, next.statusCode());
		assertEquals("Nobody is logged in.\n", next.body());
		// A failed sign-on publishes no login event.
		assertTrue(fEvents.isEmpty());
	}

	@Test
	public void neverAsksABrowserThatIsNotMsie() throws Exception {
		HostClient browser = new HostClient();
		String firefox = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";
		// Two requests on one session, so a challenge held back until the second visit would also
		// be caught.
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> page = browser.get("/", "User-Agent", firefox);
			assertEquals(200, page.statusCode());
			assertEquals("Nobody is logged in.\n", page.body());
		}
	}

	@Test
	public void switchesToAnotherDomainControllerThatAnswers() throws Exception {
		SMBHelper smb = new SMBHelper("dc1.corp.local");
		// setDC returns true once the new controller is set, after which getDC reports that host.
		assertTrue(smb.setDC("dc2.corp.local"));
		assertEquals("dc2.corp.local", smb.getDC().getHostName());
	}
}
