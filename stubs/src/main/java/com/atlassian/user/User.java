/*
 * Stand-in for Confluence's user (atlassian-user): a name, a full name and an email, as a Principal.
 */
package com.atlassian.user;

import java.security.Principal;

public class User implements Principal {

	private final String fName;

	private String fFullName;

	private String fEmail;

	public User(String name, String fullName, String email) {
		fName = name;
		fFullName = fullName;
		fEmail = email;
	}

	public String getName() {
		return fName;
	}

	public String getFullName() {
		return fFullName;
	}

	public void setFullName(String fullName) {
		fFullName = fullName;
	}

	public String getEmail() {
		return fEmail;
	}

	public void setEmail(String email) {
		fEmail = email;
	}

	public String toString() {
		return fName;
	}
}
