/*
 * Carries no arguments; its empty constructor adds nothing to the inherited map.
 */
package com.flipkart.event.library;

import com.flipkart.event.Event;

public class LibraryUpdatedEvent extends Event{

	
	public LibraryUpdatedEvent()
	{

	}
}
