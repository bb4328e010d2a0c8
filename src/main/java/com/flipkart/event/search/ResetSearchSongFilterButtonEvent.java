/*
 * Stores an applied filter and a search result count through getArgs, the count autoboxed to
 * Integer. It parallels the init event but carries an already applied filter under different keys.
 */
package com.flipkart.event.search;

import com.flipkart.components.AppliedFilter;
import com.flipkart.event.Event;

/**
 * @see com.flipkart.event.search.InitSearchSongFilterButtonEvent
 */
public class ResetSearchSongFilterButtonEvent extends Event
{
	public static String KEY_SearchResultCount = "search_result_count"; //int
	public static String KEY_AppliedFilter = "applied_filter"; //AppliedFilter

	public ResetSearchSongFilterButtonEvent(final AppliedFilter filter, final int searchResultCount)
	{
		getArgs().put(KEY_AppliedFilter, filter);
		getArgs().put(KEY_SearchResultCount, searchResultCount);
	}
}
