/*
 * Stand-in for Confluence's ContainerContext: the components by name, registered by the host.
 */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerContext {

	private final Map<String, Object> fComponents = new ConcurrentHashMap<String, Object>();

	public Object getComponent(String name) {
		return fComponents.get(name);
	}

	public void registerComponent(String name, Object component) {
		fComponents.put(name, component);
	}
}
