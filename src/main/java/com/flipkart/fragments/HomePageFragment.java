/*
 * Shows the home page as a swipeable set of category pages and reports each viewed page to
 * analytics. onCreateView binds the views and calls sendHomePageRequest, which either rebuilds the
 * pager from landing data cached on the parent activity or requests fresh landing data over the
 * API. A fetched response goes through responseDone, which validates and converts it, moves
 * digital songs categories to the front and hands it to displayItems; every failure path ends in
 * showError, which shows the retry panel. The current page index lives on the parent activity:
 * arrangeCategoryList and onPause write it, and the cache and display paths read it.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.external.viewPagerIndicator.PageIndicator;
import com.external.viewPagerIndicator.TitlePageIndicator;
import com.flipkart.activities.FlyteMainPage;
import com.flipkart.adapters.HomePagerViewAdapter;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestLanding;
import com.flipkart.api.jackson.response.FkApiResponseLandingPage;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Category;
import com.flipkart.components.LandingPageData;
import com.flipkart.event.EventHandler;
import com.flipkart.flyte.R;
import com.flipkart.fragments.observers.HomepageObserver;
import com.flipkart.helper.LanguageUpdater;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.OnApiResponseListener;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.omniture.AppMeasurement;
import com.slidingmenu.lib.SlidingMenu;

import java.util.List;

/**
 * The host activity must be a FlyteMainPage that also implements HomepageObserver, because
 * onAttach and onCreate cast it to both.
 */
public class HomePageFragment extends Fragment implements OnApiResponseListener {

	private String TAG = HomePageFragment.class.getSimpleName();
	private LinearLayout llhomePageTitles;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private HomePagerViewAdapter mAdapter;
	private FkApiResponseHandler tObserver;
	private ScrollView svRetry;
	private HomepageObserver homepageObserver;
	/**
	 * Holds the landing data converted from the last successful response.
	 */
	private LandingPageData iLandingPageData;
	/**
	 * Set in onCreate; it also stores the shared current page index and the cached landing data.
	 */
	private FlyteMainPage parent;
	private Button btRetry, btLibrary;
	
	
	/**
	 * PageType of the page, Used for analytics
	 */
	public static String iPageType = "HomePage";
	/**
	 * Passed to every adapter this fragment builds; onActivityResult forwards results to the
	 * current page without checking the code.
	 */
	private final int TRACKLISTLISTENER_REQUESTCODE = 1000;

	protected EventHandler iHttpResponseHandler;

	protected LinearLayout loadingView;

	/**
	 * Moves the digital songs categories to the front of the list and sets the
	 * current page to the number of categories moved.
	
	 * @return the same list, rearranged
	 */
	private List<Category> arrangeCategoryList(List<Category> iCategories) {
		parent.setCurrentPage(0);
		// Removing at i and inserting at 0 leaves the next element at i+1, so the loop skips
		// nothing. Example: [a, d1, b, d2] becomes [d1, a, b, d2] with page 1, then [d2, d1, a, b]
		// with page 2, the index of the first other category.
		for (int i = 0; i < iCategories.size(); i++) {
			if (iCategories.get(i).getType().equals("digitalsongs")) {
				iCategories.add(0, iCategories.remove(i));
				parent.setCurrentPage(parent.getCurrentPage()+1);
			}
		}
		return iCategories ;
	}

