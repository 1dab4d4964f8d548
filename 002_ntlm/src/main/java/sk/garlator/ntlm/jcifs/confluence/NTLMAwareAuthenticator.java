package sk.garlator.ntlm.jcifs.confluence;

import com.atlassian.confluence.user.ConfluenceAuthenticator;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.zalsalin.confluence.net.ldap.LDAPException;

import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.Config;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import sk.garlator.ntlm.ConfluenceUserHelper;
import sk.garlator.ntlm.NTLMAuthConfiguration;

/**
 * Authenticator for Confluence based on Seraph
 * 
 * This Authenticator sets up and performs NTLM authentication
 * 
 */
public class NTLMAwareAuthenticator extends ConfluenceAuthenticator {

	private static final Category LOG = Logger
			.getLogger(NTLMAwareAuthenticator.class);

	private static final long serialVersionUID = 1L;

	private ConfluenceUserHelper fUserHelper;
	private NTLMAuthConfiguration fConfigHelper;

	public NTLMAwareAuthenticator() throws LDAPException {
		LOG.info("Hello from the NTLMAwareAuthenticator");

		fConfigHelper = NTLMAuthConfiguration.getInstance();
		// jcifs properties are pushed at construction, so changes to the configuration need a new
		// authenticator instance to take effect.
		initJcifs();
	}

	private void initJcifs() {
		Set<Object> keys = fConfigHelper.getKeySet();
		Iterator iterator = keys.iterator();

		// Pass every jcifs* configuration key on to jcifs
		while (iterator.hasNext()) {
			String aKey = (String) iterator.next();
			// Only keys with the jcifs prefix are forwarded; other configuration keys stay with
			// this plugin. Every key must be a String or the cast above fails.
			if (aKey.startsWith("jcifs")) {
				String value = fConfigHelper.getStringValueForKey(aKey);
				LOG.debug("Setting JCifs property '" + aKey + "' : " + value);
				Config.setProperty(aKey, value);
			}
		}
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
		// getSession() creates a session when none exists, so the null branch below is not reached
		// through the usual servlet API.
		HttpSession session = request.getSession();

		String status = null;
		if (session == null) {
			retUser = super.getUser(request, response);

		} else {
			if (session.getAttribute(LOGGED_IN_KEY) != null) {
				retUser = (Principal) session
						.getAttribute(LOGGED_IN_KEY);
			} else {
				// Ok, reach into the session and get the status of the NTLM
				// authentication - retrieved from NTLMFilter
				status = NTLMFilter.getNtlmStatus(session);
				if (status != null && status.equals(NTLMFilter.NTLMKEYS.NTLM_STATUS_SUCCESS)) {
					String aUsername = NTLMFilter.getNtlmUsername(session);

					// The username is looked up by name only; the password is not checked again
					// here.
					retUser = super.getUser(aUsername);
					LOG.debug("Found NTLM authentication information (NTLM worked) for: " + aUsername);
					this.getUserHelper().processUser(request, response, retUser, aUsername);
				} else {
					LOG.debug("Falling through to Form based login");
					retUser = super.getUser(request, response);
				}
			}
		}
		return retUser;
	}

	/**
	 * Get the user helper class
	 */
	public ConfluenceUserHelper getUserHelper() {
		LOG.debug("getUserHelper()");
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

		// Now, if the user is valid and it wasn't by NTLM info in the session,
		// then do the group join and user/email syncing
		Principal user = super.getUser(username);
		// Calling getSession() here may create a session just to read the status, which then
		// returns null and counts as a non-NTLM login.
		String ntlmState = NTLMFilter.getNtlmStatus(request.getSession());

		boolean alreadyAuthenticatedByNTLM = ntlmState != null ? ntlmState
				.equals(NTLMFilter.NTLMKEYS.NTLM_STATUS_SUCCESS) : false;
		if (success && !alreadyAuthenticatedByNTLM) {
			LOG.info("Non NTLM login detected, processing user for group joining, username/email synchronization");
			this.getUserHelper().processUser(request, response, user, username);
		}

		return success;
	}
}
