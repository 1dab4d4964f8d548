/*
 * Stand-in for Confluence's group (atlassian-user): a name and the names of its members.
 */
package com.atlassian.user;

import java.util.Set;
import java.util.TreeSet;

public class Group {

	private final String fName;

	final Set<String> fMembers = new TreeSet<String>();

	Group(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}
}
