/*
 * Shows the whole song library in a sticky-header list and tries to keep the scroll position
 * meaningful across reloads and player events. initializeAdapter loads all songs under the current
 * filter and builds a SongListStickyHeadAdapter. Before reloading, refreshSongsList records the
 * title of the playable song nearest the first visible row, and setNewAdapter later rebuilds the
 * adapter and scrolls back to that title. scrollItemToSong jumps to a song by storage id or fsn,
 * and defers an fsn request until the player service connects if no list is loaded.
 * currentListPosition is the shared scroll target that gotoTheCurrentPosition reads.
 */
package com.flipkart.library;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.external.stickyListHeader.StickyListHeadersListView;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.flyte.R;
import com.flipkart.library.adapters.LibrarySongListBaseAdapter;
import com.flipkart.library.adapters.SongListStickyHeadAdapter;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibrarySong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SongListStickyHeadFragment extends LibrarySongListFragment {

    private List<LibrarySong> track_list_song;
    private Activity mContext;
    private StickyListHeadersListView mList;
    /**
     * Row index to scroll to; refreshes and scroll requests write it, and gotoTheCurrentPosition
     * reads it.
     */
    private int currentListPosition;
    /**
     * fwd and bwd are the outward search cursors used by refreshSongsList.
     */
    private int fwd;
    private int bwd;
    private SongListStickyHeadAdapter mAdapter;
    /**
     * fsn of a scroll request that arrived before any song list existed.
     */
    private String currentlyDownloadingFsn;
    private StorageManager.Filter filter;
    /**
     * Holds a title rather than an id, so the later lookup matches by title and the first row with
     * an equal title wins.
     */
    private String visibleOfflineSong; 

    private void gotoTheCurrentPosition(int currentListPosition)
    {
        int top = 0;
        // Positions out of range, for example after a reload shrank the list, are ignored rather
        // than scrolled to.
        if (currentListPosition < track_list_song.size())
        {
            View v = mList.getChildAt(0);

            // Reuses the pixel offset of the current first child, so the target row lands where
            // the top row sits now; with no children it goes flush to the top.
            top = (v == null) ? 0 : v.getTop();
            mList.setSelectionFromTop(currentListPosition, top);
        }
    }

    private void initializeAdapter() {

        try {
            track_list_song = StorageManager.getLibrarySongs(mContext, filter);
            if (track_list_song.size() == 0) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity != null) {
                    Toast.makeText(fragmentActivity, Messages.getMessageFor(Messages.Types.EMPTY_LIBRARY), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            track_list_song = new ArrayList<LibrarySong>();
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                Toast.makeText(fragmentActivity, Messages.getMessageFor(Messages.Types.EMPTY_LIBRARY), Toast.LENGTH_SHORT).show();
            }
            ErrorReporter.logError(e);
        }
        mAdapter = new SongListStickyHeadAdapter(mContext, track_list_song, mList, this);
        mAdapter.setOnClickObserver(this);
    }

    public static SongListStickyHeadFragment newInstance() {
        SongListStickyHeadFragment f = new SongListStickyHeadFragment();

        // A retained instance keeps its fields, including the loaded list and the scroll target,
        // across activity re-creation.
        f.setRetainInstance(true);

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

        if (mAdapter == null) {
            initializeAdapter();
        }
        return mAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set again here because a retained fragment outlives its activity and onCreate does not
        // run again for it.
        mContext = getActivity();
        // Inflated against the container without attaching to it, so the container's layout params
        // apply to the list.
        mList = (StickyListHeadersListView) inflater.inflate(R.layout.song_list_view, container, false);
        initializeAdapter();
        mList.setAdapter(mAdapter);

        return mList;
    }


    @Override
    protected void onPlayerServiceConnected() {

        if (currentlyDownloadingFsn != null) {
            // Posted to the view so the scroll runs after the list has been laid out.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    scrollItemToSong(currentlyDownloadingFsn);
                }
            });
         } else {
            // Any failure while looking up the current song is ignored, and the list stays where
            // it is.
            try {
                if (getPlayerService().getCurrentPlayingSong() != null)
                    scrollItemToSong(getPlayerService().getCurrentPlayingSong().getStorageId());
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Collects download queue entries only for the fsns the adapter shows. Songs not in the queue
     * are left out, and an empty map comes back before the adapter exists.
     */
    protected HashMap<String, PendingDownloadSong> refreshPendingDownloadMap() {
        PendingDownloadSong pendingDownloadSong;
        HashMap<String, PendingDownloadSong> pending_downloadMap = new HashMap<>();
        if (mAdapter != null) {
            List<String> fsnList = mAdapter.getFsnList();
            for (int i = 0; i < fsnList.size(); i++) {
                pendingDownloadSong = DownloadQueue.instance.get(fsnList.get(i));

                if (pendingDownloadSong != null) {
                    // Keyed by the queue entry's own fsn rather than by the list value.
                    pending_downloadMap.put(pendingDownloadSong.getFsn(), pendingDownloadSong);
                }
            }
        }
        return pending_downloadMap;
    }

    @Override
    protected void refreshSongsList() {
        try {
            currentListPosition = mList.getFirstVisiblePosition();

            fwd = currentListPosition + 1;
            // Clamped so that a first-visible position past the end starts at the last row. For an
            // empty list bwd is -1 and fwd is at least size, so the search loop does not run.
            bwd = Math.min(currentListPosition, track_list_song.size() - 1);
            visibleOfflineSong = null;

            // Search both ways from the first visible row for the nearest playable song
            while (fwd < track_list_song.size() || bwd >= 0){
                // Rows are tested alternately outward. With first visible row 5 the order is 5, 6,
                // 4, 7, 3, 8. bwd runs down to row 0 inclusive.
                if ( bwd >= 0)
                if (track_list_song.get(bwd).isPlayable())
                {
                    visibleOfflineSong = track_list_song.get(bwd).getTitle();
                    break;
                }
                else
                    bwd--;
                if (fwd < track_list_song.size())
                if (track_list_song.get(fwd).isPlayable()) {
                    visibleOfflineSong = track_list_song.get(fwd).getTitle();
                    break;
                }
                else
                    fwd++;
            }
            // Reloaded only after the search, so the title refers to what was on screen and
            // setNewAdapter can find that row again in the new list.
            track_list_song = StorageManager.getLibrarySongs(mContext, filter);


            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if (track_list_song.size() == 0 && mContext != null)
                    Toast.makeText(mContext, Messages.getMessageFor(Messages.Types.EMPTY_LIBRARY), Toast.LENGTH_SHORT).show();
                mAdapter.replaceTrackList(track_list_song);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure here, such as mList still being null before onCreateView, leaves the old
            // list in place and is only logged.
            ErrorReporter.logError(e);
        }
    }

    public void scrollItemToSong(StorageId currentSong) {

        if (currentSong != null && track_list_song != null) {
            // The first matching row wins; if none matches, currentListPosition keeps its previous
            // value.
            for (int i = 0; i < track_list_song.size(); i++) {
                if (StorageManager.areStorageIdsEqual(track_list_song.get(i).getStorageId(), currentSong)) {
                    currentListPosition = i;
                    break;
                }
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Steps back one row so the target shows just below the top row: a match
                        // at row 10 scrolls row 9 to the top, while row 0 stays at 0.
                        if (currentListPosition > 0)
                            currentListPosition--;
                        gotoTheCurrentPosition(currentListPosition);
                    }
                });
            }
        }
    }

    public void scrollItemToSong(String str) {

        if (str != null) {
            if (track_list_song != null) {
                for (int i = 0; i < track_list_song.size(); i++) {
                    if (str.equals(track_list_song.get(i).getFsn())) {
                        currentListPosition = i;
                        break;
                    }
                }
                // Cleared even when no row matched, so a deferred request is used only once.
                currentlyDownloadingFsn = null;

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentListPosition > 0)
                                currentListPosition--;
                            gotoTheCurrentPosition(currentListPosition);

                        }
                    });
                }
            } else {
                // List not loaded yet; scroll once the player service connects
                currentlyDownloadingFsn = str;

            }
        }
    }

    @Override
    protected void setFilter(StorageManager.Filter filter) {
        this.filter = filter;
    }

    @Override
    protected void setNewAdapter()
    {
        // Built from whatever list the last refresh stored.
        mAdapter = new SongListStickyHeadAdapter(mContext, track_list_song, mList, this);
        mAdapter.setOnClickObserver(this);
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mList.setAdapter(mAdapter);
                    // When the remembered title is found it overrides the saved position;
                    // otherwise the first-visible row saved by refreshSongsList is restored.
                    if (visibleOfflineSong != null) {
                        for (int i = 0; i < track_list_song.size(); i++) {
                            if (track_list_song.get(i).getTitle().equals(visibleOfflineSong)) {
                                currentListPosition = i;
                                break;
                            }
                        }
                    }

                    gotoTheCurrentPosition(currentListPosition);

                }
            });
        }
    }
}
