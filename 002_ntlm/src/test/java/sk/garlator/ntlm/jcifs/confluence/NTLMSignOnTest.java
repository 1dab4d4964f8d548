package sk.garlator.ntlm.jcifs.confluence;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.garlator.ntlm.HostClient;
import sk.garlator.ntlm.HostTestCase;

/**
 * NTLMFilter and NTLMAwareAuthenticator in the stand-in host, in ntlm mode.
 */
public class NTLMSignOnTest extends HostTestCase {

	@BeforeClass
	public static void startInNtlmMode() throws Exception {
		start("ntlm");
	}

	@Test
	public void neverAsksABrowserThatIsNotMsie() throws Exception {
		HostClient browser = new HostClient();
		String firefox = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> page = browser.get("/", "User-Agent", firefox);
			assertEquals(200, page.statusCode());
			assertEquals("Nobody is logged in.\n", page.body());
		}
	}
}
