/*
 * Shows the songs of one artist or one album in a plain ListView, picked by an action code and a
 * caller id that newInstance stores in the fragment arguments and onCreate reads back.
 * onCreateView inflates the list and builds the adapter, which loads songs through
 * refreshSongsList. Later refreshes swap the new list into the existing adapter on the UI thread.
 * An empty result or a failed load gives an empty list plus an empty-library toast. The inner
 * adapter subclass sends an analytics event after each queue, play or row click.
 */
package com.flipkart.library;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.flipkart.activities.library.LibraryMainFragment;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.flyte.R;
import com.flipkart.library.adapters.LibrarySongListBaseAdapter;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibrarySong;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

public class SongListFragment extends LibrarySongListFragment {

    private static final String ACTION = "action";
    private static final String CALLER_ID = "callerId";
    private static final String PAGE_NAME = "page_name";

    /**
     * A value of 1 loads songs by artist and 2 loads them by album; any other value loads nothing.
     */
    private int action;
    private String callerId;
    private String iPageName;
    private Activity mContext;
    private ListView mList;
    private LibrarySongListBaseAdapterWithAnalytics mAdapter;
    /**
     * Null until the first refreshSongsList, and reassigned to a new list on each later refresh.
     */
    private List<LibrarySong> track_list_song;
    /**
     * Passed to every StorageManager query; stays null unless setFilter runs first.
     */
    private StorageManager.Filter filter;

    private void initializeAdapter() {

        try {
            // mAdapter is still null on the first call, so refreshSongsList only loads the list,
            // and the empty-library toast has to be shown here.
            refreshSongsList();
            if (track_list_song.size() == 0) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity != null) {
                    Toast.makeText(fragmentActivity, Messages.getMessageFor(Messages.Types.EMPTY_LIBRARY), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // With an action other than 1 or 2 the list is still null on first load, so size()
            // throws and this fallback supplies an empty list.
            track_list_song = new ArrayList<>();
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                Toast.makeText(fragmentActivity, Messages.getMessageFor(Messages.Types.EMPTY_LIBRARY), Toast.LENGTH_SHORT).show();
            }
            ErrorReporter.logError(e);
        }

        // The fragment itself is passed as the PlayerServiceProvider and below as the click
        // observer.
        mAdapter = new LibrarySongListBaseAdapterWithAnalytics(mContext, track_list_song, mList, this);

        mAdapter.setOnClickObserver(this);
    }

    public static SongListFragment newInstance(int action, String callerId, String iPageName) {
        SongListFragment f = new SongListFragment();

        Bundle args = new Bundle();
        args.putInt(ACTION, action);
        args.putString(CALLER_ID, callerId);
        args.putString(PAGE_NAME, iPageName);


        // Arguments survive fragment re-creation by the framework, so the values go through the
        // Bundle rather than plain fields.
        f.setArguments(args);


        return f;
    }

    protected void downloadCompleted(PendingDownloadSong pendingDownloadSong) {
        try {
            mAdapter.removePendingDownloadSong(pendingDownloadSong);
        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
    }

    @Override
    protected LibrarySongListBaseAdapter getAdapter() {

        // Built lazily; before onCreateView mList is still null, so an adapter made here receives
        // a null ListView.
        if (mAdapter == null) {
            initializeAdapter();
        }
        return mAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            action = getArguments().getInt(ACTION);
            callerId = getArguments().getString(CALLER_ID);
            iPageName = getArguments().getString(PAGE_NAME);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout root's own layout params are not applied.
        mList = (ListView) inflater.inflate(R.layout.song_list_view_internal, null);
        initializeAdapter();
        mList.setAdapter(mAdapter);
        mList.setFastScrollEnabled(true);
        return mList;
    }

    @Override
    protected void onPlayerServiceConnected() {
    }

    @Override
    protected void refreshSongsList() {
        try {
            // The caller id names the artist or album whose songs are loaded.
            switch (action) {
                case 1:
                    track_list_song = StorageManager.getLibrarySongsByArtist(new StorageId(callerId), mContext, filter);
                    break;
                case 2:
                    track_list_song = StorageManager.getLibrarySongsByAlbum(new StorageId(callerId), mContext, filter);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            track_list_song = new ArrayList<>();
            ErrorReporter.logError(e);
        }

        // Skipped during initializeAdapter, where mAdapter is still null. Later calls hand the new
        // list to the adapter through runOnUiThread, which runs at once on the UI thread and
        // otherwise posts to it.
        if (mAdapter != null && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                if (track_list_song.size() == 0 && mContext != null)
                    Toast.makeText(mContext, Messages.getMessageFor(Messages.Types.EMPTY_LIBRARY), Toast.LENGTH_SHORT).show();
                mAdapter.replaceTrackList(track_list_song);
                }
            });
        }
    }

    @Override
    protected void setFilter(StorageManager.Filter filter) {
        this.filter = filter;
    }

    @Override
    protected void setNewAdapter() {

    }


    /**
     * Non-static so it can read the outer fragment's mContext, action and iPageName when sending
     * analytics.
     */
    class LibrarySongListBaseAdapterWithAnalytics extends LibrarySongListBaseAdapter {

        public LibrarySongListBaseAdapterWithAnalytics(Activity context, List<LibrarySong> trackList, ListView listView, PlayerServiceProvider provider) {
            super(context, trackList, listView, provider);
        }

        /**
         * The page name joins the tab page name and iPageName with a colon: tab name T and page
         * name P give "T:P". Nothing is sent when action is neither 1 nor 2, and any exception is
         * swallowed so a failed analytics call does not disturb the click.
         */
        private void sendAnalytics(String actionType)
        {
            try{
            AnalyticsRequest request = new AnalyticsRequest();
            request.tracker = new AppMeasurement(mContext.getApplication());
            String pageName = null;
            String pageType = null;
            if (action == 2) {
                    pageName = String.format("%s:%s", LibraryMainFragment.iAlbumsTabPageName,iPageName);
                    pageType = LibraryMainFragment.iAlbumsTabPageType;
            } else if (action == 1) {
                    pageName = String.format("%s:%s", LibraryMainFragment.iArtistsTabPageName,iPageName);
                    pageType = LibraryMainFragment.iArtistsTabPageType;
            }
            if (pageName != null && pageType != null) {
                request.setPageParams(pageName, pageType);
                request.setTrackEnqueParams(actionType);
                request.setTrackEvent("", "o", "Enqueue");
                FlyteAnalytics.sendTrackingData(request);
                Logger.verbose("SongListFragment",String.format("%s %s %s",pageName,pageType,actionType));
            }}catch(Exception e){

            }

        }

        protected void onAddToQueueClick(View view)
        {
            // The base click handling runs first, and analytics follow only if it returns
            // normally.
            super.onAddToQueueClick(view);
            sendAnalytics(LibraryMainFragment.iActionAddToQueue);
        }

        protected void onPlaySongClick(View view)
        {
            super.onPlaySongClick(view);
            sendAnalytics(LibraryMainFragment.iActionPlayFromMenu);
        }


        protected void onTrackRowClick(final View v)
        {
            super.onTrackRowClick(v);
            sendAnalytics(LibraryMainFragment.iActionPlayRowClick);
        }

    }
}
