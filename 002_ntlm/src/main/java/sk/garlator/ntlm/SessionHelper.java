/*
 * Reads and writes the state the NTLM login code keeps between calls: the NTLM status and
 * username, a per-request already-filtered flag, and the Seraph session attributes that hold the
 * logged-in user. All session access uses getSession(false), so none of these methods creates a
 * session. Status and username are stored in the session when one exists and otherwise in request
 * attributes, and the getters check the session first, then fall back to the request.
 */
package sk.garlator.ntlm;

import com.atlassian.seraph.config.SecurityConfig;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Simple wrapper to hide session operations
 */
public class SessionHelper
{
  /**
   * Request-scoped, so the flag lasts only for the current request.
   */
  protected static final String ALREADY_FILTERED = "loginfilter.already.filtered";
  public static final String NTLM_STATUS_KEY = "sk.garlator.ntlm.apache.confluence.NTLM_STATUS";
  public static final String NTLM_USERNAME_KEY = "sk.garlator.ntlm.apache.confluence.NTLM_USERNAME";
  /**
   * ConfluenceUserHelper.processUser redirects to os_destination only when the status equals
   * SUCCESS.
   */
  public static final String NTLM_STATUS_FAILED = "FAILED";
  public static final String NTLM_STATUS_SUCCESS = "SUCCESS";


  /**
   * Asks the authenticator held by the Seraph config in the seraph_config context attribute for
   * the request's user; returns null when there is no session or no user.
   */
  public static String getAuthenticatedUser(HttpServletRequest _req)
  {
    HttpSession session = _req.getSession(false);
    if (null != session)
    {
      SecurityConfig securityConfig =
              (SecurityConfig) session.getServletContext()
                                      .getAttribute("seraph_config");

      Principal user = securityConfig.getAuthenticator().getUser(_req);
      if (null != user)
      {
        return user.getName();
      }
    }

    return null;
  }

  public static String getRemoteUser(HttpServletRequest _req)
  {
    return _req.getRemoteUser();
  }

  public static String getNtlmStatus(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    String status = null;

    if (null != session) {
      status = (String) session.getAttribute(NTLM_STATUS_KEY);
    }

    if (null == status) {
      status = (String) request.getAttribute(NTLM_STATUS_KEY);
    }

    return status;
  }

  public static String getNtlmUsername(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);
    String username = null;

    if (null != session) {
      username = (String) session.getAttribute(NTLM_USERNAME_KEY);
    }

    if (null == username) {
      username = (String) request.getAttribute(NTLM_USERNAME_KEY);
    }

    return username;
  }

  public static boolean isAlreadyFilter(HttpServletRequest request)
  {
    if (null != request.getAttribute(ALREADY_FILTERED))
    {
      return true;
    }

    return false;
  }

  /**
   * A value set before a session exists stays on the request only and is not copied into a session
   * created afterwards.
   */
  public static void setNtlmStatus(HttpServletRequest request, String status)
  {
    HttpSession session = request.getSession(false);

    if (null != session) {
      session.setAttribute(NTLM_STATUS_KEY, status);
    }
    else {
      request.setAttribute(NTLM_STATUS_KEY, status);
    }
  }

  public static void setNtlmUsername(HttpServletRequest request, String name)
  {
    HttpSession session = request.getSession(false);

    if (null != session) {
      session.setAttribute(NTLM_USERNAME_KEY, name);
    }
    else {
      request.setAttribute(NTLM_USERNAME_KEY, name);
    }
  }

  public static void setAlreadyFilter(HttpServletRequest request)
  {
    request.setAttribute(ALREADY_FILTERED, Boolean.TRUE);
  }

  /**
   * Stores the principal under the session keys used by Seraph's default authenticator and clears
   * its logged-out entry; with no session nothing is stored.
   */
  public static void setDefaultUsername(HttpServletRequest request, Principal user ) {
    HttpSession session = request.getSession(false);
    if ( null != session ) {
      session.setAttribute("seraph_defaultauthenticator_user", user);
      session.setAttribute("seraph_defaultauthenticator_logged_out_user", null);
    }
  }

}