	private boolean displayCache(final LandingPageData iLandingPageData, final int currentPage) {
		// Builds the pager when no adapter exists yet or the current pager has none. Otherwise it
		// returns false, and the caller hides the loading view and sends analytics for the current page.
		if (mAdapter == null || mPager.getAdapter() == null) {
			mAdapter = new HomePagerViewAdapter(
					getChildFragmentManager(),
					iLandingPageData,
					TRACKLISTLISTENER_REQUESTCODE,
					mPager,
					HomePagerViewAdapter.UPDATED);
			// The adapter is built on the calling thread, but the pager and indicator are only
			// changed on the UI thread. The indicator is attached after the pager has its adapter.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mPager.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					mIndicator.setViewPager(mPager);
					// Page 0 is the pager's default, and an index outside the category count is
					// ignored.
					if(currentPage>0 && currentPage<iLandingPageData.getCategories().size()){
						mPager.setCurrentItem(currentPage);
					}
					loadingView.setVisibility(View.GONE);
				}
			});
			
			return true;
		} else {
			return false;
		}
	}
	
	private void displayItems(final LandingPageData iLandingPageData, final int currentPage) {
		// A missing activity, missing data or an empty category list all end on the retry panel.
		if (getActivity() != null && iLandingPageData != null && iLandingPageData.getCategories() != null && iLandingPageData.getCategories().size() > 0) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadingView.setVisibility(View.GONE);
					svRetry.setVisibility(View.GONE);
					// A copy is cached, so the cache path later rebuilds from data this adapter
					// does not hold.
					parent.setHomepageCache(iLandingPageData.copy());
					homepageObserver.languageUpdated();
					// Fresh data uses NEEDS_REFRESH, while the cache path in displayCache uses
					// UPDATED.
					mAdapter = new HomePagerViewAdapter(getSelfReference().getChildFragmentManager(),
													iLandingPageData, TRACKLISTLISTENER_REQUESTCODE,
													mPager, HomePagerViewAdapter.NEEDS_REFRESH);

					mPager.setAdapter(mAdapter);
					mIndicator.setViewPager(mPager);
					if(currentPage>0 && currentPage<iLandingPageData.getCategories().size()){
						mPager.setCurrentItem(currentPage);
					}
					
				}
			});

		} else {
			showError(Messages.getMessageFor(Messages.Types.UNKNOWN));
		}
	}

	public static HomePageFragment newInstance() {
		HomePageFragment fragment = new HomePageFragment();
		return fragment;
	}

	public static String preparePageName(String inputName) {
		final String spaceRemover = "[ ]";
		// Only space characters are removed. Example: "Top Songs" with language "Hindi" gives
		// "HomePage:Hindi:TopSongs".
		inputName = inputName.replaceAll(spaceRemover, "");
		String lanPref = FlytePreferenceManager.instance.getLanguagePreference()
				.replaceAll(spaceRemover, "");
		String analyticsWebPageName = String.format("%s:%s:%s",
				HomePageFragment.iPageType, lanPref, inputName);
		return analyticsWebPageName;
	}

	private void sendHomePageRequest() {
		if (!appSettings.instance.isNetworkAvailable()) {
			showError(Messages.getMessageFor(Messages.Types.NO_CONN_LISTEN_SONGS));
		} else if (parent.getHomepageCache() != null && homepageObserver.isUpdated()) {
			int currentPage = parent.getCurrentPage();
			svRetry.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			boolean dataUpdated = displayCache(parent.getHomepageCache(), currentPage);
			if (!dataUpdated) {
				loadingView.setVisibility(View.GONE);
				try {
					// The adapter already exists, so only report the current page
					CharSequence unicodePageTitle = mAdapter.getPageTitle(currentPage);
					String currentPageTitle = unicodePageTitle.toString();
					sendPageSpecificAnalytics(currentPageTitle);
				} catch (Exception e) {
					ErrorReporter.logError(e);
				}
			}
		} else if (!appSettings.instance.isNetworkAvailable()) {
			showError(Messages.getMessageFor(Messages.Types.NO_CONN_LISTEN_SONGS));
		}
		else {
			svRetry.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			tObserver = new FkApiResponseHandler() {

				@Override
				public void offerFkApiResponseEvent(
						FkApiRequestHandler handler,
						TFkApiResponseHandlerEvent event,
						FkApiRequest apiRequest, String responseBody) {
					// A received, non-null body is parsed for responseDone. Any other event passes
					// null, which ends on the retry view.
					if (event == TFkApiResponseHandlerEvent.EEventResponseReceived && responseBody != null) {
						FkApiResponseLandingPage response = new FkApiResponseLandingPage(
								responseBody);
						response.populateResponseObject();
						responseDone(response);
					} else {
						responseDone(null);
					}

				}
			};
			// Asks for four rows of the grid's column count, e.g. 12 items when grid_number is 3.
			int count = getResources().getInteger(R.integer.grid_number) * 4;
			FkApiRequestLanding request = new FkApiRequestLanding(count);
			(new FkApiRequestHandler(tObserver)).sendRequest(request);
		}
	}

	private void sendPageSpecificAnalytics(String iPageName) {
		//Analytics failures are ignored
		try {
			String analyticsWebPageName = preparePageName(iPageName);
			AnalyticsRequest tAnalyticsRequest = new AnalyticsRequest();
			// The tracker is built from the application rather than the activity.
			tAnalyticsRequest.tracker = new AppMeasurement(getActivity()
					.getApplication());
			tAnalyticsRequest.setPageParams(analyticsWebPageName, HomePageFragment.iPageType);
			tAnalyticsRequest.setTrackPageView();
			FlyteAnalytics.sendTrackingData(tAnalyticsRequest);
			Logger.verbose(TAG, String.format("PageName:%s ; PageType: %s", analyticsWebPageName, HomePageFragment.iPageType));
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Touch mode is full screen on the first page and none on any other. It is re-applied on page
	 * change and whenever the sliding menu closes.
	 */
	private void setSlidingTouch(int index){
		switch (index) {
		case 0:
			parent.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			break;

		default:
			parent.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			break;
		}
	}
	
	/**
	 * Both view changes are posted to the UI thread, so this can be called from the response
	 * callback; nothing happens once the fragment is detached.
	 */
	private void showError(String errorMessage){
		if(getActivity()!=null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loadingView.setVisibility(View.GONE);
					svRetry.setVisibility(View.VISIBLE);
				}
			});
		}
	}


	/**
	 * Copies only the categories, image resource list and error image list into a new
	 * LandingPageData.
	 */
	public LandingPageData convert(FkApiResponseLandingPage response){
		LandingPageData pageData = new LandingPageData();
		pageData.setCategories(response.getCategories());
		pageData.setImageResList(response.getImageResList());
		pageData.setErrorImageList(response.getErrorImageList());
		return pageData;
		
	}
	
	/**
	 * Lets the Runnable in displayItems reach this fragment's child fragment manager.
	 */
	protected Fragment getSelfReference(){
		return this;
	}


	protected void responseDone(FkApiResponseLandingPage iResponse) {
		boolean hasError=false;
		// A null response, a null JSON body, a status other than 200, null or empty categories, or
		// any exception during handling all set hasError.
		if(iResponse==null||iResponse.getJsonResponse()==null){
			hasError=true;
		} else {
			try {
				if (iResponse.getStatusCode() == 200 && iResponse.getCategories() != null) {
					iLandingPageData = convert(iResponse);
					if (iLandingPageData.getCategories().size() > 0) {
						// Also sets the parent's current page to the number of digital songs
						// categories, which displayItems then uses as the starting page.
						arrangeCategoryList(iLandingPageData.getCategories());
						displayItems(iLandingPageData, parent.getCurrentPage());
					} else {
						hasError=true;
					}
				}else{
					hasError = true;
				}
			} catch (Exception e) {
				ErrorReporter.logError(e);
				hasError=true;
			}
		}
		if(hasError){
			// Every failure shows the same retry panel.
			showError(Messages.getMessageFor(Messages.Types.STATUS_CODE_400));
		}

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FlyteMainPage.instance.setHeader(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Passes the result to the fragment on the visible page; any exception, such as a
			// pager without an adapter, is dropped.
			int currPage = mPager.getCurrentItem();
			((HomePagerViewAdapter)mPager.getAdapter()).getFragment(currPage).onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The observer is needed for language updates, the updated check and the library
			// button.
			homepageObserver = (HomepageObserver) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LanguageObserver");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the activity is not a FlyteMainPage.
		parent = (FlyteMainPage) getActivity();
		//Get languages when homepage is instantiated
		new LanguageUpdater().updateLanguagesList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        llhomePageTitles = (LinearLayout) inflater.inflate(R.layout.homepage_titles, container, false);
		mPager = (ViewPager) llhomePageTitles.findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) llhomePageTitles.findViewById(R.id.indicator);
		loadingView = (LinearLayout) llhomePageTitles.findViewById(R.id.loading);
		svRetry = (ScrollView) llhomePageTitles.findViewById(R.id.sv_retry);
		btRetry = (Button) llhomePageTitles.findViewById(R.id.bt_retry);
		btLibrary = (Button) llhomePageTitles.findViewById(R.id.bt_go_to_library);
		// Retry runs the whole request decision again, so it may show the cache instead of
		// fetching.
		btRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendHomePageRequest();
			}
		});
		btLibrary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				homepageObserver.navigateToLibrary();
			}
		});
		// The touch mode matches the starting page before any page change happens.
		setSlidingTouch(mPager.getCurrentItem());
		// This listener is set on the shared sliding menu and cleared in onDestroyView so it stops
		// reaching this view's pager.
		FlyteMainPage.instance.getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
			
			@Override
			public void onClose() {
				setSlidingTouch(mPager.getCurrentItem());
			}
		});
		// Each page selection reports that page's title and updates the sliding menu touch mode;
		// failed title lookups skip only the analytics.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				try {
					CharSequence pageTitle = mAdapter.getPageTitle(position);
					String currentPageTitle = pageTitle.toString();
					sendPageSpecificAnalytics(currentPageTitle);
				} catch (Exception e) {
				}
				setSlidingTouch(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// Called last because it reads the pager, loading view and retry panel bound above.
		sendHomePageRequest();
		return llhomePageTitles;
	}
	
	@Override
	public void onDestroyView() {
		parent.getSlidingMenu().setOnCloseListener(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Resets the shared background drawable downloader when this fragment is destroyed.
		DrawableBackgroudDownloader.instance.reset();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saved so the cache path in sendHomePageRequest reopens the same page.
		parent.setCurrentPage(mPager.getCurrentItem());
	}

}
