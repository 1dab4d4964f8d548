/*
 * Drives the HTTP server on local port 8080 as a browser would, through one HttpClient per
 * instance whose cookie manager keeps the session across requests. get sends a GET with extra
 * headers; signOnByNtlm builds on it to run the three-request NTLM handshake with the jcifs
 * message classes; login posts the form. The client is built without a redirect policy, so a 302
 * comes back to the caller instead of being followed, which lets tests check its Location.
 */
package sk.garlator.ntlm;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * A browser for the stand-in host: keeps its session cookie, follows no redirect.
 */
public class HostClient
{
  /**
   * Sent as User-Agent wherever the server must treat the client as MSIE; NTLMSignOnTest shows
   * that other agents are never asked for NTLM.
   */
  public static final String MSIE = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)";

  /**
   * Cookies live per instance, so each new HostClient starts a new session.
   */
  private final HttpClient fClient = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_1_1)
      .cookieHandler(new CookieManager())
      .build();

  /**
   * @param headers - names and values in turn
   */
  public HttpResponse<String> get( String path, String... headers ) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path));
    // headers must have an even length; an odd count ends in ArrayIndexOutOfBoundsException.
    for ( int i = 0; i < headers.length; i += 2 ) {
      request.header(headers[i], headers[i + 1]);
    }
    return fClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * An MSIE browser's NTLM sign-on at path: asked for NTLM, it sends its negotiation, then its
   * answer to the challenge, computed from the password.
   *
   * @return the answer to the last step
   */
  public HttpResponse<String> signOnByNtlm( String path, String user, String password ) throws Exception
  {
    HttpResponse<String> asked = get(path, "User-Agent", MSIE);
    // The first request must be answered with the bare NTLM header; anything else fails with the
    // status and body in the message.
    if ( !"NTLM".equals(asked.headers().firstValue("WWW-Authenticate").orElse(null)) ) {
      throw new AssertionError("not asked for NTLM: " + asked.statusCode() + " " + asked.body());
    }
    Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), "CORP", "WORKSTATION");
    // Sent on the same client, so the session cookie ties the three requests of the handshake
    // together.
    HttpResponse<String> challenged = get(path, "User-Agent", MSIE,
        "Authorization", "NTLM " + Base64.encode(type1.toByteArray()));
    // substring(5) drops the leading "NTLM ", leaving the Base64 type 2 message; get() throws
    // NoSuchElementException when no challenge came.
    String challenge = challenged.headers().firstValue("WWW-Authenticate").get().substring(5);
    // The type 3 answer is computed from the server's challenge and the password, so the password
    // itself is never sent.
    Type3Message type3 = new Type3Message(new Type2Message(Base64.decode(challenge)), password,
        "CORP", user, "WORKSTATION", 0);
    return get(path, "User-Agent", MSIE, "Authorization", "NTLM " + Base64.encode(type3.toByteArray()));
  }

  public HttpResponse<String> login( String username, String password ) throws Exception
  {
    // Both fields are URL-encoded as UTF-8, so an & or = in a password cannot split the form.
    String form = "os_username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) +
        "&os_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/login"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form))
        .build();
    return fClient.send(request, HttpResponse.BodyHandlers.ofString());
  }
}
