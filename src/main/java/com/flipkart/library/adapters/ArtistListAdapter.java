/*
 * Shows the library's artists in a sticky-header list with one row per artist, letter headers and
 * a fast-scroll index built from the first letter of each name. Rows can be expanded to show play
 * and add-to-queue buttons. Those buttons load the artist's playable songs from storage and hand
 * them to the player service. The expanded and collapsing row positions are shared between the
 * click listeners and getView, and every change to them is followed by notifyDataSetChanged so
 * visible rows are rebound.
 */
package com.flipkart.library.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.external.stickyListHeader.StickyListHeadersBaseAdapter;
import com.external.stickyListHeader.StickyListHeadersListView;
import com.flipkart.activities.library.LibraryMainFragment;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.library.ArtistRowClickListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibraryArtist;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.utils.ViewUtils;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ArtistListAdapter extends StickyListHeadersBaseAdapter
        implements SectionIndexer {
    private Activity mContext;
    private List<LibraryArtist> artist_list;
    /**
     * Maps each upper-cased first letter to the position of the first artist in the list whose
     * name starts with it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * The keys of alphaIndexer in sorted order, returned as the fast-scroll sections.
     */
    private String[] sections;
    /**
     * Position that was expanded before the latest change, so getView can tell which row is being
     * closed; -1 means none.
     */
    private int closingRowId;
    /**
     * Position of the currently expanded row, or -1 when every row is collapsed.
     */
    private int expandedRowId;
    private StickyListHeadersListView listView;
    private PlayerServiceProvider iServiceProvider;
    /**
     * Passed unchanged to the storage query that loads an artist's songs.
     */
    private StorageManager.Filter filter;
    /**
     * Supplied through setArtistRowClickListner and called when an artist's name is tapped.
     */
    private ArtistRowClickListener artistRowClickListner;
    /**
     * Toggles the tapped row: tapping the expanded row collapses it, and tapping another row
     * expands that one. For example, with row 3 expanded, tapping 3 gives closing 3 and expanded
     * -1, while tapping 5 gives closing 3 and expanded 5.
     */
    final View.OnClickListener expandClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = ViewUtils.getPositionForView(listView, v);

            closingRowId = expandedRowId;
            expandedRowId = (position == expandedRowId) ? -1 : position;
            notifyDataSetChanged();
        }
    };
    final View.OnClickListener rowClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = ViewUtils.getPositionForView(listView, v);

            // A position of -1 means the view could not be matched to a list row, so nothing is
            // opened.
            if (position != -1) {
                LibraryArtist artist = artist_list.get(position);
                artistRowClickListner.onArtistRowClick(artist);

            }
        }
    };

    final View.OnClickListener addToQueueListener = new View.OnClickListener() {
        public void onClick(View v) {
            onAddToQueue(v);
        }
    };
    final View.OnClickListener playArtistListener = new View.OnClickListener() {
        public void onClick(View v) {
            onPlayArtistClick(v);
        }
    };

    public ArtistListAdapter(Activity context, List<LibraryArtist> object_array
            , StickyListHeadersListView listView
            , PlayerServiceProvider serviceProvider
            , StorageManager.Filter filter) {
        super(context);
        mContext = context;
        artist_list = object_array;
        this.listView = listView;
        closingRowId = -1;
        expandedRowId = -1;
        iServiceProvider = serviceProvider;
        this.filter = filter;

        // Builds the section index immediately, and it may replace blank artist names before any
        // row is drawn.
        initializeScrollIndexing();
    }

    /**
     * Loads every song for the artist at containerId and either replaces the queue and plays it or
     * appends it to the queue, reporting the outcome in a toast.
     */
    private void addSongToList(int containerId, EnqueueAction action) {
        LibraryArtist artist = null;
        PlayerService playerService = null;
        // -1 is the value the position lookup uses when the clicked view is not in the list.
        if (containerId == -1)
            return;
        try {
            artist = artist_list.get(containerId);
            List<LibrarySong> librarySongs = StorageManager.getLibrarySongsByArtist(artist.getStorageId(), mContext, filter);
            List<PlayerSong> listToBeEnqueued = new ArrayList<PlayerSong>();
            // Only playable songs are converted, so the list can be empty even when the artist has
            // songs; that case gets the no-offline-songs message below.
            addToPlayerSongList(listToBeEnqueued, librarySongs);
            if (listToBeEnqueued.size() != 0) {
                if (iServiceProvider != null)
                    playerService = iServiceProvider.getPlayerService();

                if (playerService != null) {
                    switch (action) {
                        // Clears the queue, enqueues the songs and starts from the first track, so
                        // playback starts with the first of this artist's songs.
                        case PLAY_ALBUM:
                            playerService.clearQueue();
                            playerService.enqueueList(listToBeEnqueued, false);
                            playerService.jumpToAndPlay(0);
                            if (mContext != null) {
                                String message = String.format(Messages.getMessageFor(Messages.Types.PLAYING_SONGS), listToBeEnqueued.size());
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                            break;
                        // Appends to the existing queue and starts playback only if the queue was
                        // empty beforehand. For example, with 4 tracks already queued, the new
                        // songs are added without interrupting playback.
                        case ALBUM_IN_QUEUE:
                            int queueSize = playerService.getTotalTracksInQueue();
                            playerService.enqueueList(listToBeEnqueued, false);
                            if (queueSize == 0) {
                                playerService.jumpToAndPlay(0);
                            }
                            if (mContext != null) {
                                String message = String.format(Messages.getMessageFor(Messages.Types.QUEUED_SONGS), listToBeEnqueued.size());
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    if (mContext != null)
                        Toast.makeText(mContext, Messages.getMessageFor(Messages.Types.SONG_ENQUEUE_ERROR), Toast.LENGTH_LONG).show();
                }
            } else {
                if (mContext != null)
                    Toast.makeText(mContext, Messages.getMessageFor(Messages.Types.SONGS_NO_OFFLINE_SONGS_FOUND), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            if (mContext != null)
                Toast.makeText(mContext, Messages.getMessageFor(Messages.Types.SONG_ENQUEUE_ERROR), Toast.LENGTH_LONG).show();

            Map<String, Object> componentMap = new HashMap<String, Object>();
            componentMap.put("Message", "Enqueing artist songs error");
            if (artist != null)
                componentMap.put("Artist_Name", artist.getName());
            ErrorReporter.logError(ErrorType.Library, componentMap, e);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a converted copy of each playable song to libraryList and counts the rest. For
     * example, with 10 songs of which 3 are not playable, 7 are added and a short toast starts
     * with "3".
     */
    private void addToPlayerSongList(List<PlayerSong> libraryList, List<LibrarySong> songList) {
        int skippedSongsCount = 0;
        for (int i = 0; i < songList.size(); i++) {
            if (songList.get(i).isPlayable())
                libraryList.add(StorageManager.convertLibrarySongToPlayerSong(songList.get(i)));
            else
                skippedSongsCount++;
        }
        if (skippedSongsCount > 0) {
            if (mContext != null)
                Toast.makeText(mContext, skippedSongsCount + " "
                                + Messages.getMessageFor(Messages.Types.SONGS_ONLINE_AVAILABLE)

                        , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds alphaIndexer and sections from the current list, keeping only the first position
     * seen for each letter. For example, Abba, Adele and Beck give A→0 and B→2, with sections
     * ["A","B"].
     */
    private void initializeScrollIndexing() {

        alphaIndexer = new HashMap<String, Integer>();
        int size = artist_list.size();

        for (int i = 0; i < size; i++) {

            LibraryArtist artist = artist_list.get(i);
            // Null or empty names are replaced on the artist object itself, so the substring calls
            // here and in the header and section methods always have a first character.
            if (artist.getName() == null || artist.getName().equals(""))
                artist.setName("Unknown");
            String currentIndex = artist.getName().substring(0, 1).toUpperCase(Locale.US);

            if (!alphaIndexer.containsKey(currentIndex)) {
                alphaIndexer.put(currentIndex, i);
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Natural String ordering, so the section order depends on the character values of the
        // first letters.
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        for (int i = 0; i < sectionList.size(); i++)
            sections[i] = sectionList.get(i);

    }

    /**
     * Sends an enqueue tracking event tagged with the artists tab page name and type. Any
     * exception is discarded, so tracking problems never reach the enqueue flow.
     */
    private void sendAnalytics(String action) {
        try {
            AnalyticsRequest analyticsRequest = new AnalyticsRequest();
            analyticsRequest.tracker = new AppMeasurement(mContext.getApplication());
            analyticsRequest.setPageParams(LibraryMainFragment.iArtistsTabPageName, LibraryMainFragment.iArtistsTabPageType);
            analyticsRequest.setTrackEnqueParams(action);
            analyticsRequest.setTrackEvent("", "o", "Enqueue");
            FlyteAnalytics.sendTrackingData(analyticsRequest);
            Logger.verbose(ArtistListAdapter.class.getSimpleName(), action);
        } catch (Exception e) {
        }
    }

    @Override
    public int getCount() {
        return artist_list.size();
    }

    @Override
    public long getHeaderId(int i) {
        // Uses the character code of the upper-cased first letter as the header id, so all artists
        // sharing a letter share a header. For example, "abba" gives 'A', which is 65.
        return (long) artist_list.get(i).getName().toUpperCase(Locale.US).subSequence(0, 1).charAt(0);
    }

    @Override
    public View getHeaderView(int position, View convertView) {
        // A recycled header view carries its HeaderViewHolder in its tag, so the TextView lookup
        // happens only when the view is first inflated.
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            LayoutInflater inflater = mContext.getLayoutInflater();
            convertView = inflater.inflate(R.layout.library_list_header, null);
            holder.text = (TextView) convertView.findViewById(R.id.tv_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //set header text as first char in name
        holder.text.setText(artist_list.get(position).getName().substring(0, 1).toUpperCase(Locale.US));

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return artist_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        // Section indexes past the end fall back to the top of the list.
        return (section < sections.length) ? alphaIndexer.get(sections[section]) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {

        // The same first-letter rule as initializeScrollIndexing, so a match is found by a linear
        // scan of sections.
        String sectionValue = artist_list.get(position).getName().substring(0, 1).toUpperCase(Locale.US);

        int i = 0;

        while (i < sections.length) {
            if (sections[i].equals(sectionValue))
                break;
            i++;
        }
        return i;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Reuses convertView when one is given, and rebinds the name, the expanded or collapsed detail
     * panel, the shadow and all four click listeners on every call, because recycled views keep
     * the state of another row.
     */
    public View getView(int pos, View convertView) {

        if (convertView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_allartists, null);
        }
        LinearLayout extendRowIndicator = (LinearLayout) convertView.findViewById(R.id.ll_expander);
        RelativeLayout rowDetails = (RelativeLayout) convertView.findViewById(R.id.rl_row_detail);
        TextView artists = ((TextView) convertView.findViewById(R.id.tv_artist));
        Button add_to_queue = ((Button) convertView.findViewById(R.id.add_to_queue));
        Button play_album = ((Button) convertView.findViewById(R.id.play_artist));
        ImageView rowshadow = (ImageView)convertView.findViewById(R.id.iv_rowdropshadow);

        LibraryArtist artist = (LibraryArtist) artist_list.get(pos);

        if (artist != null) {
            artists.setText(artist.getName());
        }

        // Only the expanded row shows its details and drop shadow.
        if (pos == expandedRowId) {
            if (rowDetails.getVisibility() == View.GONE) {
                rowDetails.setVisibility(View.VISIBLE);
            }
            rowshadow.setVisibility(View.VISIBLE);

        } else {
            // The row being closed clears closingRowId once it has been hidden. Every other row is
            // simply forced to the collapsed state.
            if (rowDetails.getVisibility() == View.VISIBLE && closingRowId == pos) {
                closingRowId = -1;
                rowDetails.setVisibility(View.GONE);
                rowshadow.setVisibility(View.GONE);
            } else {
                rowDetails.setVisibility(View.GONE);
                rowshadow.setVisibility(View.GONE);
            }

        }

        extendRowIndicator.setVisibility(View.VISIBLE);


        extendRowIndicator.setOnClickListener(expandClickListener);
        artists.setOnClickListener(rowClickListener);
        add_to_queue.setOnClickListener(addToQueueListener);
        play_album.setOnClickListener(playArtistListener);


        return (convertView);
    }

    /**
     * Queues the artist's songs and then collapses the expanded row, recording it as closing so
     * getView hides it.
     */
    protected void onAddToQueue(View view) {
        int position = ViewUtils.getPositionForView(listView, view);
        addSongToList(position, EnqueueAction.ALBUM_IN_QUEUE);
        closingRowId = expandedRowId;
        expandedRowId = -1;
        notifyDataSetChanged();
        sendAnalytics(LibraryMainFragment.iActionAddToQueue);
    }

    /**
     * Replaces the queue and plays the artist's songs, then collapses any expanded row.
     */
    protected void onPlayArtistClick(View view) {
        int position = ViewUtils.getPositionForView(listView, view);
        addSongToList(position, EnqueueAction.PLAY_ALBUM);
        expandedRowId = -1;
        notifyDataSetChanged();
        sendAnalytics(LibraryMainFragment.iActionPlayFromMenu);
    }

    /**
     * The section index must be rebuilt whenever the list changes, because headers and fast-scroll
     * positions depend on it.
     */
    public void replaceArtistList(List<LibraryArtist> artist_list) {
        this.artist_list = artist_list;
        initializeScrollIndexing();
    }

    public void setArtistRowClickListner(ArtistRowClickListener artistRowClickListner) {
        this.artistRowClickListner = artistRowClickListner;
    }

    private enum EnqueueAction {
        PLAY_ALBUM, ALBUM_IN_QUEUE
    }

    static class ViewHolder {
        TextView name, artists;
        ImageView art, rowshadow;
        LinearLayout extendRowIndicator;
        Button play_album, add_to_queue;
        LinearLayout leftRow;
        RelativeLayout rowDetails;
    }

    /**
     * Caches the header's TextView in the header view's tag.
     */
    class HeaderViewHolder {
        TextView text;
    }


}
