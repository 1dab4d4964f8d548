package com.zalsalin.confluence.net.ldap;

import java.util.List;

/**
 * The details of one user found in the directory.
 */
public class LDAPUser {

	/**
	 * Full name as "First Last".
	 */
	public static final int FULL_NAME_FIRST_LAST = 0;

	/**
	 * Full name as "Last, First".
	 */
	public static final int FULL_NAME_LAST_FIRST = 1;

	private String fUserId;

	private String fFirstName;

	private String fLastName;

	private String fEmail;

	private List<String> fMailAliases;

	/**
	 * Only FULL_NAME_LAST_FIRST changes the order; 0 or any other value gives "First Last".
	 */
	private int fFullNameFormat = FULL_NAME_FIRST_LAST;

	public String getUserId() {
		return fUserId;
	}

	public void setUserId(String userId) {
		fUserId = userId;
	}

	public String getFirstName() {
		return fFirstName;
	}

	public void setFirstName(String firstName) {
		fFirstName = firstName;
	}

	public String getLastName() {
		return fLastName;
	}

	public void setLastName(String lastName) {
		fLastName = lastName;
	}

	public String getEmail() {
		return fEmail;
	}

	public void setEmail(String email) {
		fEmail = email;
	}

	/**
	 * Null until setMailAliases is called, and then the very list that was given.
	 */
	public List<String> getMailAliases() {
		return fMailAliases;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show here too.
	 */
	public void setMailAliases(List<String> mailAliases) {
		fMailAliases = mailAliases;
	}

	public void setFullNameFormat(int fullNameFormat) {
		fFullNameFormat = fullNameFormat;
	}

	/**
	 * Builds the full name by the format: "First Last", or "Last, First" for format 1. A missing
	 * part is left out, and with neither part the full name is null.
	 */
	public String getFullName() {
		if (fFirstName == null || fLastName == null) {
			return fFirstName != null ? fFirstName : fLastName;
		}
		// With first name "Alice" and last name "Archer", format 1 gives "Archer, Alice" and any
		// other format "Alice Archer".
		if (fFullNameFormat == FULL_NAME_LAST_FIRST) {
			return fLastName + ", " + fFirstName;
		}
		return fFirstName + " " + fLastName;
	}
}
