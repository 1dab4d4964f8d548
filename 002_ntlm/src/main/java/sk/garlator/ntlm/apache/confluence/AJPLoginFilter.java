package sk.garlator.ntlm.apache.confluence;

import com.atlassian.seraph.config.SecurityConfig;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import sk.garlator.ntlm.SessionHelper;

public class AJPLoginFilter implements Filter {

	private static final Category LOG = Logger
			.getLogger(AJPLoginFilter.class);

	private SecurityConfig securityConfig = null;
	private FilterConfig filterConfig = null;

	/**
	 * Pull the security config from the config object.
	 */
	protected SecurityConfig getSecurityConfig() {
		// The Seraph config is read from the servlet context on first use, so init must have
		// stored filterConfig before any request arrives.
		if (securityConfig == null) {
			securityConfig = (SecurityConfig) filterConfig.getServletContext()
					.getAttribute("seraph_config");
		}
		return securityConfig;
	}

	/**
	 * This doFilter() is triggered when the user hits any part of Confluence.
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest hreq = (HttpServletRequest) req;
		// The already-filtered mark is set only on a successful username, so failed requests are
		// re-examined each time.
		boolean alreadyFiltered = SessionHelper.isAlreadyFilter(hreq);

		// Apache has already authenticated and we have a user
		if (!alreadyFiltered && getSecurityConfig().getController()
				.isSecurityEnabled()) {

			String username = SessionHelper.getRemoteUser(hreq);
			
			LOG.debug("AJP provided username is " + username);
			// An empty remote user is treated the same as a missing one and marks the request
			// FAILED.
			if (username != null && !username.isEmpty()) {
				LOG.debug("I think user " + username + " is valid");
				SessionHelper.setNtlmStatus(hreq, SessionHelper.NTLM_STATUS_SUCCESS);
				SessionHelper.setNtlmUsername(hreq, username);
				SessionHelper.setAlreadyFilter(hreq);
			} else {
				LOG.error("AJP provided no username, authentication failed.");
				SessionHelper.setNtlmStatus(hreq, SessionHelper.NTLM_STATUS_FAILED);
			}
			
			// This second lookup only logs; it does not change the NTLM status set above.
			username = SessionHelper.getAuthenticatedUser(hreq);
			if (username == null || username.isEmpty()) {
				LOG.error("Authenticator provided no username, authentication failed.");
			}
			
		} else {
			LOG.debug("request already filtered (" + hreq.getServletPath() + ")");
		}


		// Exceptions from the rest of the chain are logged and passed on to the container.
		try {
			chain.doFilter(hreq, res);
		} catch (Exception e) {
			LOG.error("Unhandled Exception follow on chain of filters: " + e.getLocalizedMessage());
			throw e;
		}
	}


	/**
	 * Called one time during startup of the filter.
	 */
	public void init(FilterConfig aConfig) {

		this.filterConfig = aConfig;
	}


	public void destroy() {

	}

}
