/*
 * Runs a track search and shows its results as a pageable song list, with one language filter that
 * can be applied and removed. search, a filter click and onListComplete each send a request
 * through iHttpReqHandler, the single request in flight. offerFkApiResponseEvent moves each
 * response onto the UI thread, where handleFkApiResponseEvent chooses the handling by request
 * type. Before a filter request, the current tracks and the last response are copied aside so that
 * a reset can restore them without a new request. Filter button state is driven by firing events
 * on EventRegistry, and filter selection or removal arrives the same way.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flipkart.adapters.NewTrackListAdapter;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestSearch;
import com.flipkart.api.jackson.request.FkApiRequestUrl;
import com.flipkart.api.jackson.response.FkApiResponseSearch;
import com.flipkart.api.jackson.response.FkApiResponseSearchTrack;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.AppliedFilter;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.SearchFilterElement;
import com.flipkart.components.Track;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.search.HideSearchSongFilterButtonEvent;
import com.flipkart.event.search.InitSearchSongFilterButtonEvent;
import com.flipkart.event.search.RemoveSearchFilterEvent;
import com.flipkart.event.search.ResetSearchSongFilterButtonEvent;
import com.flipkart.event.search.SearchFilterSelectedEvent;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.utils.AlbumAndSongPurchaser;
import com.flipkart.utils.FragmentAlbumAndSongPurchaser;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.SamplePlayer;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchSongListFragment
		extends TrackListFragment
		implements FkApiResponseHandler, onEndOfListListener
{
	/**
	 * Total count from the last unfiltered search response, passed to the filter button's init
	 * event.
	 */
	int iFilterItemsCount;
	/**
	 * Copy of the tracks shown before a filter was applied; created in onCreate, so it is null
	 * before that.
	 */
	protected List<Track>				iItemUnfilteredList;
	/**
	 * Name of the applied filter element, sent with search analytics; null while no filter is
	 * applied.
	 */
	protected String						iFilterValue;
	private String							TAG = "SearchSongListFragment";
	
	protected String						iSearchVertical;
	
	// Search REST parameters
	protected static String KKeySearchQuery = "query";
	/**
	 * Query of the last search sent; onResume compares against it to avoid repeating a search, and
	 * handleError clears it so the same query can be retried.
	 */
	String iLastSearchQuery = null;
	
	/**
	 * Filters from the last TRACK response; search sets this to null until the next such response
	 * arrives.
	 */
	List<SearchFilter> iFilters;
	
	// Event handlers for filter change and reset
	EventHandler iFilterClickedEventHandler;
	/**
	 * Both handlers are kept in fields so the same instances can be passed to unregister in
	 * onDestroyView.
	 */
	EventHandler iRemoveFilterClickedEventHandler;

	// HTTP request data
	FkApiRequestHandler iHttpReqHandler;
	
	/**
	 * Last response, whose next href drives paging; iLastSearchUnfilteredResp keeps the one from
	 * before a filter was applied.
	 */
	FkApiResponseSearch<Track> iLastSearchResp;
	FkApiResponseSearch<Track> iLastSearchUnfilteredResp;
	
	/**
	 * Runs on the UI thread and reacts only to EEventResponseReceived; any other event type is
	 * ignored here.
	 */
	private void handleFkApiResponseEvent(FkApiRequestHandler reqHandler, TFkApiResponseHandlerEvent tEvent, FkApiRequest req, String resp){
		if(tEvent == TFkApiResponseHandlerEvent.EEventResponseReceived){
			FkApiRequest.RequestType reqType = req.getRequestType();
			// Responses of a request that is no longer the tracked one were cancelled and are dropped.
			if (reqHandler != iHttpReqHandler && (reqType == FkApiRequest.RequestType.TRACK
					|| reqType == FkApiRequest.RequestType.TRACK_FILTER
					|| reqType == FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST)) {
				return;
			}
			if(reqType == FkApiRequest.RequestType.TRACK) {
				// Response to my latest request
				try {
					// processResponse replaces iLastSearchResp, so storeFilterData reads the new
					// response and not an older one.
					processResponse(resp);
					
					// Get the filters
					storeFilterData(iLastSearchResp);
					
					// Signal filter button initialisation
					for (SearchFilter sf : iFilters){
						// Only the first filter whose title matches the language string, ignoring
						// case, initialises the filter button.
						if(sf.getTitle().compareToIgnoreCase(GlobalStrings.language.getStringVal()) == 0){
							InitSearchSongFilterButtonEvent ev = new InitSearchSongFilterButtonEvent(sf,iFilterItemsCount);
							EventRegistry.instance.fire(ev);
							break;
						}
					}

					// These static flags are shared with SearchPageFragment: if the album or
					// artist search finished first, this one is reported as an old search.
					SearchPageFragment.iSongSearchComplete = true;
					boolean isOldSearch = ((SearchPageFragment.iAlbumSearchComplete) || (SearchPageFragment.iArtistSearchComplete));
					sendSearchAnalytics(iLastSearchQuery, isOldSearch, iLastSearchResp.getSearchableList().isEmpty() ? true: false);
				}
				catch(Exception e){
					handleError(e);
				}
				// A null handler means no request is in flight, which onListComplete requires
				// before it asks for the next page.
				iHttpReqHandler = null;
			}
			else if(reqType == FkApiRequest.RequestType.TRACK_FILTER) {
				// Response to my latest request
				try {
					processResponse(resp);
					
					// Signal filter button reset
					for (AppliedFilter sf : iLastSearchResp.getAppliedFilterList()){
						// There is no break here, so each applied filter that matches fires its
						// own reset event, carrying the filtered total count.
						if(sf.getTitle().compareToIgnoreCase(GlobalStrings.language.getStringVal()) == 0){
							ResetSearchSongFilterButtonEvent ev = new ResetSearchSongFilterButtonEvent(sf, iLastSearchResp.getTotalCount());
							EventRegistry.instance.fire(ev);
						}
					}

					// Filtered and incremental results are always reported as an old search.
					sendSearchAnalytics(iLastSearchQuery, true, iLastSearchResp.getSearchableList().isEmpty() ? true: false);
					
				}
				catch(Exception e){
					handleError(e);
				}
				iHttpReqHandler = null;
			}			
			else if(reqType == FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST) {
				// Response to my latest request
				try {
					processResponse(resp);

					sendSearchAnalytics(iLastSearchQuery, true, iLastSearchResp.getSearchableList().isEmpty() ? true: false);

				}
				catch(Exception e){
					handleError(e);
				}
				iHttpReqHandler = null;
			}
			else{
				// Any other request type is passed to the superclass.
				super.offerFkApiResponseEvent(reqHandler, tEvent, req, resp);
			}
		}
	}
	
    
    // ----------------------------------------------------------------------
    // Factory to create a new instance of the fragment
    // ----------------------------------------------------------------------
	public static SearchSongListFragment newInstance(String inQuery, String inPageName, String inPageType) {
		// The query and the page name and type travel in the arguments bundle; onResume reads the
		// query from there.
		SearchSongListFragment fragment = new SearchSongListFragment();
        Bundle args = new Bundle();
        args.putString(KKeySearchQuery, inQuery);
        args.putString(KEY_PageName, inPageName);
        args.putString(KEY_PageType, inPageType);
        fragment.setArguments(args);
        return fragment;
    }

	private void processResponse(String resp)
	{
		// Parses the raw response text into the search result object.
		FkApiResponseSearchTrack fkApiResSearchAlbum = new FkApiResponseSearchTrack(resp);
		fkApiResSearchAlbum.populateResponseObject();

		// Fill data into UI
		List<Track> trackList = new ArrayList<Track>();

		// The parsed tracks are copied into a new list before they are handed to loadData.
		for(Track t : fkApiResSearchAlbum.getSearchableList())
		{
			trackList.add(t);
		}

		loadData(trackList);
		
		// A next href of one character or less means no more data can be paged in
		if(fkApiResSearchAlbum.getNextHref() != null &&
				fkApiResSearchAlbum.getNextHref().length() <= 1)
		{
			noMoreData(false);
		}

		// Remember result
		iLastSearchResp = fkApiResSearchAlbum;
	}
	
	/**
	 * Copies the tracks instead of keeping a reference, because prepareForNewRequest clears the
	 * list right after this in handleFilterClickedEvent.
	 */
	public void backupUnfilteredItems(){
		iItemUnfilteredList.clear();
		iItemUnfilteredList.addAll(iTrackList);
		
		iLastSearchUnfilteredResp = iLastSearchResp;
	}
	
	public void cancelPendingHttpRequest(){
		if(iHttpReqHandler!=null){
			iHttpReqHandler.cancel();
			iHttpReqHandler = null;
		}
	}

	public void clearUnfilteredBackup(){
		iItemUnfilteredList.clear();
		iLastSearchUnfilteredResp = null;
	}
	
	@Override
	protected NewTrackListAdapter createAdapter(List<Track> trackList)
	{
		// Registering here makes reaching the end of the list call onListComplete, which pages in
		// more data.
		NewTrackListAdapter ret = super.createAdapter(trackList);
		ret.setOnEndOfListListener(this);
		return ret;
	}
	
	@Override
	protected AlbumAndSongPurchaser getAlbumAndSongPurchaser()
	{
		// Created lazily. If there is a grandparent fragment it becomes the host, otherwise this
		// fragment does; for example, inside SearchSongTabFragment inside a page fragment, the
		// page fragment is used.
		if(iAlbumAndSongPurchaser == null){
			Fragment parentFragment = getParentFragment();
			if(parentFragment != null){
				parentFragment = parentFragment.getParentFragment();
			}
			Fragment fragment = (parentFragment != null) ? parentFragment: this;
			iAlbumAndSongPurchaser = new FragmentAlbumAndSongPurchaser(fragment, getActivity(), this, 0, 5, ERequestCodeWalletChargerUserAddressInput, ERequestCodeWalletChargerPaymentMethodSelection, 4, 6);
			if(iPageName != null && iPageType != null)
				iAlbumAndSongPurchaser.enableOmnitureTracking(iPageName, iPageType);
		}
		return iAlbumAndSongPurchaser;
	}
	
	@Override
	protected void handleError(Exception e){
		// Cancelling and dropping the response leaves no stale request or next href behind.
		cancelPendingHttpRequest();
		iLastSearchQuery = null;		// So that same query is not ignore if new query exec. fails
		iLastSearchResp = null;
		super.handleError(e);
	}
	
	/**
	 * The order matters: the unfiltered tracks are backed up before prepareForNewRequest clears
	 * them, and iFilterValue is set before the response so analytics reports the filter.
	 */
	protected void handleFilterClickedEvent(SearchFilterElement sfe){
		SamplePlayer.stopPlayer();
		
		backupUnfilteredItems();
		
		prepareForNewRequest();
		
		// Request the filtered result list
		iFilterValue = sfe.getName();
		// The filter element's href is requested directly as a TRACK_FILTER URL.
		FkApiRequestUrl reqUrl = new FkApiRequestUrl(sfe.getHref(), FkApiRequest.RequestType.TRACK_FILTER);
		iHttpReqHandler = new FkApiRequestHandler(this);
		iHttpReqHandler.sendRequest(reqUrl);
		
		// Prepare loading
		prepareLoadingView();
	}
	
	/**
	 * Restores the list from the backup without a request, then reinitialises the filter button
	 * using the unfiltered count saved by storeFilterData.
	 */
	protected void handleFilterResetEvent(){
		cancelPendingHttpRequest();
		restoreUnfilteredItems();
		clearUnfilteredBackup();
		
		// Signal filter button initialisation
		for (SearchFilter sf : iFilters){
			if(sf.getTitle().compareToIgnoreCase(GlobalStrings.language.getStringVal()) == 0){
				InitSearchSongFilterButtonEvent ev = new InitSearchSongFilterButtonEvent(sf, iFilterItemsCount);
				EventRegistry.instance.fire(ev);
				break;
			}
		}
	}

	@Override
	public void offerFkApiResponseEvent(final FkApiRequestHandler tReqHandler, final TFkApiResponseHandlerEvent tEvent, final FkApiRequest tReq, final String tResponse){
		// Callbacks are posted to the UI thread; if the fragment has no activity, the response is
		// dropped.
		Activity act = getActivity();
		if(act != null){
			act.runOnUiThread(new Runnable() { public void run() { handleFkApiResponseEvent(tReqHandler, tEvent, tReq, tResponse); } } );
		}
	}

	//----------------------------------------------------------------------		
	// Life cycle methods
	//----------------------------------------------------------------------		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The backup list must exist before any filter click reaches backupUnfilteredItems.
		iItemUnfilteredList = new ArrayList<Track>();
		// Vertical value reported with every search analytics call.
		iSearchVertical = GlobalStrings.track.getStringVal();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View parentView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Both handlers move the work onto the UI thread and return true even when there is no
		// activity to run it.
		iFilterClickedEventHandler = new EventHandler() {
			
			@Override
			public boolean execute(final Event event) {
				final Activity activity = getActivity();
				if (activity != null) {
				activity.runOnUiThread(new Runnable() { public void run() 
					{
						// Update UI
						SearchFilterElement ele = (SearchFilterElement)((SearchFilterSelectedEvent)event).getArgs().get(SearchFilterSelectedEvent.KEY_SearchFilterElement);
						handleFilterClickedEvent(ele);
					} 
				});
				}
				return true;
			}
		};
		
		iRemoveFilterClickedEventHandler = new EventHandler() {
			
			@Override
			public boolean execute(final Event event) {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() { public void run() 
				{
					handleFilterResetEvent();
				} 
				});
				}
				return true;
			}
		};
		
		// Registered each time a view is created; the event class, handler and priority must match
		// the unregister calls.
		EventRegistry.instance.register(SearchFilterSelectedEvent.class, iFilterClickedEventHandler, 1.0);
		EventRegistry.instance.register(RemoveSearchFilterEvent.class, iRemoveFilterClickedEventHandler, 1.0);
		
		return parentView;
	}
	
	@Override
    public void onDestroyView()
    {
		super.onDestroyView();
		
		EventRegistry.instance.unregister(SearchFilterSelectedEvent.class, iFilterClickedEventHandler, 1.0);
		EventRegistry.instance.unregister(RemoveSearchFilterEvent.class, iRemoveFilterClickedEventHandler, 1.0);
		
		// Cancelled so that a late response is not applied after the view is gone.
		cancelPendingHttpRequest();
    }
	
	@Override
	public void onListComplete()
	{
		// Only handle a pagination request if currently between two requests
		if(iHttpReqHandler == null)
		{
			// Example: a next href of "/x?start=20" is longer than one character and triggers a
			// TRACK_INCREMENTAL_LIST request; a null response or a short href marks the list as
			// complete.
			if(iLastSearchResp == null)
			{
				// No search response to page from. Mark this list as complete.
				noMoreData(true);
			}
			else if(iLastSearchResp.getNextHref() != null &&
					iLastSearchResp.getNextHref().length() > 1)
			{
				// Request next page data
				FkApiRequestUrl reqUrl = new FkApiRequestUrl(iLastSearchResp.getNextHref(), FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST);
				iHttpReqHandler = new FkApiRequestHandler(this);
				iHttpReqHandler.sendRequest(reqUrl);
			}
			else
			{
				// No usable next href to continue paging in data.
				// Mark this list as complete.
				noMoreData(true);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The query is searched again only if it differs from the last one, so resuming with the
		// same query keeps the results; after an error iLastSearchQuery is null and the search
		// runs again.
		Bundle args = getArguments();
		
		if (args != null)
		{
			String query = args.getString(KKeySearchQuery);
			if(query != null){
				if((iLastSearchQuery == null) || (iLastSearchQuery.equals(query) == false))
					search(query);
			}
		}
	}
	
	/**
	 * Dropping the response stops onListComplete from paging with an older next href.
	 */
	public void prepareForNewRequest()
	{
		cancelPendingHttpRequest();
		clearData();
		iLastSearchResp = null;
	}
	
	@Override
	protected void prepareLoadingView(){
		super.prepareLoadingView();
		// Hiding filter button
		EventRegistry.instance.fire(new HideSearchSongFilterButtonEvent());
	}
	
	/**
	 * Restoring the unfiltered response lets paging continue from the unfiltered next href.
	 */
	public void restoreUnfilteredItems(){
		clearData();
		loadData(iItemUnfilteredList);
		iLastSearchResp = iLastSearchUnfilteredResp;
		iFilterValue = null;
	}
	
	protected void search(String inTrackName){
		iFilters = null;
		prepareForNewRequest();

		// Execute new search
		iLastSearchQuery = inTrackName;
		FkApiRequestSearch sr = new FkApiRequestSearch(inTrackName, FkApiRequestSearch.SearchCategory.TRACK);
		iHttpReqHandler = new FkApiRequestHandler(this);
		iHttpReqHandler.sendRequest(sr);
		
		// Prepare loading
		prepareLoadingView();
	}

	/**
	 * Any exception is swallowed, including the one thrown when there is no activity, so analytics
	 * never interrupts the caller.
	 */
	protected void sendSearchAnalytics(String tSearchQuery, boolean isOldSearch, boolean isResultEmpty)
	{
        try{
			AnalyticsRequest analyticsRequest = new AnalyticsRequest();
			analyticsRequest.tracker = new AppMeasurement(getActivity().getApplication());

			analyticsRequest.setPageParams(iPageName, iPageType);
			analyticsRequest.setSearchParams(tSearchQuery, iFilterValue, iSearchVertical, isResultEmpty, isOldSearch);

			FlyteAnalytics.sendTrackingData(analyticsRequest);

			String tmp = "tSearchQuery: %s; FilterValue: %s; Vertical: %s; isResultEmpty: %d; isOldSearch: %d";
			// Locale.US keeps the log format the same on every device locale.
			tmp = String.format(Locale.US, tmp, tSearchQuery, ((iFilterValue == null)? "null": iFilterValue), iSearchVertical, (isResultEmpty ? 1 : 0), (isOldSearch ? 1 : 0));
            Logger.verbose(TAG, tmp);
        }
        catch(Exception e){
            // ignore; no tracking
        }
	}

	@Override
	protected void sendSongPreviewAnalytics(String tPreviewState)
	{
		try{
			AnalyticsRequest analyticsRequest = new AnalyticsRequest();
			analyticsRequest.tracker = new AppMeasurement(getActivity().getApplication());

			analyticsRequest.setPageParams(iPageName, iPageType);
			// The pending preview track is reported once and then cleared.
			if(iTrackPendingPreview != null) {
				analyticsRequest.setTrackPreviewParams(iTrackPendingPreview);
				iTrackPendingPreview = null;
			}
			analyticsRequest.setTrackEvent(tPreviewState, "o", "PlayingSample");

			FlyteAnalytics.sendTrackingData(analyticsRequest);

			String tmp = "PageName: %s; PageType:%s";
			tmp = String.format(tmp, iPageName, iPageType);
			Logger.verbose(TAG, tmp);
		}
		catch(Exception e){
			// ignore; no tracking
		}
	}

	/**
	 * The total count stored here is what handleFilterResetEvent later uses to reinitialise the
	 * filter button.
	 */
	public void storeFilterData(FkApiResponseSearch<Track> inSr){
		iFilters = inSr.getFilterList();
		iFilterItemsCount = inSr.getTotalCount();
	}
}
