/*
 * Stand-in for Confluence's Seraph authenticator: the user logged in is kept in the session under
 * seraph_defaultauthenticator_user; login checks the password stored with the user.
 */
package com.atlassian.confluence.user;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.spring.container.ContainerManager;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ConfluenceAuthenticator {

	private static final Logger LOG = Logger.getLogger(ConfluenceAuthenticator.class);

	public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

	public Principal getUser(HttpServletRequest request) {
		return getUser(request, null);
	}

	/**
	 * Only the session is read here; Seraph's DefaultAuthenticator also tries the remember-me
	 * cookie when the session holds no user.
	 */
	public Principal getUser(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (Principal) session.getAttribute(LOGGED_IN_KEY);
	}

	public Principal getUser(String username) {
		return getUserAccessor().getUser(username);
	}

	/**
	 * rememberMe and response are ignored here, whereas Seraph's DefaultAuthenticator sets a
	 * remember-me cookie when rememberMe is true.
	 */
	public boolean login(HttpServletRequest request, HttpServletResponse response, String username,
			String password, boolean rememberMe) throws AuthenticatorException {
		if (!getUserAccessor().authenticate(username, password)) {
			LOG.info("Login refused for " + username);
			return false;
		}
		request.getSession().setAttribute(LOGGED_IN_KEY, getUser(username));
		return true;
	}

	public UserAccessor getUserAccessor() {
		return (UserAccessor) ContainerManager.getComponent("userAccessor");
	}
}
