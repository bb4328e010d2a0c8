/*
 * Runs a search screen: a text box with autosuggest sends a vertical search, and the reply fills a
 * three-tab result pager (song, album, artist). One listener object receives all input-box and
 * button events and calls back offerAutosuggestEvent or offerAutosuggestError, and both move their
 * work onto the UI thread. doSearch cancels any pending request, sends a new one and shows the
 * loading layout. offerFkApiResponseEvent then hides it and passes the reply to
 * processSearchVerticalResponse, which rebuilds the adapters and picks the first tab. The selected
 * tab also sets the sliding menu's touch mode through setSlidingTouch.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.external.viewPagerExtension.FixedTabsView;
import com.external.viewPagerExtension.TabsAdapter;
import com.flipkart.activities.FlyteMainPage;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestSearch;
import com.flipkart.api.jackson.response.FkApiResponseSearchGroup;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchPagerAdapter;
import com.flipkart.fragments.adapters.SearchPagerTabsAdapter;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onAutosuggestEditorKeyEventListener;
import com.flipkart.listeners.onAutosuggestEditorKeyEventListenerObserver;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.omniture.AppMeasurement;
import com.slidingmenu.lib.SlidingMenu;

public class SearchPageFragment extends Fragment implements FkApiResponseHandler, onAutosuggestEditorKeyEventListenerObserver{
	/**
	 * Static flags shared by every instance of this fragment; doSearch clears all three to false
	 * at the start of each search.
	 */
	public static boolean iSongSearchComplete;
	public static boolean iAlbumSearchComplete;
	public static boolean iArtistSearchComplete;
	private static String TAG = "SearchPageFragment";
	/**
	 * Built in onCreateView with this fragment as its observer; onPause uses it to cancel a
	 * pending autosuggest task.
	 */
	public onAutosuggestEditorKeyEventListener iAutoSuggester;
	private ImageButton iSearchBtn;
	private LinearLayout iLoadingLayout;
	/**
	 * The single outstanding search request, or null when there is none; doSearch and
	 * onDestroyView cancel it before dropping the reference.
	 */
	private FkApiRequestHandler iHttpReqHandler;
	private AutoCompleteTextView iInputBox;
	private ProgressBar iProgressBar;
	private ViewPager mPager;
	private FixedTabsView mFixedTabs;
	
	private PagerAdapter mPagerAdapter;
	private TabsAdapter mFixedTabsAdapter;
	
	private String pageName ="Search" ;
	private String pageType = "Search";
	/**
	 * Query text of the latest search; createAdapters hands it to the pager adapter, so results
	 * stay tied to the sent query even if the box is edited afterwards.
	 */
	private String iSearchQuery = "";

	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,
	    Bundle savedInstanceState)
	  {

	    // Define the fragments layout from search_page_fragment.xml
		//        Note the 'false' worth referring to. It helps tell 
		//        the inflater that we are inflating XML within an fragment
	    View v =  inflater.inflate( R.layout.search_page_fragment, container, false );
	    iSearchBtn = (ImageButton) v.findViewById(R.id.imageButton_search_magnify);
	    iLoadingLayout = (LinearLayout) v.findViewById(R.id.loading);
	    
	    // There are multiple widgets that send events to the listener
	    // The listner, after analysing the callback, invokes the observer
	    // callbacks to either display the list of autosuggest
	    // items or to update the source of the values
	    // in the search text box, or to initiate the search 
	    iAutoSuggester =  new onAutosuggestEditorKeyEventListener(this);
	    
	    iInputBox = (AutoCompleteTextView ) v.findViewById(R.id.search_inputbox);
	    // The same listener receives text changes, keyboard editor actions, dropdown item clicks
	    // and search button clicks.
	    iInputBox.addTextChangedListener(iAutoSuggester);
	    iInputBox.setOnEditorActionListener(iAutoSuggester);
	    iInputBox.setOnItemClickListener(iAutoSuggester);
	    iSearchBtn.setOnClickListener(iAutoSuggester);
	    iProgressBar = (ProgressBar)v.findViewById(R.id.progressbar);
	    
	    mPager = (ViewPager)v.findViewById(R.id.pager);
	    
	    mFixedTabs = (FixedTabsView)v.findViewById(R.id.fixed_tabs);
	    // No adapter is attached yet, so the pager's current item is 0 and the menu starts in
	    // full-screen touch mode.
	    setSlidingTouch(mPager.getCurrentItem 	());
	    
	    // Page changes are observed through the tabs view, so each tab switch reapplies the menu
	    // touch mode for the new position.
	    mFixedTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {

				setSlidingTouch(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
		});

	    return v;
	  }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.verbose(TAG, "onDestroy::Pos 1");
		
		// Cancelling here stops a late reply from reaching offerFkApiResponseEvent, which would
		// otherwise touch views that have been torn down.
		if ( iHttpReqHandler != null )
		{
			iHttpReqHandler.cancel();
			iHttpReqHandler = null;
		}
		DrawableBackgroudDownloader.instance.reset();
		// Detaching both adapters releases the result pages; createAdapters attaches fresh ones on
		// the next response.
		mPager.setAdapter(null);
		mFixedTabs.setAdapter(null);
	}
	
	@Override
	public void onPause() {
		// No real use in doing further autosuggest payload operations when we are getting paused
		if ( iAutoSuggester != null )
			iAutoSuggester.cancelAutoSuggestTask();
	    super.onPause();
	}
	
	@Override
	public void onResume() {
		// Sets header index 1 on the shared main page before the fragment resumes.
		FlyteMainPage.instance.setHeader(1);	
		super.onResume();
		
		iInputBox.requestFocus();
		
		// Show soft keyboard
		if(iInputBox.isInputMethodTarget()){
			InputMethodManager imm= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(iInputBox, InputMethodManager.SHOW_IMPLICIT);
		}
		
		// When the sliding menu is closed, check if we should display the soft keypad
		FlyteMainPage.instance.getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				if(iInputBox.isInputMethodTarget()){
					InputMethodManager imm= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(iInputBox, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		// Sends a page-view hit with the "Search" name and type; any exception is swallowed so
		// analytics cannot break resume.
		try {
			AnalyticsRequest analyticsRequest = new AnalyticsRequest();
			Application iApp = getActivity().getApplication();
			analyticsRequest.tracker = new AppMeasurement(iApp);

			analyticsRequest.setPageParams(pageName, pageType);
			analyticsRequest.setTrackPageView();

			FlyteAnalytics.sendTrackingData(analyticsRequest);

			Logger.verbose(TAG, "onResume::Sent analytics");
		} catch (Exception e) {
			//IGNORE
		}
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		
			try{
			// Forwards the result to the child fragment of the visible tab; before any search
			// there is no adapter, and the resulting exception is ignored.
			int currentItem = mPager.getCurrentItem();
			((SearchPagerAdapter)mPager.getAdapter()).getFragment(currentItem).  onActivityResult(requestCode, resultCode, data);
		}
		catch(Exception ex)
		{
			//IGNORE
		}
			
	}
	
	@Override
	 public void offerAutosuggestError(
	            final TAutoSuggestListenerError tError,
	            String tErrorMsg
	            )
	    {
			// Callbacks are marshalled to the UI thread; if the fragment is detached the activity
			// is null and the event is dropped. Only a download error changes the UI, by hiding
			// the progress bar.
			Activity RootActivity = getActivity();
			if(RootActivity !=null)
				RootActivity.runOnUiThread(new Runnable() {
				
			    public void run() {
	    	if ( tError == TAutoSuggestListenerError.EErrorDownloadError )
	    	{
	    		iProgressBar.setVisibility(View.GONE);
	    	}
			    } });
	    }                
	

	@Override
	public void offerAutosuggestEvent(final onAutosuggestEditorKeyEventListenerObserver.TAutoSuggestListenerEvent tEventType,
            final Bundle tBundle) {
		Activity RootActivity = getActivity();
		if(RootActivity !=null)
			RootActivity.runOnUiThread(new Runnable() {
			
		    public void run() {

	    	// A new suggestion array replaces the dropdown adapter: an empty array closes the
	    	// dropdown, a non-empty one opens it. The progress bar is hidden either way, including
	    	// when the bundle carries no array.
	    	if ( tEventType == onAutosuggestEditorKeyEventListenerObserver.TAutoSuggestListenerEvent.EEventTypeUpdateAutoSuggestList )
	    	{
	    		if ( tBundle != null && tBundle.getStringArray(onAutosuggestEditorKeyEventListener.KKeyAutoSuggestList) != null )
	    		{
	    			String [] tStrings = tBundle.getStringArray(onAutosuggestEditorKeyEventListener.KKeyAutoSuggestList);
		    		ArrayAdapter<String> tAdapter = new ArrayAdapter<String>( getActivity(), R.layout.autocomplete_item, tStrings);
		    		iInputBox.setAdapter(tAdapter);          
		    		// When there is an empty list, tell the view to get rid of it
		    		if ( tStrings.length == 0  )
		    		{
		    			iInputBox.dismissDropDown();
		    		}
		    		else
		    		{
		    			iInputBox.showDropDown();
		    		}
		    		iProgressBar.setVisibility(View.GONE);
	    		}
	    		else
	    		{
	    			iProgressBar.setVisibility(View.GONE);
	    		}
	    	}
	    	else if ( tEventType == TAutoSuggestListenerEvent.EEventTypeAutoSuggestItemSelected )
	    	{
				// doSearch reads the query from the box's current text, not from the bundle.
				doSearch();
				hideSoftKeyboard();
				sendAutoSuggestAnalytics();

	    	}
	    	else if ( tEventType == TAutoSuggestListenerEvent.EEventTypeClearAutoSuggestList )
	    	{
	    		// Clearing installs an empty adapter so no stale suggestions remain, then closes
	    		// the dropdown.
	    		String [] tStrings = new String[0];
	    		ArrayAdapter<String> tAdapter = new ArrayAdapter<String>( getActivity(), R.layout.autocomplete_item, tStrings);
	    		iInputBox.setAdapter(tAdapter);          
	    		iInputBox.dismissDropDown();
	    	}
	    	else if ( tEventType == TAutoSuggestListenerEvent.EEventTypeSearch )
	    	{
	    		// An explicit search clears the suggestions the same way before running the
	    		// search.
	    		String [] tStrings = new String[0];
	    		ArrayAdapter<String> tAdapter = new ArrayAdapter<String>( getActivity(), R.layout.autocomplete_item, tStrings);
	    		iInputBox.setAdapter(tAdapter);          
	    		iInputBox.dismissDropDown();
				doSearch();
				hideSoftKeyboard();
	    	}
	    	else if ( tEventType == TAutoSuggestListenerEvent.EEventTypeDownloadingResults )
	    	{
	    		iProgressBar.setVisibility(View.VISIBLE);
	    	}
	    	else if ( tEventType == TAutoSuggestListenerEvent.EEventTypeDownloadCancelled )
	    	{
	    		iProgressBar.setVisibility(View.GONE);
	    	}
		    } });
	}

	
	private void doSearch()
	{

		// Cancelling the previous request means only the reply to the latest query updates the
		// pager.
		if ( iHttpReqHandler != null )
		{
			iHttpReqHandler.cancel();
			iHttpReqHandler = null;
		}
		
		// The query is the raw box text; empty text is sent as is.
		final String query = iInputBox.getText().toString();
		iSearchQuery = query;
		ErrorReporter.leaveBreadcrumb(TAG, String.format("Searching for %s", query));
		FkApiRequestSearch request = new FkApiRequestSearch(query, FkApiRequestSearch.SearchCategory.VERTICAL);
		iHttpReqHandler = new FkApiRequestHandler(this);
		iHttpReqHandler.sendRequest( request );

		// Hide the pager and tabs, show the loading screen
		mPager.setVisibility(View.GONE);
		mFixedTabs.setVisibility(View.GONE);
		iLoadingLayout.setVisibility(View.VISIBLE);
		
		// All three completion flags restart as false for the new query.
		SearchPageFragment.iSongSearchComplete = false;
		SearchPageFragment.iAlbumSearchComplete= false;
		SearchPageFragment.iArtistSearchComplete = false;
		
	}

	private void hideSoftKeyboard()
	{
		final Activity RootActivity = getActivity();
		if ( RootActivity != null )
		{
			InputMethodManager imm = (InputMethodManager)  RootActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 requests no special hide behaviour.
			imm.hideSoftInputFromWindow(iInputBox.getWindowToken(), 0);
		}
	}
	
	@Override
	public void offerFkApiResponseEvent( FkApiRequestHandler iFkApiRequestHandler,
    	    	    	    final TFkApiResponseHandlerEvent tEvent, final FkApiRequest tReq, final String tResponse )
	{
		// Unlike the autosuggest callbacks, the activity is not checked for null here.
		Activity RootActivity = getActivity();
		RootActivity.runOnUiThread(new Runnable() {
			
		    public void run() {
		    	// Only a received response for a SEARCH_VERTICAL request changes the screen; other
		    	// events and request types are ignored.
		    	if ( tEvent == TFkApiResponseHandlerEvent.EEventResponseReceived )
		    	{
		    		switch ( tReq.getRequestType() )
		    		{
		    		
					case SEARCH_VERTICAL:
						{
		    				
							iLoadingLayout.setVisibility(View.GONE);
							mPager.setVisibility(View.VISIBLE);
							mFixedTabs.setVisibility(View.VISIBLE);
							processSearchVerticalResponse(tResponse);                                                                                                            
						}
		    			break;
		    		default:
		    			break;
		    		}
		    	}
		    }
		});
	}
	
	private void processSearchVerticalResponse(String tResponse) {

		// Stays 0, the song tab, if parsing fails or the vertical list is empty, because the
		// exception is caught and adapters are still built.
		int mPageSelection = 0;
		String firstVertical = "";
		try {//LOGIC: Wrapping details in try catch incase unable to get page details from server
			
			FkApiResponseSearchGroup iSearchGroupResponse = new FkApiResponseSearchGroup(
					tResponse);
			iSearchGroupResponse.populateResponseObject();
	
			// The first listed vertical picks the tab, compared without case: matching
			// digitalsongs gives 0, matching digitalalbums gives 1, and any other value gives 2.
			firstVertical = (String) iSearchGroupResponse.getAvailableVerticals().get(0);

			if (firstVertical.compareToIgnoreCase(
					FkApiRequest.Methods.digitalsongs.value()) == 0) {
				// Switch to first tab(song)
				mPageSelection = 0;
			} else if (firstVertical.compareToIgnoreCase(
					FkApiRequest.Methods.digitalalbums.value()) == 0) {

				// Switch to second tab(album)
				mPageSelection = 1;

			} else {
				// Switch to third tab(artist)
				mPageSelection = 2;

			}
		
			
		} catch (Exception ex) {
		}

		// Adapters are rebuilt for every response, even when parsing failed.
		createAdapters(mPageSelection);
		
		// set the sliding menu's touch mode 
		setSlidingTouch(mPager.getCurrentItem	());
	}

	private void createAdapters(int mPageToDisplay) {
		
		// The adapter is rebuilt for each response and takes the query that was sent for it.
		mPagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), iSearchQuery);
	
		//Note: mPageToDisplay = 0 is Song. mPageToDisplay=1 is Album; mPageToDisplay=2 is artist;
		
		mPager.setAdapter(mPagerAdapter);
		// With saving disabled, the pager does not restore its page from saved state; the page
		// comes only from the response.
		mPager.setSaveEnabled(false);
		// A limit of 2 keeps the other two pages alive next to the visible one, so all three tabs
		// stay built.
		mPager.setOffscreenPageLimit(2);
		mPager.setCurrentItem(mPageToDisplay);
		// Adds a one-pixel gap between pages.
		mPager.setPageMargin(1);
		
		mFixedTabsAdapter = new SearchPagerTabsAdapter(getActivity());
	    
	    mFixedTabs.setAdapter(mFixedTabsAdapter);
	    // The tabs view is bound after the pager has its adapter and current page, so the tabs
	    // match that page.
	    mFixedTabs.setViewPager(mPager);

	}


	// Send Analytics data
	private void sendAutoSuggestAnalytics() {

		try {
			AnalyticsRequest analyticsRequest = new AnalyticsRequest();
			Application iApp = getActivity().getApplication();
			analyticsRequest.tracker = new AppMeasurement(iApp);

			// These locals hide the fields of the same names: the event is sent with an empty page
			// name and type "o".
			String pageName ="";
			String pageType = "o";
			

			analyticsRequest.setTrackEvent(pageName, pageType,
					AnalyticsRequest.iAutosuggestLinkName);

			// Populate the extra params regarding Autosuggest search term
			analyticsRequest.setAutosuggestSearchParams();
			// Any failure while building or sending the event is swallowed below.
			FlyteAnalytics.sendTrackingData(analyticsRequest);

			Logger.verbose(TAG, "sendAutoSuggestAnalytics");
		} catch (Exception e) {
			// IGNORE
		}

	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Nothing beyond the default setup; views are built in onCreateView.
		super.onCreate ( savedInstanceState );
	
	}

	/**
	 * Only positions 0 to 2 change the menu's touch mode; the song tab uses full screen and the
	 * other two use none. Any other position leaves the mode unchanged.
	 */
	private void setSlidingTouch(int position)
	{
		 // Uses the static main-page instance, which must already be set when this runs.
		 FlyteMainPage instance = FlyteMainPage.instance;
		// set the touch mode for sliding menu based on the tab being presented
		if(position ==0)
		{
			// songs tab
			instance.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		else if(position ==1)
		{
			// albums tab
			instance.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		else if(position ==2)
		{
			// artist tab
			instance.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

	}
	
	
}
