/*
 * Runs the host in ajp mode, where the user name arrives in a REMOTE_USER request header. The
 * tests check that such a user is created or updated from the directory and logged in, that
 * os_destination turns the sign-on into a redirect, and that an empty or missing header logs
 * nobody in. The last one builds a ConfluenceUserHelper while the directory is down and checks
 * that it then creates no user.
 */
package sk.garlator.ntlm.apache.confluence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Request;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

import sk.garlator.ntlm.ConfluenceUserHelper;
import sk.garlator.ntlm.HostClient;
import sk.garlator.ntlm.HostTestCase;
import sk.garlator.ntlm.NTLMAuthConfiguration;

/**
 * AJPLoginFilter and AJPAwareAuthenticator in the stand-in host, in ajp mode.
 */
public class AJPSignOnTest extends HostTestCase {

	@BeforeClass
	public static void startInAjpMode() throws Exception {
		start("ajp");
	}

	@Test
	public void createsTheRemoteUserFromLdapAndRedirects() throws Exception {
		HostClient browser = new HostClient();
		// os_destination makes the sign-on answer with a 302 to that path instead of the page.
		HttpResponse<String> signOn = browser.get("/?os_destination=/", "REMOTE_USER", "alice");
		assertEquals(302, signOn.statusCode());
		assertEquals("http://127.0.0.1:8080/", signOn.headers().firstValue("Location").get());
		assertEquals("Logged in: alice\nFull name: Alice Archer\nEmail: alice.archer@corp.local\n"
				+ "Groups: [confluence-users]\n", browser.get("/", "REMOTE_USER", "alice").body());
		// The first recorded event must be the login of this user.
		assertTrue(fEvents.toString(), fEvents.get(0).startsWith("LoginEvent[user=alice, session="));
		// the created user has no password that anybody knows for the form
		assertEquals("Login refused.\n", new HostClient().login("alice", "ignorePassword").body());
	}

	@Test
	public void updatesAnExistingUserFromLdap() throws Exception {
		assertEquals("Logged in: bob\nFull name: Bob Baker\nEmail: bob.baker@corp.local\n"
				+ "Groups: [confluence-users]\n", new HostClient().get("/", "REMOTE_USER", "bob").body());
	}

	@Test
	public void refusesARequestWithoutRemoteUser() throws Exception {
		HostClient browser = new HostClient();
		// An empty header counts as no header; neither request publishes an event.
		assertEquals("Nobody is logged in.\n", browser.get("/", "REMOTE_USER", "").body());
		assertEquals("Nobody is logged in.\n", browser.get("/?os_destination=/").body());
		assertTrue(fEvents.isEmpty());
	}

	@Test
	public void aUserHelperStartedWithoutTheDirectoryCreatesNobody() throws Exception {
		UserAccessor accessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
		ConfluenceUserHelper helper;
		// Stops the directory listening so the helper's constructor cannot reach it;
		// startListening in finally brings it back for later tests even when the constructor
		// throws.
		fDirectory.shutDown(false);
		try {
			helper = new ConfluenceUserHelper(accessor, NTLMAuthConfiguration.getInstance());
		} finally {
			fDirectory.startListening();
		}
		// The helper then processes a user absent from the accessor; the assertion below shows it
		// creates nothing.
		helper.processUser(new Request(null, null), null, null, "carol");
		assertNull(accessor.getUser("carol"));
	}
}
