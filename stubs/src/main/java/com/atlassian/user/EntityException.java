/*
 * Stand-in for atlassian-user's EntityException: a user or group operation failed.
 */
package com.atlassian.user;

public class EntityException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntityException(String message) {
		super(message);
	}
}
