package com.flipkart.event.search;

import com.flipkart.components.SearchFilterElement;
import com.flipkart.event.Event;

/**
 * Fired when a search filter element is selected.
 */
public class SearchFilterSelectedEvent extends Event
{
	public static String KEY_SearchFilterElement = "search_filter_element"; //SearchFilterElement

	public SearchFilterSelectedEvent(final SearchFilterElement filter)
	{
		// Each event carries exactly one selected element, under KEY_SearchFilterElement.
		getArgs().put(KEY_SearchFilterElement, filter);
	}
}
