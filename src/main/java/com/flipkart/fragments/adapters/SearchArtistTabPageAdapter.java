/*
 * Supplies a two-page pager for one artist: page 0 is a song list built from the track-list URL,
 * and page 1 is an album list built from the album-list URL. Both pages also get the artist name.
 * The constructor stores these three strings, and getItem builds a new fragment from them whenever
 * the pager asks for a page.
 */
package com.flipkart.fragments.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.flipkart.fragments.SearchArtistTabAlbumListFragment;
import com.flipkart.fragments.SearchArtistTabSongListFragment;

public class SearchArtistTabPageAdapter extends FragmentStatePagerAdapter{
	String 		iTrackListUrl;
	String 		iAlbumListUrl;
	String      iArtistName;
	Bundle		iIntentData;

	public SearchArtistTabPageAdapter(FragmentManager fm, String tracklisturl, String albumlisturl, String artistName) {
	  super(fm);
	  iTrackListUrl = tracklisturl;
	  iAlbumListUrl = albumlisturl;
	  iArtistName   = artistName;
  }

	@Override
	public int getCount() {
		// Must match the cases in getItem, since any other position would get a null fragment.
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment lFragment = null;

		switch(position){
		case 0: 
			lFragment = SearchArtistTabSongListFragment.newInstance(iTrackListUrl, iArtistName);
			break;
		case 1:
			lFragment = SearchArtistTabAlbumListFragment.newInstance(iAlbumListUrl, iArtistName);
			break;
		}
		return lFragment;
	}
}
