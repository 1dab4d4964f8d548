package sk.garlator.ntlm.apache.confluence;

import com.atlassian.confluence.user.ConfluenceAuthenticator;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.zalsalin.confluence.net.ldap.LDAPException;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import sk.garlator.ntlm.ConfluenceUserHelper;
import sk.garlator.ntlm.NTLMAuthConfiguration;
import sk.garlator.ntlm.SessionHelper;

/**
 * Authenticator for Confluence based on Seraph
 * 
 * This Authenticator picks up the user already authenticated by Apache (via AJP)
 * 
 */
public class AJPAwareAuthenticator extends ConfluenceAuthenticator {

	private static final Category LOG = Logger
			.getLogger(AJPAwareAuthenticator.class);

	private static final long serialVersionUID = 1L;

	private ConfluenceUserHelper fUserHelper;
	private NTLMAuthConfiguration fConfigHelper;

	public AJPAwareAuthenticator() throws LDAPException {
		LOG.info("Hello from the AJPAwareAuthenticator");

		fConfigHelper = NTLMAuthConfiguration.getInstance();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.atlassian.seraph.auth.DefaultAuthenticator#getUser(javax.servlet
	 * .http.HttpServletRequest)
	 */
	public Principal getUser(HttpServletRequest request) {
		// Passing a null response means the two-argument getUser below must not rely on the
		// response being present when called through this path.
		return getUser(request, null);
	}

	/*
	 * Override the base class getUser and add in our NTLM'izzle
	 * 
	 * @see
	 * com.atlassian.seraph.auth.DefaultAuthenticator#getUser(javax.servlet
	 * .http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public Principal getUser(HttpServletRequest request,
			HttpServletResponse response) {
		// If we already have a user in the session, return that info
		// to the user.
		Principal retUser = null;
		// getSession(false) avoids creating a session just to look for a cached user; a request
		// without a session goes straight to the NTLM status check.
		HttpSession session = request.getSession(false);

		String status = null;
		if (session != null
				&& (session.getAttribute(LOGGED_IN_KEY) != null)) {
			// A user already stored by Seraph in the session wins, so the request attributes set
			// by AJPLoginFilter are only consulted before the first successful lookup.
			retUser = (Principal) session
					.getAttribute(LOGGED_IN_KEY);
		} else {
			// Ok, reach into the request and get the status of the NTLM
			// authentication - set by AJPLoginFilter
			status = SessionHelper.getNtlmStatus(request);
			String aUsername = SessionHelper.getNtlmUsername(request);
		
			LOG.debug("NTLM status provided from filter to authenticator is " + status
							+ " with user " + aUsername
							+ " and request user " + SessionHelper.getRemoteUser(request));

			// Only the exact string "SUCCESS" counts; null, "FAILED" or any other value falls back
			// to the normal Seraph lookup.
			if (status != null && status.equals(SessionHelper.NTLM_STATUS_SUCCESS)) {
				retUser = super.getUser(aUsername);
				LOG.debug("Found NTLM authentication information (NTLM worked) for: " + aUsername);
				// getUserHelper() returns null when no UserAccessor is available, and this call
				// would then throw.
				this.getUserHelper().processUser(request, response, retUser, aUsername);
			} else {
				LOG.debug("Falling through to Form based login - get user from getRemoteUser hack");
				retUser = super.getUser(request, response);
			}
		}
		return retUser;
	}

	/**
	 * Get the user helper class
	 */
	public ConfluenceUserHelper getUserHelper() {
		LOG.debug("getUserHelper()");
		// The helper is built lazily because the UserAccessor may not be available when the
		// constructor runs; it stays null, and is retried on later calls, until one is.
		if (fUserHelper == null) {
			UserAccessor ua = getUserAccessor();
			if (ua != null) {
				fUserHelper = new ConfluenceUserHelper(ua, fConfigHelper);
			} else {
				LOG.error("Cannot create ConfluenceUserHelper, getUserAccessor() returned null.  Cannot get groups.");
			}
		}
		return fUserHelper;
	}

	/**
	 * This method is called if local authentication (not via NTLM) occurred and
	 * it should be used to join this user to the specified LDAP groups.
	 */
	@Override
	public boolean login(HttpServletRequest request,
			HttpServletResponse response, String username, String password,
			boolean rememberMe) throws AuthenticatorException {
		// call login to get the result
		boolean success = super.login(request, response, username, password,
				rememberMe);

		// Now, if the user is valid and it wasn't by NTLM info in the request,
		// then do the group join and user/email syncing
		Principal user = super.getUser(username);
		String ntlmState = SessionHelper.getNtlmStatus(request);

		// A null status means the filter never marked this request, which is treated as not
		// NTLM-authenticated.
		boolean alreadyAuthenticatedByNTLM = ntlmState != null ? ntlmState
				.equals(SessionHelper.NTLM_STATUS_SUCCESS) : false;
		if (success && !alreadyAuthenticatedByNTLM) {
			LOG.info("Non NTLM login detected, processing user for group joining, username/email synchronization");
			// Group joining and syncing run only for a successful form login, because NTLM logins
			// are already processed in getUser.
			this.getUserHelper().processUser(request, response, user, username);
		}

		return success;
	}
}
