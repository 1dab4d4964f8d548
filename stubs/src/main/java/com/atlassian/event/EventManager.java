/*
 * Stand-in for Confluence's EventManager: an event published is written to the log.
 */
package com.atlassian.event;

import org.apache.log4j.Logger;

public class EventManager {

	private static final Logger LOG = Logger.getLogger(EventManager.class);

	/**
	 * Only logs; no listener ever receives the event.
	 */
	public void publishEvent(Object event) {
		LOG.info("Published " + event);
	}
}
