/*
 * Stand-in for Confluence's GroupManager (atlassian-user), in memory.
 */
package com.atlassian.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GroupManager {

	private final Map<String, Group> fGroups = new TreeMap<String, Group>();

	public synchronized Group createGroup(String name) {
		return fGroups.computeIfAbsent(name, Group::new);
	}

	/**
	 * @return the group, or null when there is none of that name
	 */
	public synchronized Group getGroup(String name) throws EntityException {
		return fGroups.get(name);
	}

	public synchronized boolean hasMembership(Group group, User user) throws EntityException {
		return existing(group).fMembers.contains(user.getName());
	}

	public synchronized void addMembership(Group group, User user) throws EntityException {
		existing(group).fMembers.add(user.getName());
	}

	/**
	 * @return the names of the user's groups
	 */
	public synchronized List<String> getGroupNames(User user) {
		List<String> names = new ArrayList<String>();
		for (Group group : fGroups.values()) {
			if (group.fMembers.contains(user.getName())) {
				names.add(group.getName());
			}
		}
		return names;
	}

	private Group existing(Group group) throws EntityException {
		if (group == null || fGroups.get(group.getName()) != group) {
			throw new EntityException("No such group: " + group);
		}
		return group;
	}
}
