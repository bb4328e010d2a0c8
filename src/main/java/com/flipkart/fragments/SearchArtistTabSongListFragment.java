/*
 * Shows an artist's tracks, fetched from the URL passed in the fragment arguments, loads further
 * pages when the list is scrolled to its end, and lets the user narrow the list with a language
 * filter. Each request goes through an FkApiRequestHandler kept in iHttpReqHandler, and responses
 * are posted to the UI thread before they are handled. That field marks the one request in flight:
 * it gates paging, identifies responses from cancelled requests, and is cleared once its response
 * is handled. iLastResp holds the latest page response, whose next href drives paging. Applying a
 * filter first backs up the unfiltered list and response, so a reset restores them without a new
 * request.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipkart.adapters.NewTrackListAdapter;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestUrl;
import com.flipkart.api.jackson.response.FkApiResponseSearch;
import com.flipkart.api.jackson.response.FkApiResponseSearchTrack;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.AppliedFilter;
import com.flipkart.components.FilterViewHandler;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.SearchFilterElement;
import com.flipkart.components.Track;
import com.flipkart.flyte.R;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.utils.AlbumAndSongPurchaser;
import com.flipkart.utils.FragmentAlbumAndSongPurchaser;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.SamplePlayer;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

public class SearchArtistTabSongListFragment extends TrackListFragment implements FkApiResponseHandler,
		FilterViewHandler.FilterViewHandlerObserver,onEndOfListListener {

	// UI
	protected LinearLayout iFilterWrapper;
	protected Button iFilterBtn;
	protected TextView iFilterTxt;
	protected FilterViewHandler iFilterViewHandler;
	
	// Filters
	protected String iFilterValue;
	/**
	 * Filter groups from the latest TRACK response, set by storeFilterData; loadTrackList resets
	 * it to null until that response arrives.
	 */
	List<SearchFilter> iFilters;
	/**
	 * Total result count from the same TRACK response, shown beside the filter button.
	 */
	int iFilterItemsCount;

	// FkApiRequest, Responses
	FkApiRequestHandler iHttpReqHandler;
	String iUrlForTrackList;
	String iArtistName;
	/**
	 * Latest page response; null means nothing is loaded, which makes onResume start a fresh load.
	 */
	FkApiResponseSearch<Track> iLastResp;
	/**
	 * Snapshot of iLastResp taken when a filter is applied, so paging can continue from it after a
	 * reset.
	 */
	FkApiResponseSearch<Track> iLastUnfilteredResp;

	protected List<Track> iItemUnfilteredList;

	private String TAG = "SearchArtistTabSongListFragment";

	@Override
	public void offerFkApiResponseEvent(FkApiRequestHandler tReqHandler, TFkApiResponseHandlerEvent tEvent,
			final FkApiRequest tReq, final String tResponse) {
		// getActivity returns null once the fragment is detached; in that case the response is
		// dropped.
		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Hops to the UI thread because handling a response changes the list and the
					// filter views.
					handleFkApiResponseEvent(tReqHandler, tEvent, tReq, tResponse);
				}
			});
		}
	}

	/**
	 * Cancels pending http request and clears any previous response
	 */
	public void prepareForNewRequest() {
		// Cancels before clearing, so the old handler cannot deliver rows into the emptied list.
		cancelPendingHttpRequest();
		clearData();
		iLastResp = null;
	}

	/**
	 * The href and artist name go into the arguments, and onCreate reads them back under the same
	 * keys.
	 */
	public static SearchArtistTabSongListFragment newInstance(String artistsHref, String artistName) {
		SearchArtistTabSongListFragment fragment = new SearchArtistTabSongListFragment();
		Bundle args = new Bundle();
		args.putString(GlobalStrings.track_href.getStringVal(), artistsHref);
		args.putString(GlobalStrings.artist_name.getStringVal(), artistName);
		fragment.setArguments(args);
		return fragment;
	}

	public void cancelPendingHttpRequest() {
		// cancel current pending request
		if (iHttpReqHandler != null) {
			iHttpReqHandler.cancel();
			// Nulling the field lets onListComplete request again, and makes any late response
			// from the cancelled handler fail the identity check in handleFkApiResponseEvent.
			iHttpReqHandler = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			iUrlForTrackList = bundle.getString(GlobalStrings.track_href.getStringVal());
			iArtistName = bundle.getString(GlobalStrings.artist_name.getStringVal());
		}
		// These feed the analytics page name, e.g. "Artist" + ":" + artist name, and the
		// purchaser's tracking.
		iPageName = "Artist";
		iPageType = "Tracklist";

		// To store the unfiltered list
		iItemUnfilteredList = new ArrayList<Track>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = super.onCreateView(inflater, container, savedInstanceState);
		Logger.verbose(TAG, "onCreateView::Pos 1");
		iFilterBtn = (Button) fragView.findViewById(R.id.filter_language);
		iFilterWrapper = (LinearLayout) fragView.findViewById(R.id.filter);
		iFilterTxt = (TextView) fragView.findViewById(R.id.filter_title);
		// The handler drives the three filter views and reports user actions back through
		// offerFilterFragmentEvent.
		iFilterViewHandler = new FilterViewHandler(iFilterWrapper, iFilterBtn, iFilterTxt);
		iFilterViewHandler.setObserver(this);
		return fragView;
	}

	@Override
	protected AlbumAndSongPurchaser getAlbumAndSongPurchaser() {
		if (iAlbumAndSongPurchaser == null) {
			// Created lazily and cached, so later calls reuse the same purchaser; tracking is
			// switched on only when both page fields are set.
			iAlbumAndSongPurchaser = new FragmentAlbumAndSongPurchaser(this, getActivity(), this, 0,
					5, ERequestCodeWalletChargerUserAddressInput,
					ERequestCodeWalletChargerPaymentMethodSelection, 4, 6);
			if (iPageName != null && iPageType != null) {
				iAlbumAndSongPurchaser.enableOmnitureTracking(iPageName, iPageType);
			}
		}
		return iAlbumAndSongPurchaser;
	}

	@Override
	public void onDestroyView() {
		// Cancelling before the views are torn down keeps responses from being handled once the
		// list is gone.
		cancelPendingHttpRequest();
		super.onDestroyView();
		Logger.verbose(TAG, "onDestroyView::Pos 1");

	}

	@Override
	public int getLayout() {
		return R.layout.filter_with_tracklist;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when no request is in flight and nothing is loaded, so coming back to the
		// fragment keeps the current, possibly filtered, list. A missing URL is reported through
		// handleError(null).
		if (iHttpReqHandler == null && iLastResp == null) {
			if (iUrlForTrackList != null) {
				loadTrackList(iUrlForTrackList);
			} else {
				handleError(null);
			}
		}
		// Analytics errors, including a null activity, are caught and ignored so they never affect
		// the list.
		try {
			AnalyticsRequest omnitureRequest = new AnalyticsRequest();
			omnitureRequest.tracker = new AppMeasurement(getActivity().getApplication());
			String pageName = iPageName + ":" + iArtistName;
			omnitureRequest.setPageParams(pageName, iPageType);
			omnitureRequest.setTrackPageView();
			FlyteAnalytics.sendTrackingData(omnitureRequest);
			Logger.verbose(
					TAG,
					"Sendig omniture data " + iArtistName);
		} catch (Exception e) {
		}

	}

	@Override
	protected void sendSongPreviewAnalytics(String trackId) {
		try {
			AnalyticsRequest omnitureRequest = new AnalyticsRequest();
			omnitureRequest.tracker = new AppMeasurement(getActivity().getApplication());
			String pageName = iPageName + ":" + iArtistName;
			omnitureRequest.setPageParams(pageName, iPageType);

			// if a track is pending preview, report it and clear it
			if (iTrackPendingPreview != null) {
				omnitureRequest.setTrackPreviewParams(iTrackPendingPreview);
				iTrackPendingPreview = null;
			}
			omnitureRequest.setTrackEvent(trackId, "o", "PlayingSample");
			FlyteAnalytics.sendTrackingData(omnitureRequest);
			Logger.verbose(TAG, String.format("PageName: %s; PageType:%s", pageName, iPageType));

		} catch (Exception e) {
		}
		
	}

	/**
	 * Loads the track list from the stored URL and clears older contents
	 * 
	 * @param url
	 */
	protected void loadTrackList(String url) {
		// Cleared here so the filter button is rebuilt only from the fresh TRACK response.
		iFilters = null;
		// cancel current pending request
		prepareForNewRequest();
		FkApiRequestUrl urlRequest = new FkApiRequestUrl(iUrlForTrackList, FkApiRequest.RequestType.TRACK);
		// The handler is stored before the request is sent, so the response's handler matches
		// iHttpReqHandler and is not dropped as stale.
		iHttpReqHandler = new FkApiRequestHandler(this);
		iHttpReqHandler.sendRequest(urlRequest);
		prepareLoadingView();
	}

	/**
	 * Registers this fragment as the end-of-list listener of the adapter
	 */
	@Override
	protected NewTrackListAdapter createAdapter(List<Track> trackList) {
		NewTrackListAdapter trackListAdapter = super.createAdapter(trackList);
		// The adapter calls onListComplete when the list reaches its end, which requests the next
		// page.
		trackListAdapter.setOnEndOfListListener(this);
		return trackListAdapter;
	}

	@Override
	protected void prepareLoadingView() {
		super.prepareLoadingView();
		// Skips hiding the filter bar when the handler does not exist yet.
		if (iFilterViewHandler != null) {
			iFilterViewHandler.hideFilterLayout();
		}
	}

	/**
	 * Responsible for handling filter actions from the user
	 */
	@Override
	public void offerFilterFragmentEvent(FilterViewHandler filterView, TFilterEvent tEvent, Object tData) {
		// Handle response accordingly
		if (tEvent == TFilterEvent.EEventFilterSelected) {
			// For a selection event, tData is expected to be the chosen SearchFilterElement.
			handleFilterClickedEvent((SearchFilterElement) tData);
		} else if (tEvent == TFilterEvent.EEventFilterCleared) {
			handleFilterResetEvent();
		}
	}

	/**
	 * Called when a filter selection is made
	 * 
	 * @param filterElem
	 */
	protected void handleFilterClickedEvent(SearchFilterElement filterElem) {
		// Stop any active media player
		SamplePlayer.stopPlayer();
		// The backup must come before prepareForNewRequest, because that call clears the list and
		// sets iLastResp to null.
		backupUnfilteredItems();
		prepareForNewRequest();
		iFilterValue = filterElem.getName();
		FkApiRequestUrl httpRequest = new FkApiRequestUrl(filterElem.getHref(),
				FkApiRequest.RequestType.TRACK_FILTER);
		iHttpReqHandler = new FkApiRequestHandler(this);
		iHttpReqHandler.sendRequest(httpRequest);
		prepareLoadingView();
	}

	/**
	 * Call when filter is to be reset
	 */
	protected void handleFilterResetEvent() {
		// Drops an in-flight filter request, puts back the saved list and response, then frees the
		// backup.
		cancelPendingHttpRequest();
		restoreUnfilteredItems();
		clearUnfilteredBackup();

		// Rebuilds the refine button from the language group and count saved from the unfiltered
		// TRACK response.
		for (SearchFilter filter : iFilters) {
			if (filter.getTitle().compareToIgnoreCase(GlobalStrings.language.getStringVal()) == 0) {
				iFilterViewHandler.prepareFilterButtonWithFilters(filter, iFilterItemsCount, getActivity());
				break;
			}
		}
	}

	/**
	 * Backs up the currently displayed items to a local list in order to restore them back quickly if filter is
	 * cancelled
	 */
	public void backupUnfilteredItems() {
		iItemUnfilteredList.clear();
		// iTrackList holds the rows currently shown, as kept by the parent list fragment.
		iItemUnfilteredList.addAll(iTrackList);
		iLastUnfilteredResp = iLastResp;
	}

	/**
	 * Restore previously backed up items
	 */
	public void restoreUnfilteredItems() {
		clearData();
		loadData(iItemUnfilteredList);
		// Restoring the response as well lets paging continue from the unfiltered list's next
		// href.
		iLastResp = iLastUnfilteredResp;
		iFilterValue = null;
	}

	/**
	 * Clear backup list and last backup response list
	 */
	public void clearUnfilteredBackup() {
		iItemUnfilteredList.clear();
		iLastUnfilteredResp = null;
	}

	@Override
	public void onListComplete() {
		// do not try to request new pages while previous request is pending
		if (iHttpReqHandler == null) {
			if (iLastResp != null) {
				String nextHref = iLastResp.getNextHref();
				// A next href of length 0 or 1 counts as no further page.
				if (nextHref != null && nextHref.length() > 1) {
					FkApiRequestUrl urlRequest = new FkApiRequestUrl(nextHref,
							FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST);
					iHttpReqHandler = new FkApiRequestHandler(this);
					iHttpReqHandler.sendRequest(urlRequest);
				} else {
					noMoreData(true);
				}
			} else {
				noMoreData(true);
			}
		}
	}

	@Override
	protected void handleError(Exception e) {
		// Leaves both iHttpReqHandler and iLastResp null, so the next onResume tries the load
		// again.
		cancelPendingHttpRequest();
		iLastResp = null;
		super.handleError(e);
	}

	private void handleFkApiResponseEvent(FkApiRequestHandler tReqHandler, TFkApiResponseHandlerEvent tEvent,
			FkApiRequest tReq, String tResponse) {

		// Handle response events for requests fired from this fragment
		if (tEvent == TFkApiResponseHandlerEvent.EEventResponseReceived) {
			FkApiRequest.RequestType reqType = tReq.getRequestType();

			// Responses of a request that is no longer the tracked one were cancelled and are dropped.
			if (tReqHandler != iHttpReqHandler && (reqType == FkApiRequest.RequestType.TRACK
					|| reqType == FkApiRequest.RequestType.TRACK_FILTER
					|| reqType == FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST)) {
				return;
			}

			if (reqType == FkApiRequest.RequestType.TRACK) {
				try {
					// processResponse sets iLastResp, which storeFilterData reads next, so the
					// order matters.
					processResponse(tResponse);

					storeFilterData(iLastResp);
					// Set the facet item count.
					for (SearchFilter filter : iFilters) {
						if (filter.getTitle().compareToIgnoreCase(GlobalStrings.language.getStringVal()) == 0) {
							iFilterViewHandler.prepareFilterButtonWithFilters(filter, iFilterItemsCount,
									getActivity());
							break;
						}
					}
				} catch (Exception e) {
					// handle generic exception
					handleError(e);
				}
				// Mark http request as done
				iHttpReqHandler = null;
			} else if (reqType == FkApiRequest.RequestType.TRACK_FILTER) {
				try {
					processResponse(tResponse);

					// Puts the button into reset mode, showing the applied language filter and the
					// filtered total count.
					for (AppliedFilter filter : iLastResp.getAppliedFilterList()) {
						if (filter.getTitle().compareToIgnoreCase(GlobalStrings.language.getStringVal()) == 0) {
							iFilterViewHandler.prepareFilterButtonForReset(filter, iLastResp.getTotalCount());
						}
					}

				} catch (Exception e) {
					// handle generic exception
					handleError(e);
				}
				// Mark http request as done
				iHttpReqHandler = null;
			} else if (reqType == FkApiRequest.RequestType.TRACK_INCREMENTAL_LIST) {
				try {
					// Unlike TRACK and TRACK_FILTER, no clearData runs before a page request, so
					// the shown rows stay in place.
					processResponse(tResponse);
				} catch (Exception e) {
					// handle generic exception
					handleError(e);
				}
				// Mark http request as done
				iHttpReqHandler = null;
			} else {
				// Other request types, e.g. purchase calls, are handled by the parent list
				// fragment.
				super.offerFkApiResponseEvent(tReqHandler, tEvent, tReq, tResponse);
			}
		}
	}

	public void storeFilterData(FkApiResponseSearch<Track> resp) {
		iFilters = resp.getFilterList();
		iFilterItemsCount = resp.getTotalCount();
	}

	/**
	 * Parses the raw response, passes its tracks to loadData, and records it as iLastResp for
	 * paging.
	 */
	private void processResponse(String response) {
		FkApiResponseSearchTrack resp = new FkApiResponseSearchTrack(response);
		resp.populateResponseObject();
		List<Track> list = new ArrayList<Track>();

		// Copies the searchable results into a List<Track>, the type loadData takes.
		for (Track trackDetail : resp.getSearchableList()) {
			list.add(trackDetail);
		}
		
		loadData(list);

		// A null next href is not handled here; onListComplete reports the end of the list for it
		// later.
		if (null != resp.getNextHref() && resp.getNextHref().length() <= 1) {
			noMoreData(false);
		}
		iLastResp = resp;
	}
}
