/*
 * Shows one artist's albums as a paged list that can be narrowed by a language filter. onCreate
 * reads the URL and artist name from the arguments, and onCreateView sends the first ALBUM
 * request. Each response is posted to the UI thread by offerFkApiResponseEvent and routed by
 * request type. processResponse appends the parsed albums to iItemList, the list the adapter
 * shows. Reaching the end of the list asks for the next page, and choosing a filter first backs up
 * the unfiltered list so that reset can restore it; iHttpReqHandler tracks the one request in
 * flight.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.adapters.albumListAdapter;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestUrl;
import com.flipkart.api.jackson.response.FkApiResponseSearchAlbum;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.components.AppliedFilter;
import com.flipkart.components.LandingPageAlbum;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.SearchFilterElement;
import com.flipkart.components.Size;
import com.flipkart.flyte.R;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.listeners.onListClickListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.GlobalStrings;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

public class SearchArtistTabAlbumListFragment extends Fragment implements FkApiResponseHandler, onEndOfListListener, onListClickListener{
	
	/**
	 * Together with pageName, this builds the analytics page parameters sent in onResume.
	 */
	String pageType = "Albumlist"; 
	String pageName = "Artist"; 
	protected LinearLayout loadingView,errorMsg,artistDetailsWrapper;
	protected TextView error;
	protected Button filter;
	protected TextView album_count,artist_name ;
	/**
	 * Set to the language string in onCreate and compared case-insensitively with filter titles,
	 * so only the language filter drives the button.
	 */
	protected String iFilterCriteria ;

	/**
	 * Non-null while a request is outstanding; responses from any other handler are ignored, and
	 * onListComplete won't page while it is set.
	 */
	FkApiRequestHandler iHttpReqHandler;
	/**
	 * iLastResp supplies the next-page href; iLastUnfilteredResp holds it aside while a filter is
	 * applied.
	 */
	FkApiResponseSearchAlbum iLastResp,iLastUnfilteredResp;
	Context iContext;
	albumListAdapter iAdapter;
	String iUrlForAlbumList,iArtistName;
	ListView iListView;
	/**
	 * iItemList is the adapter's own backing list, so it is only cleared and refilled, never
	 * reassigned; iItemUnfilteredList holds a copy during filtering.
	 */
	List<LandingPageAlbum> iItemList,iItemUnfilteredList;
	List<SearchFilter> iFilters;
	/**
	 * Total count from the first ALBUM response, shown in the header when no filter is applied.
	 */
	int iFilterItemsCount;
	
	/**
	 * The local iAdapter shadows the field; the caller stores the result. Registers this fragment
	 * for end-of-list paging and row clicks.
	 */
	private albumListAdapter createAdapter(List<LandingPageAlbum> itemList,List<Pair<Size, String>> searchResImgList, List<Pair<Size, String>> errorImgList){
		albumListAdapter iAdapter = new albumListAdapter(getActivity(), R.layout.album_list_row, itemList, searchResImgList, errorImgList);
		iAdapter.setOnEndOfListListener(this);
		iAdapter.setOnListClickListener(this);
		return iAdapter;
	}
	
	/**
	 * The exception is not inspected; every failure shows the same generic message. It also
	 * cancels any pending request, empties the list and drops the filter backup and filter data.
	 */
	private void handleError(Exception anException){
		errorMsg.setVisibility(View.VISIBLE);
		artistDetailsWrapper.setVisibility(View.GONE);
		iListView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		error.setText(Messages.getMessageFor(Messages.Types.UNKNOWN));
		prepareForNewRequest();
		clearUnfilteredBackup();
		iFilters = null;
	}	
	
	public static SearchArtistTabAlbumListFragment newInstance(String artistHref,String artistName) {

		SearchArtistTabAlbumListFragment fragment = new SearchArtistTabAlbumListFragment();
		Bundle args = new Bundle();
		// The artist URL is stored under the album_href key, which onCreate reads back into
		// iUrlForAlbumList.
		args.putString(GlobalStrings.album_href.getStringVal(), artistHref);
		args.putString(GlobalStrings.artist_name.getStringVal(), artistName);
		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * Copies the contents rather than the reference, because prepareForNewRequest clears iItemList
	 * right after this in showFilterList; the response object itself is shared.
	 */
	public void backupUnfilteredItems(){
		iItemUnfilteredList.clear();
		iItemUnfilteredList.addAll(iItemList);
		iLastUnfilteredResp = iLastResp;
	}
	
	/**
	 * Returns parallel arrays indexed alike, e.g. an element named Hindi with count 12 gives label
	 * "Hindi (12)" and its href at the same index.
	 */
	protected Pair<String[], String[]> buildFilterList(SearchFilter anInput){
		int n = anInput.getFilterElements().size();
		List<SearchFilterElement> filElem = anInput.getFilterElements();
		String [] filterList = new String [n];
		String [] filterHrefList = new String [n];
		for(int i = 0;i<n;i++){
			SearchFilterElement sfe = filElem.get(i);
			filterList[i] = sfe.getName()+" ("+sfe.getCount() +")";
			filterHrefList[i] = sfe.getHref();
		}
		return new Pair<String[], String[]>(filterList, filterHrefList);
	}
	
	public void clearUnfilteredBackup(){
		iItemUnfilteredList.clear();
		iLastUnfilteredResp = null;
	}
	
	@Override
	public void offerFkApiResponseEvent(final FkApiRequestHandler aSource, final TFkApiResponseHandlerEvent tEvent, final FkApiRequest tReq, final String result) {
		Activity a = getActivity();
		// If the fragment is detached the response is dropped and iHttpReqHandler is left as it
		// was.
		if (a!=null) a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The identity check discards late results from handlers already cancelled or
				// replaced by prepareForNewRequest.
				if (tEvent == TFkApiResponseHandlerEvent.EEventResponseReceived && aSource == iHttpReqHandler){
					FkApiRequest.RequestType type = tReq.getRequestType();

					switch(type)
					{
					case ALBUM:
						try{
							processResponse(result);
							// Filters arrive with the first page, and storeFilterData must run
							// first because prepareFilterButtonWithFilters reads iFilters.
							storeFilterData(iLastResp);
							prepareFilterButtonWithFilters();
						}catch (Exception e) {
							handleError(e);
						}
						break;
					// Later pages only append; the header and filter button stay as they are.
					case ALBUM_INCREMENTAL_LIST:
						try{
							processResponse(result);
						}catch (Exception e) {
							handleError(e);
						}	
						break;	
					case ALBUM_FILTER:
						try{
							processResponse(result);
							// The header then shows the applied filter, and the button turns into
							// a reset.
							prepareFilterButtonForReset(iLastResp);
						}catch (Exception e) {
							handleError(e);
						}
						break;
					default:
						break;
					}				
					// Cleared after every handled type, which lets onListComplete ask for the next
					// page.
					iHttpReqHandler = null;
				}
			}
		});		
	}
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        iContext = getActivity(); 
	        iHttpReqHandler = null;
	        
	        iItemList = new ArrayList<LandingPageAlbum>();
	        iItemUnfilteredList = new ArrayList<LandingPageAlbum>();
	        iFilterCriteria = GlobalStrings.language.getStringVal();
	        Bundle args = getArguments();
			if (args != null) {
				iUrlForAlbumList = args.getString(GlobalStrings.album_href.getStringVal());
				iArtistName = args.getString(GlobalStrings.artist_name.getStringVal());
			}
	 }
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View v = inflater.inflate(R.layout.buy_artist_page, container, false);

		 loadingView = (LinearLayout) v.findViewById(R.id.loading);
		 errorMsg = (LinearLayout) v.findViewById(R.id.errormessage);
		 error = (TextView) v.findViewById(R.id.error);
		 filter = (Button) v.findViewById(R.id.artist_filter_language);
		 album_count = (TextView)v.findViewById(R.id.txt_buy_artist_count) ;
		 artist_name = (TextView)v.findViewById(R.id.txt_buy_artist_name);
		 artistDetailsWrapper = (LinearLayout)v.findViewById(R.id.buy_artist_details);
		 iListView = (ListView)v.findViewById(R.id.list);
		 
		 if(iArtistName != null){
			artist_name.setText(iArtistName);
		 }
		// Without a URL nothing can load, so the error view is shown at once.
		if (iUrlForAlbumList != null) {
			FkApiRequestUrl reqUrl = new FkApiRequestUrl(iUrlForAlbumList, FkApiRequest.RequestType.ALBUM);
			iHttpReqHandler = new FkApiRequestHandler(this);
			iHttpReqHandler.sendRequest(reqUrl);
			// The list stays hidden until processResponse shows it.
			prepareLoadingView();
		} else {
			// no source url, show error immediately
			handleError(null);
		}

		return v;
	}
	 
	@Override
	public void onDestroyView() {
		// Cancels the request and empties the list; dropping the adapter makes the next
		// processResponse build one bound to the new view's ListView.
		prepareForNewRequest();
		iAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onListClick(String anAlbumId) {
    	// Opens the album page only when the network is up, passing the album id and caller value
    	// 2; otherwise it shows a toast.
    	if(appSettings.instance.isNetworkAvailable()){
    		Intent i = new Intent(iContext, AlbumPageActivity.class);
        	Bundle b = new Bundle();
    		b.putString(GlobalStrings.album_id.getStringVal(), anAlbumId);
    		b.putInt("caller", 2);
            i.putExtras(b);
    		startActivity(i);
    	}else{
    		String msg = Messages.getMessageFor(Messages.Types.NO_CONN);
    	    Toast.makeText(iContext, msg, Toast.LENGTH_LONG).show();
    	}
	}
	
	@Override
	public void onListComplete() {
		// Runs when the list reaches its end, and does nothing while a request is pending. A next
		// href longer than one character means there is another page; a null, empty or
		// one-character href, or no response yet, marks the end.
		if (iHttpReqHandler==null){
			if (iLastResp!=null){
				if (iLastResp.getNextHref()!=null && iLastResp.getNextHref().length()>1){
					FkApiRequestUrl reqUrl = new FkApiRequestUrl(iLastResp.getNextHref(),FkApiRequest.RequestType.ALBUM_INCREMENTAL_LIST);
					iHttpReqHandler = new FkApiRequestHandler(this);
					iHttpReqHandler.sendRequest(reqUrl);
				}else{
					iAdapter.noMoreResults();
				}
			}else{
				iAdapter.noMoreResults();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Any analytics failure is swallowed so that resuming is never interrupted; the page name
		// uses the artist name currently shown.
		try{
        AnalyticsRequest analyticsReq = new AnalyticsRequest();
		analyticsReq.tracker = new AppMeasurement(getActivity().getApplication());
		analyticsReq.setPageParams(pageName + ":" + artist_name.getText(),pageType);
		analyticsReq.setTrackPageView();
		FlyteAnalytics.sendTrackingData(analyticsReq);
		}catch(Exception e){}
	}

	/**
	 * Only an applied filter whose title matches iFilterCriteria changes the view; the header
	 * becomes the album label, the total count and that filter's value.
	 */
	void prepareFilterButtonForReset(final FkApiResponseSearchAlbum aResponse){
		String fountOfHeader = GlobalStrings.album.getStringVal()+": "+aResponse.getTotalCount();
		for(AppliedFilter af : aResponse.getAppliedFilterList()){
			if(af.getTitle().compareToIgnoreCase(iFilterCriteria) == 0){
				artistDetailsWrapper.setVisibility(View.VISIBLE);
				filter.setVisibility(View.VISIBLE);
				fountOfHeader += ", Filter: "+af.getValue();				
				album_count.setText(fountOfHeader);		
				filter.setEnabled(true);
				filter.setText(GlobalStrings.reset.getStringVal());
				filter.setCompoundDrawables(null, null, null, null);
				filter.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							removeFilter();
							}
						});
			}
		}

	}
	
	/**
	 * Looks for the filter group titled like iFilterCriteria. If it has elements, the button opens
	 * its choice list; if it has none, the button is hidden but the count is still shown. With no
	 * match, the view is left unchanged.
	 */
	protected void prepareFilterButtonWithFilters(){	
		String fountOfHeader = GlobalStrings.album.getStringVal()+": "+iFilterItemsCount;
		for(final SearchFilter sf : iFilters){
			if(sf.getTitle().compareToIgnoreCase(iFilterCriteria)==0){
				if(sf.getFilterElements().size() != 0){
					artistDetailsWrapper.setVisibility(View.VISIBLE);	
					filter.setVisibility(View.VISIBLE);
					album_count.setText(fountOfHeader);								
					filter.setEnabled(true);
					filter.setText(GlobalStrings.refineSearch.getStringVal());
					filter.setCompoundDrawablesWithIntrinsicBounds(null, null, (iContext.getResources().getDrawable(R.drawable.icon_refinefilter)), null);
					filter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showFilterList(sf);
						}
					});
				}else{
					artistDetailsWrapper.setVisibility(View.VISIBLE);
					filter.setVisibility(View.GONE);
					album_count.setText(fountOfHeader);	
				}
			}			
		}
	}
	
	public void prepareForNewRequest(){
		if (iHttpReqHandler!=null){
			iHttpReqHandler.cancel();
			iHttpReqHandler = null;
		}
		iItemList.clear();
		iLastResp = null;
		if(iAdapter != null){
			iAdapter.notifyDataSetChanged();
			// Resets the adapter's end-of-list state so paging can resume on the new data.
			iAdapter.hasMoreResults();
		}
	}
	
	public void prepareLoadingView(){
		errorMsg.setVisibility(View.GONE);
		artistDetailsWrapper.setVisibility(View.GONE);
		iListView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);			
	}
	
	/**
	 * Parsing errors are thrown to the caller's catch in offerFkApiResponseEvent, which calls
	 * handleError.
	 */
	protected void processResponse(final String result){
		FkApiResponseSearchAlbum tmpResp = new FkApiResponseSearchAlbum(result);
		tmpResp.populateResponseObject();
		
		//process response
		for(Object ob: tmpResp.getSearchableList()){
			iItemList.add((LandingPageAlbum)ob);
		}
		
		// The adapter is created once per view and keeps a reference to iItemList, so later responses only
		// append to that same list and notify. Reassigning iItemList would leave the adapter
		// showing the old list.
		if (iAdapter == null) {
			// Image lists come from the first response only; later pages reuse them.
			iAdapter = createAdapter(iItemList,tmpResp.getImageResList(), tmpResp.getErrorImageList());
			iListView.setAdapter(iAdapter);
		} else {
			iAdapter.notifyDataSetChanged();
		}
		
		// An href of length one or less marks the end right away; a null href is left for
		// onListComplete to detect.
		if(tmpResp.getNextHref() != null && tmpResp.getNextHref().length() <=1){
			iAdapter.noMoreResults();	
		}
					
		iLastResp = tmpResp;  								
		errorMsg.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		iListView.setVisibility(View.VISIBLE);
	}
		
	/**
	 * Order matters: prepareForNewRequest empties iItemList and iLastResp, restore refills them
	 * from the backup, and only then is the backup cleared. The button is rebuilt from iFilters,
	 * which was kept from the first ALBUM response.
	 */
	protected void removeFilter(){
		prepareForNewRequest();
		restoreUnfilteredItems();
		clearUnfilteredBackup();
		iAdapter.hasMoreResults();
		iAdapter.notifyDataSetChanged();
		prepareFilterButtonWithFilters();
	}
	
	public void restoreUnfilteredItems(){
		iItemList.clear();
		iItemList.addAll(iItemUnfilteredList);
		iLastResp = iLastUnfilteredResp;
	}

	protected void showFilterList(SearchFilter anInput){
		
		Pair<String[], String[]> pair = buildFilterList(anInput);
		final String [] filterList = pair.first;
		final String [] filterHrefList = pair.second;		
		
		AlertDialog myAlert;

		AlertDialog.Builder alert = new AlertDialog.Builder(iContext)
		.setTitle(anInput.getTitle())
		.setItems(filterList, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int output) {
				// The backup must come before prepareForNewRequest, which clears iItemList.
				backupUnfilteredItems();
				prepareForNewRequest();
				// The clicked index selects the href at the same index that buildFilterList
				// produced.
				FkApiRequestUrl reqUrl = new FkApiRequestUrl(filterHrefList[output],FkApiRequest.RequestType.ALBUM_FILTER);
				iHttpReqHandler = new FkApiRequestHandler(SearchArtistTabAlbumListFragment.this);
				iHttpReqHandler.sendRequest(reqUrl);
				prepareLoadingView();
			}
		});

		myAlert = alert.create();

		FkDialogHelper.showDialog(myAlert);		
	}
	
	/**
	 * Called only for ALBUM responses, so later pages and filtered results don't replace the
	 * filters or the unfiltered total.
	 */
	public void storeFilterData(FkApiResponseSearchAlbum response){
		iFilters = response.getFilterList();
		iFilterItemsCount = response.getTotalCount();
	}
}
