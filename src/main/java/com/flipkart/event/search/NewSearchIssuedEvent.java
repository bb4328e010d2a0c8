/*
 * Declares only the argument key for a search query; the class itself puts no arguments.
 */
package com.flipkart.event.search;

import com.flipkart.event.Event;

public class NewSearchIssuedEvent extends Event
{
	public static String KKeySearchQuery = "query";
}
