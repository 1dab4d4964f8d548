/*
 * Stand-in for Confluence's LoginEvent: who logged in, in which session, from where.
 */
package com.atlassian.confluence.event.events.security;

public class LoginEvent {

	private final Object fSource;

	private final String fUsername;

	private final String fSessionId;

	private final String fRemoteHost;

	private final String fRemoteIP;

	public LoginEvent(Object source, String username, String sessionId, String remoteHost, String remoteIP) {
		fSource = source;
		fUsername = username;
		fSessionId = sessionId;
		fRemoteHost = remoteHost;
		fRemoteIP = remoteIP;
	}

	public String toString() {
		return "LoginEvent[user=" + fUsername + ", session=" + fSessionId + ", remoteHost=" + fRemoteHost
				+ ", remoteIP=" + fRemoteIP + ", source=" + fSource.getClass().getName() + "]";
	}
}
