/*
 * Shows one home page category as an album grid that loads more albums when scrolled past its end.
 * The category index comes from the fragment arguments, and the data comes from the main page's
 * cache, read in onCreate. prepareView binds a grid adapter over that category's product list. An
 * overscroll closes listenToOverScroll and sends a request for the next batch, starting at the
 * current list size. offerFkApiResponseEvent hides the loading row and, when the reply's start
 * offset matches lastRequestSentAt, appends the albums on the UI thread and reopens the gate.
 * Tapping an album opens the album page, or shows an error when there is no network.
 */
package com.flipkart.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.activities.FlyteMainPage;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestListData;
import com.flipkart.api.jackson.response.FkApiResponseListData;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.Category;
import com.flipkart.components.LandingPageAlbum;
import com.flipkart.components.LandingPageData;
import com.flipkart.flyte.R;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.OverScrollListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.GlobalStrings;

import java.util.List;

public final class HomePagerGridView extends Fragment implements OverScrollObserver, FkApiResponseHandler {

	private GridView gridview;
	private int numColumns;
	private LandingPageData iLandingPageData;
	private static final String POSITION_KEY = "currentPosition";
	private int currentPosition;
	private List<LandingPageAlbum> album_list;
	private Activity activity;
	private FkApiRequestHandler moreLandingPageDataHandler;
	/**
	 * Starts true and becomes false once the total count reported by the server is no larger than
	 * the number of albums loaded.
	 */
	private boolean hasMoreData;
	/**
	 * The offset of the last page request sent. A reply whose start differs from it is ignored.
	 */
	private int lastRequestSentAt;
	private TextView error;
    private LinearLayout errorMsg;
    private LinearLayout llLoadingMoreAlbums;
    /**
     * False from the moment a page request is sent until its reply is handled or fails.
     */
    private boolean listenToOverScroll;
    
    @Override
    public boolean listenOverScrolling() {
        return listenToOverScroll;
    }//method
    
