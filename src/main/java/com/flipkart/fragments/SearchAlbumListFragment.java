/*
 * Album results of a search: a new fragment carries its query in its arguments, and onCreate sets
 * the album layout, search category, language filter key and the three album request types. Each
 * response string is parsed into a search album response, and its items go into an adapter that
 * calls this fragment back on end of list and on row taps. Network events come through
 * offerFkApiResponseEvent, move to the UI thread, and run only for the current request handler,
 * then branch on request type. The static completion flags on SearchPageFragment are shared with
 * the song and artist tabs and decide the analytics flag.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.adapters.albumListAdapter;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestSearch;
import com.flipkart.api.jackson.response.FkApiResponseSearch;
import com.flipkart.api.jackson.response.FkApiResponseSearchAlbum;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.components.LandingPageAlbum;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchListArrayAdapter;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onListClickListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.GlobalStrings;

import java.util.List;

public class SearchAlbumListFragment extends SearchListFragment<LandingPageAlbum> implements
        onListClickListener {
    /**
     * The query goes into the arguments bundle under KKeySearchQuery rather than a field, so
     * Android can restore it when it rebuilds the fragment.
     */
    public static SearchAlbumListFragment newInstance(String tSearchQuery) {
        SearchAlbumListFragment fragment = new SearchAlbumListFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KKeySearchQuery, tSearchQuery);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected FkApiResponseSearch<LandingPageAlbum> parseResponse(String aResponseStr) {
        FkApiResponseSearchAlbum lResp = new FkApiResponseSearchAlbum(aResponseStr);

        // The response is handed back only after populateResponseObject has run on it.
        lResp.populateResponseObject();

        return lResp;
    }

    @Override
    protected SearchListArrayAdapter<LandingPageAlbum> createAdapter(
            List<LandingPageAlbum> aItemList,
            FkApiResponseSearch<LandingPageAlbum> aResp) {
        // The image resource and error image lists come from the same response as the items, so
        // the adapter can pair each row with its images.
        albumListAdapter data = new albumListAdapter(iContext, R.layout.album_list_row, aItemList, aResp.getImageResList(), aResp.getErrorImageList());
        // This fragment is both the end-of-list and the row-click listener, so reaching the bottom
        // of the list and tapping a row both call back into this class.
        data.setOnEndOfListListener(this);
        data.setOnListClickListener(this);
        return data;
    }

    @Override
    public void offerFkApiResponseEvent(final FkApiRequestHandler aHttpReq,
                                        final FkApiResponseHandler.TFkApiResponseHandlerEvent tEvent, final FkApiRequest tReq, final String tResponse) {
        // getActivity is null once the fragment is detached; the event is then dropped without any
        // processing.
        final Activity act = this.getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only received responses from the handler held in iHttpReqHandler are
                    // handled; events from a replaced handler or of any other kind are ignored.
                    if (tEvent == FkApiResponseHandler.TFkApiResponseHandlerEvent.EEventResponseReceived && aHttpReq == iHttpReqHandler) {
                        FkApiRequest.RequestType reqType = tReq.getRequestType();
                        if (reqType == iRequestTypeNormal) {
                            try {
                                processResponse(tResponse);
                                storeFilterData(iLastSearchResp);
                                prepareFilterButtonWithFilters();
                                // The album flag is set before needMore is computed. If song
                                // search has finished and artist search has not, needMore is true;
                                // if neither has finished, it is false.
                                SearchPageFragment.iAlbumSearchComplete= true;
                                boolean needMore= SearchPageFragment.iSongSearchComplete|| SearchPageFragment.iArtistSearchComplete;
                                sendSearchAnalytics(iLastSearchQuery,needMore,iLastSearchResp.getSearchableList().isEmpty());
                            } catch (Exception e) {
                                handleError(e);
                            }
                            // Clearing the handler after success or failure makes any later event
                            // from it fail the identity check above.
                            iHttpReqHandler = null;
                        } else if (reqType == iRequestTypeFilter) {
                            try {
                                processResponse(tResponse);
                                prepareFilterButtonForReset(iLastSearchResp);
                                // Filtered results are always reported with needMore true.
                                sendSearchAnalytics(iLastSearchQuery,true,iLastSearchResp.getSearchableList().isEmpty());
                            } catch (Exception e) {
                                handleError(e);
                            }
                            iHttpReqHandler = null;
                        } else if (reqType == iRequestTypeIncrementalFetch) {
                            try {
                                processResponse(tResponse);
                                sendSearchAnalytics(iLastSearchQuery,true,iLastSearchResp.getSearchableList().isEmpty());
                            } catch (Exception e) {
                                handleError(e);
                            }
                            iHttpReqHandler = null;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iLayoutId = R.layout.search_album_page_fragment;
        iSearchCategory = FkApiRequestSearch.SearchCategory.ALBUM;
        // The filter criterion for albums is language; artists use role instead.
        iFilterCriteria = GlobalStrings.language.getStringVal();
        TAG = "SearchAlbumListFragment";
        iSearchVertical = GlobalStrings.album.getStringVal();
        pageName = "Search:Album";
        pageType = "Search";
        // iContext is taken here and used by createAdapter and onListClick, so both depend on
        // onCreate having run first.
        iContext = getActivity();
        iRequestTypeNormal = FkApiRequest.RequestType.ALBUM;
        iRequestTypeFilter = FkApiRequest.RequestType.ALBUM_FILTER;
        iRequestTypeIncrementalFetch = FkApiRequest.RequestType.ALBUM_INCREMENTAL_LIST;
    }

    @Override
    protected void onFilterRequested() {
    }

    @Override
    public void onListClick(String id) {
        // With no network a no-connection toast is shown and the album page is not opened.
        if (!appSettings.instance.isNetworkAvailable()) {
            String message=Messages.getMessageFor(Messages.Types.NO_CONN);
            Toast.makeText(iContext,message, Toast.LENGTH_LONG).show();
            return;
        }

        Intent pageIntent = new Intent(iContext, AlbumPageActivity.class);
        Bundle b = new Bundle();
        b.putString(GlobalStrings.album_id.getStringVal(), id);
        // A caller value of 1 tells the album page that it was opened from the search list.
        b.putInt("caller", 1);    //come from search list
        pageIntent.putExtras(b);
        iContext.startActivity(pageIntent);
    }
}
