/*
 * Shows an artist's search results as swipeable tab pages. It reads the track URL, album URL and
 * artist name from the launching intent's extras and hands them to a pager adapter, whose
 * fragments fill the pages. A fixed tab strip is bound to the same pager, so tabs and pages move
 * together. The header shows the artist name in upper case, and the back image behaves like the
 * back key.
 */
package com.flipkart.activities.search;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.external.viewPagerExtension.FixedTabsView;
import com.external.viewPagerExtension.TabsAdapter;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchArtistTabPageAdapter;
import com.flipkart.fragments.adapters.SearchArtistTabTitleAdapter;
import com.flipkart.utils.GlobalStrings;

import java.util.Locale;

public class SearchArtistTabPageActivity extends FragmentActivity {
	private static String TAG = "SerachArtistTabPageActivity";
	
	private FixedTabsView iFixedTabs;
	private TabsAdapter iFixedTabsAdapter;
	private LinearLayout iLoadingLayout;
	private TextView iHeaderText;
	private ViewPager iPager;
	private SearchArtistTabPageAdapter iPagerAdapter;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// This is to disable Landscape Mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}//method
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_artist_tab_page);
		
		iLoadingLayout = (LinearLayout)findViewById(R.id.loading);
		iHeaderText = (TextView)findViewById(R.id.txt_page_title);
		iPager = (ViewPager)findViewById(R.id.pager);
		iFixedTabs = (FixedTabsView)findViewById(R.id.fixed_tabs);
		// The loading indicator starts hidden, and nothing in this activity shows it again.
		iLoadingLayout.setVisibility(View.GONE);
		
		// The launching intent must carry extras, because a null bundle would fail on the first
		// get. A missing key only yields null, which is passed on unchanged.
		Bundle bundle = getIntent().getExtras();
		String artistTracksSearchUrl = (String) bundle.get(GlobalStrings.track_href.getStringVal());
		String artistAlbumsSearchUrl = (String) bundle.get(GlobalStrings.album_href.getStringVal());
		String artistName = (String) bundle.get(GlobalStrings.artist_name.getStringVal());
		
		// Both URLs go to the pager adapter as given, even when null. The adapter uses the support
		// fragment manager to host the page fragments.
		iPagerAdapter = new SearchArtistTabPageAdapter(getSupportFragmentManager(),artistTracksSearchUrl, artistAlbumsSearchUrl, artistName);
		iPager.setAdapter(iPagerAdapter);
		// The pager opens on the first page, with a 1 pixel margin between pages.
		iPager.setCurrentItem(0);
		iPager.setPageMargin(1);
		
		iFixedTabsAdapter = new SearchArtistTabTitleAdapter(this);
		iFixedTabs.setAdapter(iFixedTabsAdapter);
		// The tab strip gets its title adapter and is then linked to the pager, so tapping a tab
		// and swiping stay in step.
		iFixedTabs.setViewPager(iPager);
		
	    String toPrepare = artistName;
	    // Falls back to a generic label when no artist name was passed, so the toUpperCase call
	    // below never sees null.
	    if(toPrepare == null)
	    	toPrepare = GlobalStrings.artist.getStringVal();
	    
		// Locale.US keeps the case mapping independent of the device language; for example "Queen"
		// becomes "QUEEN".
		iHeaderText.setText(toPrepare.toUpperCase(Locale.US));
		
		ImageView headerBtnImg = (ImageView) findViewById(R.id.img_logo_back);
		// The back image is made visible here; its click calls onBackPressed, so it acts the same
		// as the hardware back key.
		headerBtnImg.setVisibility(View.VISIBLE);
		headerBtnImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
			
		});
	}// onCreate
	
} // class
