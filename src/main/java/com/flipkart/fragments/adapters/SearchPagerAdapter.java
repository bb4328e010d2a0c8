/*
 * Drives a three-page search pager for songs, albums and artists, and getItem builds each page's
 * fragment from the query stored at construction. Each fragment it builds is also recorded in a
 * SparseArray keyed by position. destroyItem drops that entry after the base class has torn the
 * page down, so getFragment returns the live fragment for a page, or null if the pager does not
 * currently hold it.
 */
package com.flipkart.fragments.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.flipkart.commonlib.Logger;
import com.flipkart.fragments.SearchAlbumListFragment;
import com.flipkart.fragments.SearchArtistListFragment;
import com.flipkart.fragments.SearchSongTabFragment;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {
  /**
   * These public indices match the cases in getItem and the total of 3 from getCount.
   */
  public static final int  SONGS_PAGE_POSITION =   0;
  public static final int  ALBUMS_PAGE_POSITION =  1;
  public static final int  ARTISTS_PAGE_POSITION = 2;
 
  private static String  TAG =   SearchPagerAdapter.class.getSimpleName();
  /**
   * Held per instance, so each adapter's later getItem calls use the query it was created with.
   */
  private String  iSearchQuery ;
  
  
  //To keep track of all the Fragments in the Pager
  protected SparseArray<Fragment> iPageReferenceArray;
  
	public SearchPagerAdapter(FragmentManager fm, String searchQuery) {
		super(fm);
		iSearchQuery 		= searchQuery;
		iPageReferenceArray = new SparseArray<Fragment>();		
	}
	
	@Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
    // Keeps getFragment from handing back a fragment whose page has been destroyed.
    iPageReferenceArray.remove(position);
  }
	
	
	public Fragment getFragment(int index) {
    return iPageReferenceArray.get(index);
	}
	
	
	@Override
	public int getCount() {
		 return 3;
	}
 
		@Override
	public Fragment getItem(int position) {
		Fragment lFragment = null;

		Logger.verbose(TAG, "getItem::Pos 1");
		switch(position){
		case 0: 
			Logger.verbose(TAG, "getItem::Pos 2");
			lFragment = SearchSongTabFragment.newInstance(iSearchQuery);	
			break;
		case 1:
			Logger.verbose(TAG, "getItem::Pos 3");
			lFragment = SearchAlbumListFragment.newInstance(iSearchQuery);
			break;
		
		case 2:
			lFragment = SearchArtistListFragment.newInstance(iSearchQuery);
			Logger.verbose(TAG, "getItem::Pos 4");
			break;
		}
    // Positions outside 0 to 2 give null, which is not stored, so the array only holds real pages.
    if (lFragment != null) {
	    iPageReferenceArray.put(position, lFragment);
		}
		return lFragment;
	}
}
