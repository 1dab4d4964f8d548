/*
 * Stand-in for Confluence's UserAccessor, in memory: users with their passwords, joined to the
 * groups of a GroupManager. getUser gives a copy, so a change is kept only by saveUser.
 */
package com.atlassian.confluence.user;

import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import java.util.HashMap;
import java.util.Map;

public class UserAccessor {

	private final GroupManager fGroupManager;

	private final Map<String, User> fUsers = new HashMap<String, User>();

	private final Map<String, String> fPasswords = new HashMap<String, String>();

	public UserAccessor(GroupManager groupManager) {
		fGroupManager = groupManager;
	}

	/**
	 * @return a copy of the user, or null when there is none of that name
	 */
	public synchronized User getUser(String name) {
		User user = fUsers.get(name);
		return user == null ? null : new User(user.getName(), user.getFullName(), user.getEmail());
	}

	/**
	 * Adds the user with its password and joins it to each of the groups that exist.
	 */
	public synchronized User addUser(String name, String password, String email, String fullName, String[] groups) {
		User user = new User(name, fullName, email);
		fUsers.put(name, user);
		fPasswords.put(name, password);
		try {
			for (String groupName : groups) {
				Group group = fGroupManager.getGroup(groupName);
				if (group != null) {
					fGroupManager.addMembership(group, user);
				}
			}
		} catch (EntityException e) {
			throw new IllegalStateException(e);
		}
		return getUser(name);
	}

	public synchronized void saveUser(User user) {
		fUsers.put(user.getName(), new User(user.getName(), user.getFullName(), user.getEmail()));
	}

	public synchronized boolean authenticate(String name, String password) {
		return password != null && password.equals(fPasswords.get(name));
	}
}
