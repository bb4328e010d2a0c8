/*
 * Hosts the song search tab: on first creation it adds a song list child and a filter child into
 * two frames of its layout, giving the list the query and a fixed page name and type. Activity
 * results it receives are passed on to the song list child.
 */
package com.flipkart.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;

public class SearchSongTabFragment extends Fragment {
	
	/**
	 * Set to fixed values in onCreate before they are passed to the list fragment.
	 */
	String iPageName;
	String iPageType;
	
	//----------------------------------------------------------------------
	// Search REST parameters
		protected static String KKeySearchQuery = "query";
	
		private String TAG = "SearchSongTabFragment";
		
		private SearchSongListFragment getSongListFragment()
		{
			// Looks up the child in the track list frame; returns null until that child has been
			// added.
			return(SearchSongListFragment)(getChildFragmentManager().findFragmentById(R.id.track_list_frame));
		}
		
		// ----------------------------------------------------------------------
        // Factory to create a new instance of the fragment
        // ----------------------------------------------------------------------
    	public static SearchSongTabFragment newInstance(String inQuery) {
    		SearchSongTabFragment fragment = new SearchSongTabFragment();
            Bundle args = new Bundle();
            args.putString(KKeySearchQuery, inQuery);
            fragment.setArguments(args);
            return fragment;
        }
		
		@Override
		    public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			SearchSongListFragment songsFrag = getSongListFragment();
			if(songsFrag != null){
				songsFrag.onActivityResult(requestCode, resultCode, data);
			}
		}
		
	    //----------------------------------------------------------------------		
		// Life cycle methods
	    //----------------------------------------------------------------------		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logger.verbose(TAG, "onCreate::Pos 1");
			
			//------------------------------------
			// Store Page parameters
			//------------------------------------
			iPageName = "Search:Track";
			iPageType = "Search";

			// Runs only on first creation; after a restore the child fragment manager brings back
			// the existing children, so adding them again would duplicate them.
			if (savedInstanceState == null) {
			// (1) Create fragment to list songs
			Bundle args = getArguments();
			SearchSongListFragment songListFragment =
					SearchSongListFragment.newInstance((args != null) ? args.getString(KKeySearchQuery) : null, this.iPageName, this.iPageType );
			FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.track_list_frame, songListFragment);
			fragmentTransaction.commit();

			// (2) Create fragment to filter song list
			SearchFilterFragment songFilterFragment = new SearchFilterFragment();
	        FragmentTransaction tempfragmentTransaction = this.getChildFragmentManager().beginTransaction();
	        tempfragmentTransaction.replace(R.id.filter_frame, songFilterFragment);
	        tempfragmentTransaction.commit();
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated without a parent, so the layout's own root becomes the view.
			View rootView = inflater.inflate(  
				R.layout.search_track_page_fragment, null);
			
			return rootView;
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();

			Logger.verbose(TAG, "onDestroy::Pos 1");
		}
}
