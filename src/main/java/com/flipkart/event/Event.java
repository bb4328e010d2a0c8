package com.flipkart.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of all events: a payload map filled by the subclass and an optional context.
 */
public abstract class Event {
	protected Map<String, Object> args = new HashMap<String, Object>();
	protected EventContext context;

	public Map<String, Object> getArgs() {
		return args;
	}

	public EventContext getEventContext() {
		return context;
	}
}
