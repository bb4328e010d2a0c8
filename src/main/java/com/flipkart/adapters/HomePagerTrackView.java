/*
 * Shows one home page song category as a track list built on TrackListFragment. onCreate reads the
 * category index and the main page's cache, and onCreateView lets the parent build the view before
 * loading that category's tracks. When the list adapter reports its end, onListComplete sends one
 * incremental request at a time. Responses are moved to the UI thread: those from this fragment's
 * own handler extend the cached list and the display, and all others go to the parent class. The
 * fragment also supplies a purchaser tied to its outer fragment and sends preview analytics with
 * its page name and type.
 */
package com.flipkart.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestListData;
import com.flipkart.api.jackson.response.FkApiResponseListTrack;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Category;
import com.flipkart.components.LandingPageData;
import com.flipkart.components.Track;
import com.flipkart.flyte.R;
import com.flipkart.fragments.TrackListFragment;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.utils.AlbumAndSongPurchaser;
import com.flipkart.utils.FragmentAlbumAndSongPurchaser;
import com.omniture.AppMeasurement;

import java.util.List;

public final class HomePagerTrackView extends TrackListFragment implements FkApiResponseHandler, onEndOfListListener {

	private int numColumns;
	private LandingPageData iLandingPageData;
	private static final String POSITION_KEY = "currentPosition";
	private int currentPosition;
	
	private FkApiRequestHandler iHttpReqHandler;
	
	/**
	 * The page name and type are stored under the parent's argument keys, where the parent reads
	 * them.
	 */
	public static HomePagerTrackView newInstance(int position,String pageName,String pageType){
		HomePagerTrackView fragment = new HomePagerTrackView();
		Bundle args = new Bundle();
		args.putInt(POSITION_KEY, position);
		
		// Need to pass PageName and PageType to Parent for Analytics Purpose
		args.putString(KEY_PageName, pageName);
		args.putString(KEY_PageType, pageType);
		
		fragment.setArguments(args);
		return fragment;
	}//method

	/**
	 * Failures such as a missing category index are only logged, which leaves the list empty.
	 */
	private void prepareView() {
		try {
			List<Track> trackList = iLandingPageData.getCategories().get(currentPosition).getTrackList();
			loadData(trackList);
		} catch (Exception e) {
            ErrorReporter.logError(e);
		}//catch
	}//method
	
	@Override
	protected NewTrackListAdapter createAdapter(List<Track> tTrackList) {
		NewTrackListAdapter songsAdapter = super.createAdapter(tTrackList);
		// Registers this fragment so reaching the end of the list calls onListComplete.
		songsAdapter.setOnEndOfListListener(HomePagerTrackView.this);
		return songsAdapter;
	}//method
	
	@Override
	protected AlbumAndSongPurchaser getAlbumAndSongPurchaser() {
		// The purchaser is built once and reused.
		if(iAlbumAndSongPurchaser == null) {
			Fragment lOptionalFragmentHoldingThisWidget = getParentFragment();
			// When this fragment is nested inside another, the outer fragment is passed; otherwise
			// this one is.
			Fragment lFragmentHoldingThisWidget = ( (lOptionalFragmentHoldingThisWidget == null) ? this : lOptionalFragmentHoldingThisWidget );
			iAlbumAndSongPurchaser = new FragmentAlbumAndSongPurchaser
			(
					lFragmentHoldingThisWidget,
					this.getActivity(), 
			        this, 
			        0,
					5,
					ERequestCodeWalletChargerUserAddressInput, 
					ERequestCodeWalletChargerPaymentMethodSelection,
					4,
					6
			);
			// This should be AFTER creating iAlbumAndSongPurchaser since enableOmnitureTracking() internally requires iAlbumAndSongPurchaser to be valid
			if((iPageName != null) && (iPageType != null)) {
				// Tracking is turned on only when both the page name and the page type were
				// supplied.
				iAlbumAndSongPurchaser.enableOmnitureTracking(iPageName, iPageType);
			}//if
		}//if
		return iAlbumAndSongPurchaser;
	}//method
	
