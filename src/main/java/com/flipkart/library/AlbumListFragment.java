/*
 * Shows the library's albums in a sticky-header list and opens an album's details screen when a
 * row is clicked. The albums come from StorageManager using the current filter. onCreate builds a
 * PlayerServiceManager, and the fragment's pause, resume and destroy callbacks drive it.
 * getPlayerService exposes that manager's service to the adapter, which gets this fragment as its
 * provider. onCreateView loads the albums, attaches the adapter and restores the first visible row
 * stored on the host FlyteMainPage, and onDestroyView stores it back. refreshList and
 * refreshAdapter reload the data or rebuild the adapter, then apply the change on the UI thread.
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
import com.flipkart.activities.library.AlbumDetailsActivity;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.flyte.R;
import com.flipkart.library.adapters.AlbumListAdapter;
import com.flipkart.observers.PlayerServiceManagerObserver;
import com.flipkart.player.PlayerServiceManager;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibraryAlbum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AlbumListFragment extends LibraryFragment implements AlbumRowClickListener, PlayerServiceManagerObserver, PlayerServiceProvider {

    /**
     * Index of the first visible row, read from and written back to the host activity so the
     * scroll position outlives a recreated view.
     */
    private int currentListPosition;
    private Activity mContext;
    private StickyListHeadersListView mList;
    private AlbumListAdapter mAdapter;
    private List<LibraryAlbum> album_list;
    /**
     * Filter passed to the StorageManager queries, the adapter and the details screen; it stays
     * null until setFilter is called.
     */
    private StorageManager.Filter filter;
    private PlayerServiceManager iServiceMgr;

    public PlayerService getPlayerService() {
        return iServiceMgr.getService();
    }

    @Override
    public void offerPlayerServiceManagerEvent(TPlayerServiceManagerEvent aEvent) {
        // No event triggers any work here; EEventConnected is matched but does nothing.
        switch (aEvent) {
            case EEventConnected:
                break;
        }
    }

    private void initializeAdapter() {

        // A failed query leaves an empty list, so the adapter and the size check in onCreateView
        // still have a list to work with.
        try {
            album_list = StorageManager.getLibraryAlbums(mContext, filter);
        } catch (Exception e) {
            album_list = new ArrayList<LibraryAlbum>();
            ErrorReporter.logError(e);
        }
        // The adapter receives mList, so the list view must already be looked up; onCreateView
        // calls this only after findViewById.
        mAdapter = new AlbumListAdapter(mContext, album_list, mList, this, filter);
        mAdapter.setAlbumRowClickListner(this);
    }

    public static AlbumListFragment newInstance() {
        AlbumListFragment albumListFragment = new AlbumListFragment();
        return albumListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // The player manager gets the application context, while the activity itself is kept in
        // mContext for queries and for starting activities.
        Context context = getActivity().getApplicationContext();

        iServiceMgr = new PlayerServiceManager(context, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.albumfragment, null);
        mList = (StickyListHeadersListView) rootView.findViewById(R.id.lv_fragments_albums);

        initializeAdapter();

        mList.setAdapter(mAdapter);

        int position = ((FlyteMainPage) getActivity()).getAlbumListPostion();
        currentListPosition = position;
        // Scrolls only when the saved index lies inside the new list and no row view exists yet;
        // for example, a saved 40 with 30 albums leaves the list at the top.
        if (currentListPosition < album_list.size()) {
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
        ((FlyteMainPage) getActivity()).setAlbumListPostion(currentListPosition);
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
    public void onAlbumRowClick(StorageId albumStorageId) {

        Intent intent = new Intent(mContext, AlbumDetailsActivity.class);
        Bundle bundle = new Bundle();
        try {
            // The id is sent as its serialized string and the filter as a Serializable; if
            // serialization throws, the error is logged and no activity is started.
            bundle.putString(AlbumDetailsActivity.ALBUM_STORAGE_ID, albumStorageId.serialize());
            bundle.putSerializable(AlbumDetailsActivity.FILTER, filter);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        } catch (JSONException e) {
            ErrorReporter.logError(e);
        }
    }

    @Override
    protected void setFilter(StorageManager.Filter filter) {
        this.filter = filter;
    }

    @Override
    protected void refreshList() {
        try {
            // The query runs on the calling thread, and only the adapter's data swap is posted to
            // the UI thread; the swap is skipped once getActivity returns null.
            album_list = StorageManager.getLibraryAlbums(mContext, filter);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.replaceAlbumList(album_list);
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
        // Runs directly on the calling thread, unlike refreshList and refreshAdapter, which post
        // their view work to the UI thread.
        mAdapter.updateAdapter();
    }

    @Override
    protected void refreshAdapter() {
        // The new adapter wraps the current album_list; the first visible row is read before
        // setAdapter, so the list can be put back at the same row.
        mAdapter = new AlbumListAdapter(mContext, album_list, mList, this, filter);
        mAdapter.setAlbumRowClickListner(this);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    int posistion = mList.getFirstVisiblePosition();
                    mList.setAdapter(mAdapter);
                    if (posistion < album_list.size()) {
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
