/*
 * Stand-in for Seraph's SecurityConfig, which the host puts under the servlet context attribute
 * seraph_config: the authenticator and the security controller.
 */
package com.atlassian.seraph.config;

import com.atlassian.confluence.user.ConfluenceAuthenticator;
import com.atlassian.seraph.controller.SecurityController;

public class SecurityConfig {

	private final ConfluenceAuthenticator fAuthenticator;

	private final SecurityController fController;

	public SecurityConfig(ConfluenceAuthenticator authenticator, SecurityController controller) {
		fAuthenticator = authenticator;
		fController = controller;
	}

	public ConfluenceAuthenticator getAuthenticator() {
		return fAuthenticator;
	}

	public SecurityController getController() {
		return fController;
	}
}
