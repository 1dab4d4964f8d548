/*
 * Stand-in for Confluence's ContainerManager: the one ContainerContext of this JVM.
 */
package com.atlassian.spring.container;

public class ContainerManager {

	private static final ContainerManager gInstance = new ContainerManager();

	private final ContainerContext fContainerContext = new ContainerContext();

	public static ContainerManager getInstance() {
		return gInstance;
	}

	public ContainerContext getContainerContext() {
		return fContainerContext;
	}

	public static Object getComponent(String name) {
		return gInstance.fContainerContext.getComponent(name);
	}
}
