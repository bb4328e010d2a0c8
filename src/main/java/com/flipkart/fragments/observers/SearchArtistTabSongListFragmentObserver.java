/*
 * Lets the artist song-list fragment tell its observer to hide or show filters or show reset,
 * along with extra data.
 */
package com.flipkart.fragments.observers;

import com.flipkart.fragments.SearchArtistTabSongListFragment;

public interface SearchArtistTabSongListFragmentObserver {	
	public enum TSongListEvent {
		EEventHideFilters,
		EEventShowFilters,
		EEventShowReset,
	};

	public void offerSongListFragmentEvent(SearchArtistTabSongListFragment pSource, TSongListEvent pEvent, Object pData);
}
