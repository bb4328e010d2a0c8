/*
 * Stores a search filter and a result count through getArgs. The int count is autoboxed, so
 * readers get an Integer back under the result_count key.
 */
package com.flipkart.event.search;

import com.flipkart.components.SearchFilter;
import com.flipkart.event.Event;

/**
 * @see com.flipkart.event.search.ResetSearchSongFilterButtonEvent
 */
public class InitSearchSongFilterButtonEvent extends Event
{
	public static String KEY_ResultCount = "result_count"; //int
	public static String KEY_SearchFilter = "search_filter"; //SearchFilter

	public InitSearchSongFilterButtonEvent(SearchFilter filter, final int resultCount)
	{
		getArgs().put(KEY_SearchFilter, filter);
		getArgs().put(KEY_ResultCount, resultCount);
	}
}