	/**
	 * The position is stored in the arguments because onCreate reads it back from there.
	 */
	public static HomePagerGridView newInstance(int position){
		HomePagerGridView fragment = new HomePagerGridView();
		Bundle args = new Bundle();
		args.putInt(POSITION_KEY, position);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Example: 12 albums are loaded and a request is sent with start 12. The reply has start 12,
	 * so its 12 albums bring the list to 24. With a total of 30, hasMoreData stays true, and the
	 * next request will start at 24. A reply with a different start changes nothing and leaves the
	 * gate closed.
	 */
	private void processPreviewSongResponse(String tResponse) {
		final FkApiResponseListData aResp = new FkApiResponseListData(tResponse);
		aResp.populateResponseObject();
		
		final List<LandingPageAlbum> albumList = iLandingPageData.getCategories().get(currentPosition).getProductList();
		if(lastRequestSentAt==aResp.getStart()){
			// The list and the adapter are changed on the UI thread, because the grid reads the
			// list there.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					albumList.addAll(aResp.getAlbumList());
					hasMoreData = aResp.getTotalCount()>albumList.size();
					((HomePageGridAdapter)gridview.getAdapter()).notifyDataSetChanged();
					lastRequestSentAt = albumList.size();
                    listenToOverScroll = true;
				}
			});
		}//if
	}//method
	
	@Override
	public void offerFkApiResponseEvent(FkApiRequestHandler tReqHandler, TFkApiResponseHandlerEvent tEvent,
			FkApiRequest tReq, final String tResponse) {
		// The loading row is hidden for every response event, whether or not it carries data.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				llLoadingMoreAlbums.setVisibility(View.INVISIBLE);			
			}
		});
		if(tResponse!=null){
			processPreviewSongResponse(tResponse);
		}else{
            // A null response reopens the gate without changing hasMoreData, so the next
            // overscroll asks again from the same offset.
            listenToOverScroll = true;
		}
	}//method

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
    	// The column count is a resource integer, so it can differ by device configuration. Both
    	// the grid and the page size use it.
    	numColumns = activity.getResources().getInteger(R.integer.grid_number);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			currentPosition = getArguments().getInt(POSITION_KEY);
		}

		hasMoreData = true;
        listenToOverScroll = true;
		// The hosting activity must be FlyteMainPage, because its home page cache is the source of
		// every category.
		iLandingPageData = ((FlyteMainPage)getActivity()).getHomepageCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {
		FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.home_page_grid, container, false);
		
		gridview = (GridView) rootView.findViewById(R.id.gridview);
		errorMsg = (LinearLayout)rootView.findViewById(R.id.home_page_error_message);
		error = (TextView)rootView.findViewById(R.id.error);
		errorMsg.setVisibility(View.GONE);
		llLoadingMoreAlbums = (LinearLayout)rootView.findViewById(R.id.ll_loading_more_albums);
		llLoadingMoreAlbums.setVisibility(View.GONE);
		
		// This must run after gridview and errorMsg are assigned above, because prepareView and
		// its click handler use them.
		prepareView();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels an outstanding page request when the view goes away, and clears the handler.
		if(moreLandingPageDataHandler!=null){
			moreLandingPageDataHandler.cancel();
			moreLandingPageDataHandler = null;
		}
	}

	@Override
	public void onOverScroll() {
        // The gate is closed before the check, so when hasMoreData is false it stays closed and no
        // more pages are requested.
        listenToOverScroll = false;
		if(hasMoreData){
			Category category = iLandingPageData.getCategories().get(currentPosition);
			// The next batch starts at the current list size and asks for four rows. For example,
			// 3 columns request 12 albums.
			FkApiRequestListData request = new FkApiRequestListData(category.getKey(), category.getVertical(), category.getProductList().size(), FkApiRequest.RequestType.LISTALBUM, (numColumns*4));
			lastRequestSentAt = category.getProductList().size();
			moreLandingPageDataHandler = new FkApiRequestHandler(this);
			moreLandingPageDataHandler.sendRequest(request);
			llLoadingMoreAlbums.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void prepareView() {
		try {
			// With no cache nothing is bound. Failures such as a missing category index are only
			// logged.
			if(iLandingPageData!=null){
				album_list = iLandingPageData.getCategories().get(currentPosition).getProductList();
				gridview.setNumColumns(numColumns);
				gridview.setAdapter(new HomePageGridAdapter(activity, album_list, iLandingPageData.getImageResList(), iLandingPageData.getErrorImageList(), numColumns));
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                        // Network availability is checked at tap time, so the error or the album
                        // page reflects the current connection.
                        boolean mobileConnected = appSettings.instance.isNetworkAvailable();
                        if(!mobileConnected)
                            showError(Messages.getMessageFor(Messages.Types.NO_CONN_LISTEN_SONGS));
                        else {
                            errorMsg.setVisibility(View.GONE);
                            Intent intent = new Intent(activity.getApplicationContext(), AlbumPageActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("caller", 0);
                            bundle.putString(GlobalStrings.album_id.getStringVal(), album_list.get(position).getId());
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
					}//method

				});
				gridview.setOnScrollListener(new OverScrollListener(this));
			}
		} catch (Exception e) {
            ErrorReporter.logError(e);
		}
	}

    /**
     * Posts the message onto the UI thread before touching the views.
     */
    private void showError(final String message){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                error.setText(message);
                errorMsg.setVisibility(View.VISIBLE);
            }
        });
    }

	/**
	 * Called by the pager adapter when a page is instantiated. It rereads the cache and binds a
	 * fresh adapter, and does nothing if the fragment is not attached.
	 */
	public void updateView() {
		try {
			if(getActivity()!=null){
				activity = getActivity();
				iLandingPageData = ((FlyteMainPage)getActivity()).getHomepageCache();
				prepareView();
				gridview.postInvalidate();
			}
		} catch (Exception e) {
            ErrorReporter.logError(e);
		}
	}

}//class
