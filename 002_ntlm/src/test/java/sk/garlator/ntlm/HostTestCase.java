/*
 * Base class for the sign-on tests: a subclass's @BeforeClass calls start with its mode, which
 * starts the directory and the host and registers an eventManager that records each published
 * event as its toString text. stop shuts both down after the class, and each test begins with the
 * event list cleared, so counts cover that test only. The inherited form-login test runs once per
 * mode.
 */
package sk.garlator.ntlm;

import static org.junit.Assert.assertEquals;

import com.atlassian.event.EventManager;
import com.atlassian.spring.container.ContainerManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import stubs.DirectoryStandIn;
import stubs.StandInHost;

/**
 * The directory stand-in and the stand-in host in one mode, with the events published kept in
 * fEvents; and the form login, which both authenticators take.
 */
public abstract class HostTestCase
{
  protected static InMemoryDirectoryServer fDirectory;
  private static Server fHost;
  /**
   * CopyOnWriteArrayList because events are added on the host's request threads while the test
   * thread reads the list.
   */
  protected static final List<String> fEvents = new CopyOnWriteArrayList<String>();

  protected static void start( String mode ) throws Exception
  {
    fDirectory = DirectoryStandIn.start();
    fHost = StandInHost.start(mode);
    ContainerManager.getInstance().getContainerContext().registerComponent("eventManager", new EventManager() {
      public void publishEvent(Object event) {
        fEvents.add(event.toString());
      }
    });
  }

  @AfterClass
  public static void stop() throws Exception
  {
    fHost.stop();
    fDirectory.shutDown(true);
  }

  @Before
  public void forgetEvents()
  {
    fEvents.clear();
  }

  @Test
  public void formLoginChecksThePasswordAndProcessesTheUser() throws Exception
  {
    HostClient browser = new HostClient();
    assertEquals("Login refused.\n", browser.login("bob", "wrong").body());
    assertEquals("Logged in: bob\n", browser.login("bob", StandInHost.BOB_PASSWORD).body());
    assertEquals("Logged in: bob\nFull name: Bob Baker\nEmail: bob.baker@corp.local\n" +
        "Groups: [confluence-users]\n", browser.get("/").body());
    // Only the successful login publishes an event; the refused one adds none.
    assertEquals(1, fEvents.size());
  }
}
