/*
 * Carries no arguments; its empty constructor leaves the inherited map as it is.
 */
package com.flipkart.event.search;

import com.flipkart.event.Event;

public class RemoveSearchFilterEvent extends Event
{
	public RemoveSearchFilterEvent() {}
}
