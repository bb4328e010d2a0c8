/*
 * Lets a FilterFragment tell its observer that a filter was selected or cleared, along with
 * optional data.
 */
package com.flipkart.fragments.observers;

import com.flipkart.fragments.FilterFragment;

public interface SearchArtistTabSongFilterFragmentObserver {
	public enum TFilterEvent {
		EEventFilterSelected,
		EEventFilterCleared,
	};

	public void offerFilterFragmentEvent(FilterFragment pSource, TFilterEvent pEvent, Object pData);
}
