package com.zalsalin.confluence.net.ldap;

/**
 * Thrown when the LDAP configuration cannot be read or no LDAP server can be used.
 */
public class LDAPException extends Exception {

	/**
	 * Fixed at 1, the default version for this exception class.
	 */
	private static final long serialVersionUID = 1L;

	public LDAPException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure behind the message as the cause, so its stack trace is kept.
	 */
	public LDAPException(String message, Throwable cause) {
		super(message, cause);
	}
}
