/*
 * Artist (contributor) results of a search, set up the same way as the album list: the query comes
 * from the arguments, and onCreate sets the artist layout, category, role filter key and request
 * types. Responses are parsed into contributor responses and shown through an artist adapter that
 * reports only end of list. Row taps instead come through this fragment as the ListView's
 * item-click listener. offerFkApiResponseEvent handles network results on the UI thread for the
 * current handler only and updates the shared SearchPageFragment completion flags. A tap packs the
 * chosen contributor's ids, links, counts and name into extras for the artist tab page.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.flipkart.activities.search.SearchArtistTabPageActivity;
import com.flipkart.adapters.artistListAdapter;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestSearch;
import com.flipkart.api.jackson.response.FkApiResponseSearch;
import com.flipkart.api.jackson.response.FkApiResponseSearchContributor;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.components.Contributor;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchListArrayAdapter;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.GlobalStrings;

import java.util.List;

public class SearchArtistListFragment extends SearchListFragment<Contributor> implements AdapterView.OnItemClickListener{

    /**
     * The query is stored in the arguments bundle so it is still there when Android recreates the
     * fragment.
     */
    public static SearchArtistListFragment newInstance(String tSearchQuery) {
        SearchArtistListFragment fragment = new SearchArtistListFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KKeySearchQuery, tSearchQuery);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected FkApiResponseSearch<Contributor> parseResponse(String aResponseStr) {
        FkApiResponseSearchContributor lResp = new FkApiResponseSearchContributor(aResponseStr);

        // The parsed response is returned only after populateResponseObject has run.
        lResp.populateResponseObject();

        return lResp;
    }

    @Override
    protected SearchListArrayAdapter<Contributor> createAdapter(
            List<Contributor> aItemList, FkApiResponseSearch<Contributor> aResp) {
        // Clicks are wired on iList here and not through the adapter, so onItemClick receives the
        // tapped position. The listener is attached again each time an adapter is created.
        iList.setOnItemClickListener(this);
        // Unlike the album adapter, this one is given no image lists from the response.
        artistListAdapter data = new artistListAdapter(getActivity(), R.layout.artist_list_row, aItemList);
        data.setOnEndOfListListener(this);

        return data;
    }

    @Override
    public void offerFkApiResponseEvent(final FkApiRequestHandler aHttpReq, final FkApiResponseHandler.TFkApiResponseHandlerEvent tEvent, final FkApiRequest tReq, final String tResponse) {
        // If the fragment has no activity, the response is dropped.
        final Activity act = this.getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only received responses from the handler in iHttpReqHandler count; stale
                    // handlers and other event types are skipped.
                    if (tEvent == FkApiResponseHandler.TFkApiResponseHandlerEvent.EEventResponseReceived && aHttpReq == iHttpReqHandler) {
                        FkApiRequest.RequestType reqType = tReq.getRequestType();
                        if (reqType == iRequestTypeNormal) {
                            try {
                                processResponse(tResponse);
                                storeFilterData(iLastSearchResp);
                                prepareFilterButtonWithFilters();
                                // Artist completion is recorded first. needMore is then true if
                                // the song or album search has already finished, for example song
                                // finished and album not gives true.
                                SearchPageFragment.iArtistSearchComplete= true;
                                boolean needMore= SearchPageFragment.iSongSearchComplete|| SearchPageFragment.iAlbumSearchComplete;
                                sendSearchAnalytics(iLastSearchQuery,needMore,iLastSearchResp.getSearchableList().isEmpty());
                            } catch (Exception e) {
                                handleError(e);
                            }
                            // The handler reference is cleared whether processing succeeded or
                            // threw, so later events from it are ignored.
                            iHttpReqHandler = null;
                        } else if (reqType == iRequestTypeFilter) {
                            try {
                                processResponse(tResponse);
                                prepareFilterButtonForReset(iLastSearchResp);
                                // Filter and incremental results always report needMore as true.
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

                            // Clearing the handler here too means a second incremental response
                            // from the same handler is ignored.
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

        iLayoutId = R.layout.search_artist_page_fragment;
        iSearchCategory = FkApiRequestSearch.SearchCategory.ARTIST;
        // Artists are filtered by role, while albums use language.
        iFilterCriteria = GlobalStrings.role.getStringVal();
        TAG="SearchArtistListFragment";
        iSearchVertical=GlobalStrings.artist.getStringVal();
        pageName="Search:Artist";
        pageType="Search";
        // iContext is filled from the activity here, although this class's own click handler uses
        // getActivity and the view's context.
        iContext = getActivity();
        iRequestTypeNormal = FkApiRequest.RequestType.ARTIST;
        iRequestTypeFilter = FkApiRequest.RequestType.ARTIST_FILTER;
        iRequestTypeIncrementalFetch= FkApiRequest.RequestType.ARTIST_INCREMENTAL_LIST;
    }

    @Override
    protected void onFilterRequested() {
        // Nothing to do
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The network check runs before any list access, so with no network nothing is read from
        // iItemList.
        if (!appSettings.instance.isNetworkAvailable()) {
            String message=Messages.getMessageFor(Messages.Types.NO_CONN);
            Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
            return;
        }

        Intent pageIntent = new Intent(view.getContext(), SearchArtistTabPageActivity.class);
        Bundle b = new Bundle();
        // The position indexes iItemList directly, so the list must hold the same items the
        // adapter shows.
        Contributor item=iItemList.get(position);
        b.putString(GlobalStrings.artist_id.getStringVal(), item.getId());
        b.putString(GlobalStrings.track_href.getStringVal(), item.getTrack_href());
        b.putString(GlobalStrings.album_href.getStringVal(), item.getAlbum_href());
        b.putString(GlobalStrings.track_count.getStringVal(), item.getTrack_count());
        b.putString(GlobalStrings.album_count.getStringVal(), item.getAlbum_count());
        // The name is stored under both the artist_name and name keys so either key finds it in
        // the page's extras.
        b.putString(GlobalStrings.artist_name.getStringVal(), item.getName());
        b.putString(GlobalStrings.name.getStringVal(), item.getName());

        // A caller value of 1 marks the artist page as opened from the search list.
        b.putInt("caller", 1);    //come from search list
        pageIntent.putExtras(b);
        startActivity(pageIntent);
    }
}