	public void handleFkResponseOnUiThread(FkApiRequestHandler tReqHandler, TFkApiResponseHandlerEvent tEvent,
			FkApiRequest tReq, String tResponse) {
		// Handler identity separates this fragment's incremental request from requests started by
		// the parent class.
		if(iHttpReqHandler == tReqHandler) {
			if(tEvent == TFkApiResponseHandlerEvent.EEventResponseReceived) {
				if(tReq.getRequestType() == FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST){
					try {
						FkApiResponseListTrack aResp = new FkApiResponseListTrack(tResponse);
						aResp.populateResponseObject();
						
						List<Track> oldTrackList = iLandingPageData.getCategories().get(currentPosition).getTrackList();
						// Example: the cache holds 20 tracks and 12 arrive, making 32. With a
						// total of 32 there is no more data, so noMoreData(false) is called. A
						// parse failure calls noMoreData(true) instead.
						oldTrackList.addAll(aResp.getTracklist());
						
						// Only the new batch is passed here, whereas prepareView passes the whole
						// list after clearData.
						loadData(aResp.getTracklist());
						boolean hasMoreData = aResp.getTotalCount() > oldTrackList.size(); 
						if(!hasMoreData) {
							noMoreData(false);
						}//if
					}catch(Exception ex){
						noMoreData(true);
					}//catch
				}//if
				// Clearing the handler after any received response lets onListComplete send the
				// next request.
				iHttpReqHandler  = null;
			}//if
		} else {
			// Calls the parent's handler directly, which avoids a second trip through the override
			// below.
			super.offerFkApiResponseEvent(tReqHandler, tEvent, tReq, tResponse);
		}//if
	}//method
	
	@Override
	public void offerFkApiResponseEvent(final FkApiRequestHandler tReqHandler, final TFkApiResponseHandlerEvent tEvent,
			final FkApiRequest tReq, final String tResponse) {
		// Events that arrive while the fragment is detached are dropped.
		Activity iActivity = getActivity();
		if(iActivity != null) {
			iActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					handleFkResponseOnUiThread(tReqHandler, tEvent, tReq, tResponse);
				}});
		}//if
	}//method
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	numColumns = activity.getResources().getInteger(R.integer.grid_number);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			currentPosition = getArguments().getInt(POSITION_KEY);
		}//if
		iLandingPageData = ((FlyteMainPage)getActivity()).getHomepageCache();
		// Sets the log tag to this class's simple name.
		TAG = this.getClass().getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {
		View iView = super.onCreateView(inflater, container, savedInstanceState);
		
		prepareView();
		return iView;
	}//method

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(iHttpReqHandler != null){
			iHttpReqHandler.cancel();
			iHttpReqHandler = null;
		}
	}

	@Override
	public void onListComplete() {
		// A non-null handler means a request is outstanding, so a repeated end-of-list signal
		// sends nothing.
		if(iHttpReqHandler == null) {
			Category category = iLandingPageData.getCategories().get(currentPosition);
			// The request starts at the current track count and asks for four rows' worth, for
			// example 12 tracks with 3 columns.
			FkApiRequestListData request = new FkApiRequestListData(category.getKey(), category.getVertical(), category.getTrackList().size(), FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST, (numColumns*4));
			iHttpReqHandler = new FkApiRequestHandler(this);
			iHttpReqHandler.sendRequest(request);
		}//if
	}//method

	@Override
    protected void sendSongPreviewAnalytics(String tEvent) {
		try {
			AnalyticsRequest iAnalyticsRequest = new AnalyticsRequest();
			// A new tracker is built from the application for each event.
			iAnalyticsRequest.tracker = new AppMeasurement(getActivity().getApplication());
			
			iAnalyticsRequest.setPageParams(iPageName, iPageType);
			
			// A pending preview track is reported once and then cleared, so the next event does
			// not repeat it.
			if (iTrackPendingPreview != null) {
				iAnalyticsRequest.setTrackPreviewParams(iTrackPendingPreview);
				
				iTrackPendingPreview = null;
			}//if
			iAnalyticsRequest.setTrackEvent(tEvent, "o", "PlayingSample");
			
			FlyteAnalytics.sendTrackingData(iAnalyticsRequest);
			Logger.verbose(TAG, String.format("sendSongPreviewAnalytics: PageName:%s PageType:%s", iPageName, iPageType));
		} catch(Exception exp) {
		}//catch
    }//method

	/**
	 * Rereads the cache, then clears and reloads the list, so the page shows the latest category
	 * data.
	 */
	public void updateView() {
		try {
			if(getActivity()!=null){
				iLandingPageData = ((FlyteMainPage)getActivity()).getHomepageCache();
				clearData();
				prepareView();
			}
		} catch (Exception e) {
            ErrorReporter.logError(e);
		}//catch
	}//method

}//class
