/*
 * Abstract Android list fragment that runs a search, shows its results page by page and lets the
 * user narrow them with one filter that can later be reset. onResume passes the query argument to
 * search(), which cancels any pending request through prepareForNewRequest, sends a search request
 * and shows the loading view. Subclasses parse each response through parseResponse;
 * processResponse then appends the items and creates the adapter on the first response.
 * onListComplete fetches the next page from the last response's next href, but only while
 * iHttpReqHandler is null. Choosing a filter backs up the current items and response, and
 * removeFilter restores them.
 */
package com.flipkart.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestSearch;
import com.flipkart.api.jackson.request.FkApiRequestUrl;
import com.flipkart.api.jackson.response.FkApiResponseSearch;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.AppliedFilter;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.SearchFilterElement;
import com.flipkart.components.Searchable;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchListArrayAdapter;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.GlobalStrings;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the item type shown in the list, and parsing and adapter creation are left abstract.
 */
public abstract class SearchListFragment<T extends Searchable> extends Fragment
		implements FkApiResponseHandler, onEndOfListListener {

	protected String TAG;

	/**
	 * Must be set before onCreateView, and the layout must contain every view id looked up there,
	 * since the casts results are used without null checks.
	 */
	protected int iLayoutId;

	protected ListView iList;

	protected FkApiRequestSearch.SearchCategory iSearchCategory;
	/**
	 * These request types tag the first search, the next-page fetches and the filter requests, so
	 * responses can be told apart.
	 */
	protected FkApiRequest.RequestType iRequestTypeNormal;
	protected FkApiRequest.RequestType iRequestTypeIncrementalFetch;
	protected FkApiRequest.RequestType iRequestTypeFilter;
	/**
	 * Matched case-insensitively against filter titles to choose the filter the button offers;
	 * must be non-null when the filter button is prepared, because compareToIgnoreCase throws on a
	 * null argument.
	 */
	protected String iFilterCriteria;
	protected static String KKeySearchQuery = "query";

	// Filter UI
	protected LinearLayout filterWrapper;
	protected TextView filterText;
	protected Button filter;

	protected LinearLayout loadingView;
	protected LinearLayout errorMsg;
	protected TextView error;

	/**
	 * The adapter is built on this list object, so it is only ever cleared and refilled in place,
	 * never replaced.
	 */
	protected List<T> iItemList;
	protected List<T> iItemUnfilteredList;
	protected SearchListArrayAdapter<T> iAdapter;
	protected Context iContext;

	// Analytics
	protected String pageName, pageType, iSearchVertical;

	/**
	 * Name of the chosen filter element, reported to analytics; it is cleared whenever a new
	 * request starts or the backup is restored.
	 */
	protected String iFilterValue;
	/**
	 * Non-null while a request is outstanding; onListComplete starts no page fetch while it is
	 * set.
	 */
	FkApiRequestHandler iHttpReqHandler;

	FkApiResponseSearch<T> iLastSearchResp;
	FkApiResponseSearch<T> iLastSearchUnfilteredResp;
	List<SearchFilter> iFilters;
	int iFilterItemsCount;

	/**
	 * Lets onResume skip searching again when the arguments still hold the same query.
	 */
	String iLastSearchQuery = null;

	/**
	 * Must run before prepareForNewRequest when filtering, because that call empties iItemList and
	 * drops iLastSearchResp.
	 */
	public void backupUnfilteredItems() {
		iItemUnfilteredList.clear();
		iItemUnfilteredList.addAll(iItemList);
		iLastSearchUnfilteredResp = iLastSearchResp;
	}

	// Builds the display labels and the matching hrefs of a filter's elements
	protected Pair<String[], String[]> buildFilterList(SearchFilter searchfilter) {
		// Labels and hrefs share indices so a dialog choice i maps to href i; an element named
		// Hindi with count 12 is labelled "Hindi (12)".
		int size = searchfilter.getFilterElements().size();
		String[] tName = new String[size];
		String[] href = new String[size];

		for (int i = 0; i < size; i++) {
			SearchFilterElement tFilterElement = searchfilter.getFilterElements().get(i);
			tName[i] = tFilterElement.getName() + " (" + tFilterElement.getCount() + ")";
			href[i] = tFilterElement.getHref();
		}
		return new Pair<String[], String[]>(tName, href);
	}

	public void clearUnfilteredBackup() {
		iItemUnfilteredList.clear();
		iLastSearchUnfilteredResp = null;
	}

	protected abstract SearchListArrayAdapter<T> createAdapter(List<T> itemList, FkApiResponseSearch<T> response);

	/**
	 * Nulling iLastSearchQuery makes the next onResume repeat the same query instead of skipping
	 * it.
	 */
	protected void handleError(Exception exc) {
		prepareForNewRequest();
		clearUnfilteredBackup();
		iLastSearchQuery = null;
		iFilters = null;
		error.setText(Messages.getMessageFor(Messages.Types.UNKNOWN));
		loadingView.setVisibility(View.GONE);
		errorMsg.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both lists are created once here; every other method assumes they are non-null.
		iItemList = new ArrayList<T>();
		iItemUnfilteredList = new ArrayList<T>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(iLayoutId, null);

		iList = (ListView) view.findViewById(R.id.list);
		loadingView = (LinearLayout) view.findViewById(R.id.loading);
		errorMsg = (LinearLayout) view.findViewById(R.id.errormessage);
		error = (TextView) view.findViewById(R.id.error);
		filter = (Button) view.findViewById(R.id.filter_language);
		filterWrapper = (LinearLayout) view.findViewById(R.id.filter);
		filterText = (TextView) view.findViewById(R.id.filter_title);

		// The filter bar stays hidden until a response sets it up.
		filterWrapper.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Cancels any outstanding request and empties the list before the views go away.
		prepareForNewRequest();
		super.onDestroyView();
	}

	protected abstract void onFilterRequested();

	@Override
	public void onListComplete() {

		if (iHttpReqHandler == null) {
			if (null == iLastSearchResp) {
				iAdapter.noMoreResults();
				return;
			}

			// A next href of length 0 or 1, such as "/", counts as no further page, and so does a
			// null one.
			if (iLastSearchResp.getNextHref() != null && iLastSearchResp.getNextHref().length() > 1) {
				FkApiRequestUrl request = new FkApiRequestUrl(iLastSearchResp.getNextHref(), iRequestTypeIncrementalFetch);
				iHttpReqHandler = new FkApiRequestHandler(this);
				iHttpReqHandler.sendRequest(request);
			} else {
				iAdapter.noMoreResults();
				return;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.verbose(TAG, "onResume::Pos 1");

		Bundle args = getArguments();
		if (args != null) {

			String query = args.getString(KKeySearchQuery);
			if (null != query) {
				if (null == iLastSearchQuery || !iLastSearchQuery.equals(query)) {
					search(query);
				}
			}
		}
	}

	protected abstract FkApiResponseSearch<T> parseResponse(String response);

	/**
	 * For an applied filter matching iFilterCriteria, the bar shows "total: N, Filter: value" and
	 * the button becomes a reset that calls removeFilter; clearing the drawables removes the
	 * refine icon set by prepareFilterButtonWithFilters.
	 */
	void prepareFilterButtonForReset(FkApiResponseSearch<T> response) {
		String text = GlobalStrings.totalResults.getStringVal() + ": " + response.getTotalCount();
		List<AppliedFilter> filters = response.getAppliedFilterList();
		for (AppliedFilter filter : filters) {
			if (filter.getTitle().compareToIgnoreCase(iFilterCriteria) == 0) {
				filterWrapper.setVisibility(View.VISIBLE);
				this.filter.setVisibility(View.VISIBLE);
				text += ", Filter: " + filter.getValue();
				filterText.setText(text);

				this.filter.setEnabled(true);
				this.filter.setText(GlobalStrings.reset.getStringVal());

				this.filter.setCompoundDrawables(null, null, null, null);
				this.filter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						removeFilter();
					}
				});
			}
		}
	}

	/**
	 * Reads iFilters and iFilterItemsCount as stored by storeFilterData; iFilters must be non-null
	 * here. A matching filter with no elements shows only the count, with the button hidden.
	 */
	protected void prepareFilterButtonWithFilters() {
		String text = GlobalStrings.totalResults.getStringVal() + ": " + iFilterItemsCount;

		for (final SearchFilter sf : iFilters) {
			if (sf.getTitle().compareToIgnoreCase(iFilterCriteria) == 0) {

				if (sf.getFilterElements().size() == 0) {
					// DO NOT SHOW THE FILTER
					filterWrapper.setVisibility(View.VISIBLE);
					filter.setVisibility(View.GONE);
					filterText.setText(text);
					continue;
				}

				filterWrapper.setVisibility(View.VISIBLE);
				filter.setVisibility(View.VISIBLE);
				filterText.setText(text);

				filter.setEnabled(true);
				filter.setText(GlobalStrings.refineSearch.getStringVal());
				filter.setCompoundDrawablesWithIntrinsicBounds(null, null, iContext.getResources().getDrawable(R.drawable.icon_refinefilter), null);
				filter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						int id = v.getId();

						if (id == R.id.filter_language) {
							showFilterList(sf);

						}
					}
				});
			}
		}
	}

	/**
	 * Cancels and drops the pending request so its result cannot be mixed into the cleared list.
	 */
	public void prepareForNewRequest() {
		if (iHttpReqHandler != null) {
			iHttpReqHandler.cancel();
			iHttpReqHandler = null;
		}
		iItemList.clear();
		iLastSearchResp = null;
		iFilterValue = null;

		if (null != iAdapter) {
			iAdapter.notifyDataSetChanged();
			iAdapter.hasMoreResults();
		}
	}

	public void prepareLoadingView() {
		errorMsg.setVisibility(View.GONE);
		filterWrapper.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Items are appended, so successive page responses accumulate in iItemList.
	 */
	protected void processResponse(String response) {
		FkApiResponseSearch<T> searchResponse = parseResponse(response);

		for (T item : searchResponse.getSearchableList()) {
			iItemList.add(item);
		}

		if (iAdapter == null) {
			iAdapter = createAdapter(iItemList, searchResponse);
			iList.setAdapter(iAdapter);
		} else {
			iAdapter.notifyDataSetChanged();
		}

		// Only a non-null next href of length 0 or 1 marks the end here; a null href is caught
		// later by onListComplete.
		if (searchResponse.getNextHref() != null && searchResponse.getNextHref().length() <= 1) {
			iAdapter.noMoreResults();
		}
		iLastSearchResp = searchResponse;

		errorMsg.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);		
	}

	/**
	 * Order matters: prepareForNewRequest cancels the filter request and nulls iLastSearchResp,
	 * and only then are the backed-up items and response restored. iAdapter must already exist.
	 */
	protected void removeFilter() {
		prepareForNewRequest();
		restoreUnfilteredItems();
		clearUnfilteredBackup();
		iAdapter.hasMoreResults();
		iAdapter.notifyDataSetChanged();
		prepareFilterButtonWithFilters();
	}

	public void restoreUnfilteredItems() {
		iItemList.clear();
		iItemList.addAll(iItemUnfilteredList);
		iLastSearchResp = iLastSearchUnfilteredResp;
		iFilterValue = null;
	}

	/**
	 * iFilters is cleared so filter data comes only from this query's response.
	 */
	public void search(String query) {

		iFilters = null;
		prepareForNewRequest();
		iLastSearchQuery = query;
		FkApiRequestSearch request = new FkApiRequestSearch(query, iSearchCategory);
		iHttpReqHandler = new FkApiRequestHandler(this);
		iHttpReqHandler.sendRequest(request);

		prepareLoadingView();
		
	}

	/**
	 * Any exception, including from a null activity once detached, is caught and ignored, so
	 * analytics cannot interrupt the search flow.
	 */
	protected void sendSearchAnalytics(String query, boolean isOldSearch, boolean isResultEmpty) {

		try {
			AnalyticsRequest request = new AnalyticsRequest();
			request.tracker = new AppMeasurement(getActivity().getApplication());
			request.setPageParams(pageName, pageType);
			request.setSearchParams(query, iFilterValue, iSearchVertical, isResultEmpty, isOldSearch);
			FlyteAnalytics.sendTrackingData(request);

			String message = String.format("tSearchQuery: %s; FilterValue: %s; Vertical: %s; isResultEmpty: %d; isOldSearch: %d", 
					query, (iFilterValue == null ? "null":iFilterValue), iSearchVertical, isResultEmpty?1:0, isOldSearch?1:0);
			
			Logger.verbose(TAG, message);

		} catch (Exception e) {
		}
	}

	protected void showFilterList(final SearchFilter tFilter) {
		Pair<String[], String[]> listPair = buildFilterList(tFilter);
		final String tNames[] = listPair.first;
		final String[] tHrefs = listPair.second;

		FkDialogHelper.showDialog(new AlertDialog.Builder(iContext).setTitle(tFilter.getTitle()).setItems(tNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				// The order matters: back up before prepareForNewRequest clears the list, and set
				// iFilterValue after it, since that call nulls it.
				onFilterRequested();

				backupUnfilteredItems();
				prepareForNewRequest();

				iFilterValue = tFilter.getFilterElements().get(i).getName();
				FkApiRequestUrl request = new FkApiRequestUrl(tHrefs[i], iRequestTypeFilter);
				iHttpReqHandler = new FkApiRequestHandler(SearchListFragment.this);
				iHttpReqHandler.sendRequest(request);

				prepareLoadingView();				
			}

		}).create());
	}

	/**
	 * Keeps the filter list and total count that prepareFilterButtonWithFilters shows, also after
	 * removeFilter.
	 */
	public void storeFilterData(FkApiResponseSearch<T> response) {
		iFilters = response.getFilterList();
		iFilterItemsCount = response.getTotalCount();
	}
}
