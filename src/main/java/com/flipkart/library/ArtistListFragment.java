/*
 * Shows the library's artists in a sticky-header list and opens an artist's details screen when a
 * row is clicked. The artists come from StorageManager using the current filter. onCreate resets
 * the saved position and builds a PlayerServiceManager, which is then driven by the fragment's
 * pause, resume and destroy callbacks. Its service is exposed to the adapter through
 * getPlayerService. onCreateView loads the artists, attaches the adapter and restores the artist
 * list position stored on the host FlyteMainPage, and onDestroyView saves it back. refreshList,
 * updateAdapter and refreshAdapter change the data or the adapter, and each posts its view work to
 * the UI thread.
 */
package com.flipkart.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.external.stickyListHeader.StickyListHeadersListView;
import com.flipkart.activities.FlyteMainPage;
import com.flipkart.activities.library.ArtistDetailsActivity;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.flyte.R;
import com.flipkart.library.adapters.ArtistListAdapter;
import com.flipkart.observers.PlayerServiceManagerObserver;
import com.flipkart.player.PlayerServiceManager;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibraryArtist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ArtistListFragment extends LibraryFragment implements ArtistRowClickListener, PlayerServiceManagerObserver, PlayerServiceProvider {

    private Activity mContext;

    private StickyListHeadersListView mList;
    private ArtistListAdapter mAdapter;

    /**
     * First visible row index, set to 0 in onCreate and then replaced by the position kept on
     * FlyteMainPage.
     */
    private int currentListPosition;
    private List<LibraryArtist> artist_list;
    /**
     * Filter used for the artist query, the adapter and the details screen; it stays null until
     * setFilter is called.
     */
    private StorageManager.Filter filter;
    /**
     * Created in onCreate from the application context, so getPlayerService and the lifecycle
     * methods need onCreate to have run first.
     */
    protected PlayerServiceManager iServiceMgr;

    private void initializeAdapter() {
        try {
            // A failed query falls back to an empty list, so the adapter and the size check in
            // onCreateView always have a list.
            artist_list = StorageManager.getLibraryArtists(mContext, filter);
        } catch (Exception e) {
            artist_list = new ArrayList<LibraryArtist>();
            ErrorReporter.logError(e);
        }
        // mList is handed to the adapter, so onCreateView must look it up before calling this.
        mAdapter = new ArtistListAdapter(mContext, artist_list, mList, this, filter);
        mAdapter.setArtistRowClickListner(this);
    }

    public ArtistListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        currentListPosition = 0;
        Context context = getActivity().getApplicationContext();

        iServiceMgr = new PlayerServiceManager(context, this);
    }

    public static ArtistListFragment newInstance() {
        ArtistListFragment artistListFragment = new ArtistListFragment();
        return artistListFragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.albumfragment, null);
        mList = (StickyListHeadersListView) rootView.findViewById(R.id.lv_fragments_albums);

        initializeAdapter();

        mList.setAdapter(mAdapter);

        // The position is read from FlyteMainPage, so the host activity must be of that type or
        // the cast throws.
        int position = ((FlyteMainPage) getActivity()).getArtistListPosition();
        currentListPosition = position;
        // Scrolls only when the index fits the freshly loaded list and no row view is laid out
        // yet; for example, a saved 12 with 5 artists keeps the list at the top.
        if (currentListPosition < artist_list.size()) {
            View v = mList.getChildAt(0);
            if (v != null) {
                v.getTop();
            } else {
                mList.setSelectionFromTop(currentListPosition, 0);
            }
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        iServiceMgr.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remember the position
        currentListPosition = mList.getFirstVisiblePosition();
        ((FlyteMainPage) getActivity()).setArtistListPosition(currentListPosition);
    }

    @Override
    public void onPause() {
        iServiceMgr.onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        iServiceMgr.onResume();
        super.onResume();
    }

    @Override
    public PlayerService getPlayerService() {
        return iServiceMgr.getService();
    }

    @Override
    public void offerPlayerServiceManagerEvent(TPlayerServiceManagerEvent aEvent) {
        // EEventConnected is matched but no event leads to any action.
        switch (aEvent) {
            case EEventConnected:
                break;
        }
    }

    @Override
    public void onArtistRowClick(LibraryArtist aArtist) {

        Intent intent = new Intent(mContext, ArtistDetailsActivity.class);
        Bundle bundle = new Bundle();
        try {
            // The artist's storage id is sent as a serialized string under the "artist" key, and
            // the filter goes under "filter"; a serialization error is logged.
            bundle.putString("artist", aArtist.getStorageId().serialize());
            bundle.putSerializable("filter", filter);
        } catch (JSONException e) {
            ErrorReporter.logError(e);
        }
        intent.putExtras(bundle);

        mContext.startActivity(intent);
    }

    @Override
    protected void setFilter(StorageManager.Filter filter) {
        this.filter = filter;
    }

    @Override
    protected void refreshList() {
        try {
            // Loads on the calling thread and posts only the list replacement to the UI thread;
            // once the fragment is detached (getActivity null) the new list is kept but not shown.
            artist_list = StorageManager.getLibraryArtists(mContext, filter);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.replaceArtistList(artist_list);
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
    }

    @Override
    protected void initialize() {

    }

    @Override
    protected void updateAdapter() {
        // notifyDataSetChanged is posted to the UI thread and skipped when the fragment has no
        // activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void refreshAdapter() {

        // Rebuilds the adapter around the current artist_list; the first visible row is taken
        // before setAdapter so the list can return to it.
        mAdapter = new ArtistListAdapter(mContext, artist_list, mList, this, filter);
        mAdapter.setArtistRowClickListner(this);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    int posistion = mList.getFirstVisiblePosition();
                    mList.setAdapter(mAdapter);
                    if (posistion < artist_list.size()) {
                        View v = mList.getChildAt(0);
                        if (v != null) {
                            v.getTop();
                        } else {
                            mList.setSelectionFromTop(posistion, 0);
                        }
                    }
                }
            });
        }
    }
}
