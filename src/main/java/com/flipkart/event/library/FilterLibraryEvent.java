/*
 * Stores a StorageManager filter in the inherited arguments under the filter key.
 */
package com.flipkart.event.library;

import com.flipkart.event.Event;
import com.flipkart.storage.StorageManager;

public class FilterLibraryEvent extends Event{

	public static String KEY_FILTER = "filter";
	public FilterLibraryEvent(StorageManager.Filter filter)
	{
		this.args.put(KEY_FILTER,filter);
	}
}
