/*
 * Shows a list of library songs in a ListView. Each row is drawn in one of two ways: a playable
 * track gets a now-playing marker and an action panel that can be expanded, and a track that is
 * not yet playable shows its download progress and status. Row clicks go through shared listener
 * fields, which find the row position from the clicked view. Depending on the click, they hand
 * songs to the player service, pass a delete event to the registered observer, toggle the expanded
 * row, or start, pause or retry a download through the download queue. A first-letter index built
 * in the constructor serves SectionIndexer for fast scrolling, and a map keyed by fsn holds the
 * download state that is read whenever rows are drawn.
 */
package com.flipkart.library.adapters;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.flyte.R;
import com.flipkart.library.observers.SongListClickObserver;
import com.flipkart.library.observers.SongListClickObserver.TClickEvent;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.Messages.Types;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.service.PlayerService;
import com.flipkart.service.PlayerService.TPlayerState;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LibrarySongListBaseAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Used to show toasts, inflate rows, load the row animation, read colors and post work to the
     * UI thread.
     */
    private Activity mContext;
    /**
     * Row positions reported by the ListView index straight into this list. The letter index and
     * the fsn list are computed from it only in the constructor, so later replacements or removals
     * are not reflected in them.
     */
    protected List<LibrarySong> track_list;
    private ListView listView;
    /**
     * Position of the one row whose detail panel is open, or -1 when none is open. Queue, play,
     * delete and track-row clicks reset it to -1.
     */
    private int expandedRowId;

    private PlayerServiceProvider iServiceProvider;
    private SongListClickObserver iSongClickObserver;

    /**
     * Maps an uppercase first letter of a title to the first position in track_list whose title
     * starts with that letter.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Keyed by fsn. It is filled from DownloadQueue in the constructor and by
     * addPendingDownladSong, and read when rows are drawn and when a not-yet-playable song is
     * tapped.
     */
    private HashMap<String, PendingDownloadSong> pendingDownloadSongMap;
    /**
     * Sorted keys of alphaIndexer; section number i stands for sections[i].
     */
    private String[] sections;
    /**
     * fsn of each downloadable track, in list order; refreshPendingDownloadMap walks this list.
     */
    private List<String> list_of_fsn;
    /**
     * LIST replaces the queue with all playable songs starting from the chosen one,
     * CURRENT_IN_QUEUE appends only the chosen song, and PLAY hands it to addSongAndPlay.
     */
    private enum EnqueueAction{
        LIST, CURRENT_IN_QUEUE, PLAY;
    }

    /**
     * The call order matters: initializeScrollIndexing allocates pendingDownloadSongMap and
     * list_of_fsn, and refreshPendingDownloadMap then reads both of them.
     */
    public LibrarySongListBaseAdapter(Activity context, List<LibrarySong> track_list, ListView listView, PlayerServiceProvider iServiceProvider) {
        this.mContext = context;
        this.track_list = track_list;
        this.listView = listView;
        this.expandedRowId = -1;
        this.iServiceProvider = iServiceProvider;
        this.initializeScrollIndexing();
        this.refreshPendingDownloadMap();
    }

    /**
     * A position of -1, meaning the clicked view was not found in the list, does nothing. Any
     * exception from the player service ends in an error toast and is logged. Every other case
     * ends with a redraw so that the now-playing markers update.
     */
    private void addSongToList(int songPosition, EnqueueAction enqueueAction, PlayerService playerService) {
        if (songPosition != -1) {
            LibrarySong song = track_list.get(songPosition);
            try {
                if(song != null){
                    if(playerService != null){
                        switch (enqueueAction) {
                            case LIST:
                                playerService.clearQueue();

                                // The queue is rotated so the chosen song comes first. For
                                // example, with five songs and songPosition 2 the order is 2, 3,
                                // 4, 0, 1, with unplayable songs left out.
                                List<PlayerSong> tracksFromCurrent = new ArrayList<PlayerSong>();
                                addToPlayerSongList(tracksFromCurrent, track_list.subList(songPosition, track_list.size()));
                                if(songPosition > 0){
                                    addToPlayerSongList(tracksFromCurrent, track_list.subList(0, songPosition));
                                }

                                playerService.enqueueList(tracksFromCurrent, false);

                                // track would always be added at the 0th position
                                playerService.jumpToAndPlay(0);
                                this.displayToast(Messages.getMessageFor(Types.PLAYING_ALL_SONGS));
                                break;
                            case CURRENT_IN_QUEUE:
                                // A false return from enqueue is reported to the user as the song
                                // already being queued.
                                if (playerService.enqueue(StorageManager.convertLibrarySongToPlayerSong(song), false)) {
                                    // Playback starts only when the new song is the only one in
                                    // the queue; otherwise the current playback goes on untouched.
                                    if (playerService.getTotalTracksInQueue() == 1) {
                                        playerService.jumpToAndPlay(0);
                                    }
                                    // The QUEUED_SONGS message is a format string, filled here
                                    // with the ONE message.
                                    this.displayToast(String.format(
                                            Messages.getMessageFor(Types.QUEUED_SONGS),
                                            Messages.getMessageFor(Types.ONE)));
                                } else {
                                    this.displayToast(Messages.getMessageFor(Types.SONG_ALREADY_IN_QUEUE));
                                }
                                break;
                            case PLAY:
                                playerService.addSongAndPlay(StorageManager.convertLibrarySongToPlayerSong(song));
                                break;
                            default:
                                break;
                        }
                    }else{
                        this.displayToast(Messages.getMessageFor(Types.SONG_ENQUEUE_ERROR));
                    }
                }else{
                    this.displayToast(Messages.getMessageFor(Types.SONG_ENQUEUE_ERROR));
                }
            } catch (Exception e) {
                this.displayToast(Messages.getMessageFor(Types.SONG_ENQUEUE_ERROR));
                ErrorReporter.logError(e);
            }

            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends converted songs in their existing order, skipping any song that is not playable, so
     * the player queue only receives playable tracks.
     */
    private void addToPlayerSongList(List<PlayerSong> tracksFromCurrent, List<LibrarySong> subList) {
        for(int i=0;i<subList.size();i++)
        {
            if(subList.get(i).isPlayable())
            tracksFromCurrent.add(StorageManager.convertLibrarySongToPlayerSong(subList.get(i)));
        }

    }

    /**
     * Shows a long toast, or does nothing when mContext is null.
     */
    private void displayToast(String message){
        if(mContext != null){
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the letter index and the fsn list in a single pass over track_list. It also allocates
     * a fresh pendingDownloadSongMap. Every title needs at least one character, because
     * substring(0, 1) is taken from it.
     */
    private void initializeScrollIndexing() {
        alphaIndexer = new HashMap<String, Integer>();
        pendingDownloadSongMap = new HashMap<String, PendingDownloadSong>();
        list_of_fsn = new ArrayList<String>();

        for (int i = 0; i < track_list.size(); i++) {
            LibrarySong track = track_list.get(i);
            // first letter of the title
            String ch = track.getTitle().substring(0, 1).toUpperCase(Locale.US);
            // keep the first position for each letter
            if (!alphaIndexer.containsKey(ch))
                alphaIndexer.put(ch, i);
            if(track.isDownloadable()){
                list_of_fsn.add(track.getFsn());
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // Uses natural String order, so digits and symbols sort ahead of letters; the example
        // above gives sections ["A", "B"].
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        for (int i = 0; i < sectionList.size(); i++) {
            sections[i] = sectionList.get(i);
        }
    }

    /**
     * Drops the song's pending download entry before removing the song itself, and does not redraw
     * the list.
     */
    private void removeSong(int position) {
        String fsn = track_list.get(position).getFsn();
        if (pendingDownloadSongMap.containsKey(fsn)) {
            pendingDownloadSongMap.remove(fsn);
        }
        if (track_list.size() > position)
            track_list.remove(position);
    }

    /**
     * When the fsn is already present, the existing entry is kept and the new one is ignored.
     */
    public void addPendingDownladSong(PendingDownloadSong song) {
        String fsn = song.getFsn();
        if (!pendingDownloadSongMap.containsKey(fsn)) {
            this.pendingDownloadSongMap.put(fsn, song);
        }
    }

    /**
     * Removes the song and redraws. The letter index and the fsn list are not rebuilt.
     */
    public void deleteItem(int position) {
        track_list.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return track_list.size();
    }

    /**
     * Returns the field itself, so the caller sees the same list object the adapter uses.
     */
    public List<String> getFsnList() {
        return list_of_fsn;
    }

    @Override
    public Object getItem(int position) {
        return track_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever an earlier item is removed.
        return position;
    }

    /**
     * Uses the view-holder pattern: a row is inflated only once, and its child views plus its own
     * rotation animation are cached in the tag. Each bind sets every visibility and listener
     * again, because a recycled row still carries the state of the track it last showed.
     */
    public View getListView(int position, View convertView) {
        ListViewHolder holder;
        if (convertView == null) {
            holder = new ListViewHolder();
            convertView = mContext.getLayoutInflater().inflate(R.layout.item_allsongs, null);
            holder.now_playing = (ImageView) convertView.findViewById(R.id.ic_speaker);
            holder.expand_row_indicator = (RelativeLayout) convertView.findViewById(R.id.rl_expander);
            holder.fl_full_row = (FrameLayout) convertView.findViewById(R.id.fl_full_row);
            holder.row_left = (LinearLayout) convertView.findViewById(R.id.track_row_left);
            holder.sync_progress = (TextView) convertView.findViewById(R.id.tv_syncprogress);
            holder.sync_progress_image = (ImageView) convertView.findViewById(R.id.iv_syncprogress);
            holder.row_detail = (LinearLayout) convertView.findViewById(R.id.rl_row_detail);
            holder.add_to_queue = (Button) convertView.findViewById(R.id.add_to_queue);
            holder.delete_song = (Button) convertView.findViewById(R.id.delete_song);
            holder.rowshadow = (ImageView) convertView.findViewById(R.id.iv_rowdropshadow);
            holder.sync_animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_rotate_syncicon);
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        LibrarySong track = (LibrarySong) track_list.get(position);
        if (track.isPlayable()) {
            holder.row_left.setOnClickListener(trackRowClickListner);
            holder.fl_full_row.setOnClickListener(trackRowClickListner);
            holder.expand_row_indicator.setVisibility(View.VISIBLE);
            holder.expand_row_indicator.setOnClickListener(expandClickListener);
            holder.sync_progress.setVisibility(View.GONE);
            holder.sync_progress_image.setVisibility(View.GONE);
            holder.sync_progress_image.clearAnimation();
            // Any failure while reading the current song, such as having no service or nothing
            // playing, hides the marker.
            try {
                PlayerSong playerSong = this.iServiceProvider.getPlayerService().getCurrentPlayingSong();
                StorageId storageId1 = playerSong.getStorageId();
                StorageId storageId2 = track.getStorageId();
                if (StorageManager.areStorageIdsEqual(storageId1, storageId2)) {
                    holder.now_playing.setVisibility(View.VISIBLE);
                } else {
                    holder.now_playing.setVisibility(View.GONE);
                }
            }catch (Exception e) {
                holder.now_playing.setVisibility(View.GONE);
            }
            // The queue and delete buttons get their listeners only on the expanded row, since the
            // panel is hidden on every other row.
            if (position == expandedRowId) {
                if (holder.row_detail.getVisibility() == View.GONE) {
                    holder.row_detail.setVisibility(View.VISIBLE);
                    holder.rowshadow.setVisibility(View.VISIBLE);
                }
                holder.add_to_queue.setOnClickListener(addToQueueListener);
                holder.delete_song.setOnClickListener(deleteSongListener);
            } else {
                holder.row_detail.setVisibility(View.GONE);
                holder.rowshadow.setVisibility(View.GONE);
            }
        } else {
            // A not-yet-playable row hides the playback controls, and taps on the row go to
            // download handling instead.
            holder.sync_progress.setVisibility(View.VISIBLE);
            holder.sync_progress_image.setVisibility(View.VISIBLE);
            holder.expand_row_indicator.setVisibility(View.GONE);
            holder.row_detail.setVisibility(View.GONE);
            holder.rowshadow.setVisibility(View.GONE);
            holder.now_playing.setVisibility(View.GONE);
            holder.row_left.setOnClickListener(onlineSongClickListener);
            holder.fl_full_row.setOnClickListener(onlineSongClickListener);
            if (pendingDownloadSongMap.containsKey(track.getFsn())) {
                PendingDownloadSong pendingDownloadSong = pendingDownloadSongMap.get(track.getFsn());
                // The blue color and progress icon are set up front and are overridden below by
                // the error, waiting and paused branches.
                holder.sync_progress.setTextColor(mContext.getResources().getColor(R.color.txt_sync_progress_blue));
                holder.sync_progress_image.setImageResource(R.drawable.icon_sync_progress);
                // The check on the total avoids dividing by zero before the size is known. For
                // example, 3,000,000 of 4,000,000 bytes gives 0.75 × 100 = 75, shown as "75% ";
                // the cast truncates, so 74.9 shows as 74.
                if(pendingDownloadSong.getBytesTotal() > 0){
                    int downloadPercentage = (int) ((double) pendingDownloadSong
                            .getBytesDownloaded()
                            / (double) pendingDownloadSong.getBytesTotal() * 100);
                    holder.sync_progress.setText(String.valueOf(downloadPercentage)+ "% ");
                }else{
                    holder.sync_progress.setText("0% ");
                }
                // In the active states the blue spinner rotates, and tapping the icon toggles
                // pause through handleOnlineSongAt.
                if (pendingDownloadSong.getStatus().equals(PendingDownloadSong.Status.DOWNLOADING)
                        || pendingDownloadSong.getStatus().equals(PendingDownloadSong.Status.STARTING)
                        || pendingDownloadSong.getStatus().equals(PendingDownloadSong.Status.RESUMING)) {
                    holder.sync_progress_image.setOnClickListener(onlineSongClickListener);
                    holder.sync_progress_image.setImageResource(R.drawable.icon_sync_spinner_blue);
                    holder.sync_progress_image.startAnimation(holder.sync_animation);
                } else if (pendingDownloadSong.getStatus().equals(PendingDownloadSong.Status.ERROR_AUTORESUME) || pendingDownloadSong.getStatus().equals(PendingDownloadSong.Status.ERROR_NO_AUTORESUME)) {
                    holder.sync_progress_image.setImageResource(R.drawable.icon_sync_error);
                    holder.sync_progress.setTextColor(mContext.getResources().getColor(R.color.txt_sync_progress_error));
                    holder.sync_progress_image.clearAnimation();
                    final String error_message = pendingDownloadSong.errmsg;
                    holder.sync_progress_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayToast(error_message);
                        }
                    });
                } else if (pendingDownloadSong.getStatus().equals(PendingDownloadSong.Status.WAITING)) {
                    holder.sync_progress_image.setOnClickListener(onlineSongClickListener);
                    holder.sync_progress.setText("");
                    holder.sync_progress.setTextColor(mContext.getResources().getColor(R.color.txt_sync_progress_gray));
                    holder.sync_progress_image.clearAnimation();
                } else if (pendingDownloadSong.getStatus().equals(PendingDownloadSong.Status.DONE)) {
                    holder.sync_progress_image.setImageResource(R.drawable.icon_sync_spinner_blue);
                    holder.sync_progress_image.startAnimation(holder.sync_animation);
                    holder.row_left.setOnClickListener(null);
                    holder.fl_full_row.setOnClickListener(null);
                    holder.sync_progress_image.setOnClickListener(null);
                } else { // paused or not started
                    holder.sync_progress_image.setOnClickListener(onlineSongClickListener);
                    holder.sync_progress_image.setImageResource(R.drawable.icon_sync_pause);
                    holder.sync_progress.setText("");
                    holder.sync_progress.setTextColor(mContext.getResources().getColor(R.color.txt_sync_progress_gray));
                    holder.sync_progress_image.clearAnimation();
                }
            } else {
                // A song with no map entry is drawn as paused, and a tap on it starts the
                // download.
                holder.sync_progress_image.setOnClickListener(onlineSongClickListener);
                holder.sync_progress_image.setImageResource(R.drawable.icon_sync_pause);
                holder.sync_progress.setText("");
                holder.sync_progress.setTextColor(mContext.getResources().getColor(R.color.txt_sync_progress_gray));
                holder.sync_progress_image.clearAnimation();
            }
        }

        // The title and artist views are looked up on every bind instead of being cached in the
        // holder. Only the first artist is shown.
        TextView tv_song = (TextView) convertView.findViewById(R.id.tv_song);
        tv_song.setText(track.getTitle());
        TextView tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
        List<String> artists = track.getArtists();
        if (artists.size() > 0) {
            tv_artist.setText(artists.get(0));
        } else {
            tv_artist.setText("Unknown Artist");
        }
        return convertView;
    }

    public HashMap<String, PendingDownloadSong> getPendingDownloadMap() {
        return this.pendingDownloadSongMap;
    }

    @Override
    public int getPositionForSection(int section) {
        // A section number past the end maps to position 0. For example, with sections ["A", "B"],
        // section 1 returns the position of the first B title.
        return section < sections.length ? alphaIndexer.get(sections[section]) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A linear scan; a first letter missing from sections, such as one from a title added
        // after indexing, returns sections.length.
        String alpha = track_list.get(position).getTitle().substring(0, 1).toUpperCase(Locale.US);
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].equals(alpha))
                return i;
        }
        return sections.length;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getListView(position, convertView);
    }

    /**
     * Builds a fresh PendingDownloadSong for the track's storage id at the current bitrate
     * setting. If the fsn is already tracked, the tracked status decides the action: error states
     * retry, and every other listed state toggles pause using the fresh object. An untracked song
     * is queued and recorded. Exceptions are only logged.
     */
    protected void handleOnlineSongAt(int songPosition) {
        LibrarySong track = track_list.get(songPosition);
        try {
            PendingDownloadSong newSong = StorageManager.getPendingDownloadSong(track.getStorageId(), appSettings.instance.getBitrate(), mContext);
            String fsn = track.getFsn();
            if (pendingDownloadSongMap.containsKey(fsn)) {
                PendingDownloadSong downloadSong = pendingDownloadSongMap.get(fsn);
                switch (downloadSong.getStatus()) {
                    case ERROR_NO_AUTORESUME:
                    case ERROR_AUTORESUME:
                        // This resumes every interrupted download in the queue, not only this
                        // song.
                        DownloadQueue.instance.resumeInterruptedDownloads(mContext);
                        this.displayToast(Messages.getMessageFor(Types.RETRYING_DOWNLOAD));
                        break;
                    case NOT_STARTED:
                    case PAUSED:
                        DownloadQueue.instance.togglePause(newSong, mContext);
                        break;
                    case STARTING:
                    case DOWNLOADING:
                    case RESUMING:
                    case WAITING:
                        DownloadQueue.instance.togglePause(newSong, mContext);
                        break;
                    default:
                        break;
                }
            } else {
                DownloadQueue.instance.addToQueueAndStartDownload(newSong, mContext);
                // Recording the new entry lets the next redraw show progress for this song.
                this.addPendingDownladSong(newSong);
            }

        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
    }

    /**
     * True whenever the map holds any entry, including error, paused or done ones, since entries
     * leave the map only through removal calls.
     */
    public boolean isDownloading() {
        return !(pendingDownloadSongMap.isEmpty());
    }

    /**
     * Does nothing without a player service. Otherwise it queues the song and closes the panel; a
     * position of -1 is ignored by addSongToList.
     */
    protected void onAddToQueueClick(View view) {
        int position = ViewUtils.getPositionForView(listView, view);
        PlayerService playerService = null;
        if (iServiceProvider != null)
            playerService = iServiceProvider.getPlayerService();
        
        if(playerService != null){
            addSongToList(position, EnqueueAction.CURRENT_IN_QUEUE, playerService);
            expandedRowId = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * Follows the same flow as onAddToQueueClick, but the song goes to addSongAndPlay instead of
     * being appended.
     */
    protected void onPlaySongClick(View view) {
        int position = ViewUtils.getPositionForView(listView, view);
        PlayerService playerService = null;
        if (iServiceProvider != null)
            playerService = iServiceProvider.getPlayerService();

        if(playerService != null){
            addSongToList(position, EnqueueAction.PLAY, playerService);
            expandedRowId = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * Tapping the song that is currently playing toggles play and pause. Any other song, or any
     * tap while the player is not playing, replaces the queue starting from that song. A failure,
     * such as get throwing for a position of -1, is logged.
     */
    protected void onTrackRowClick(View view) {
        int position = ViewUtils.getPositionForView(listView, view);
        try {
            PlayerService playerService = null;
            if (iServiceProvider != null) {
                playerService = iServiceProvider.getPlayerService();
            }
            if (playerService != null) {
                LibrarySong requestSong = track_list.get(position);
                if (playerService.getState() == TPlayerState.EStatePlaying) {
                    PlayerSong currentSong = playerService.getCurrentPlayingSong();
                    StorageId storageId1 = currentSong
                            .getStorageId();
                    StorageId storageId2 = requestSong
                            .getStorageId();
                    if (StorageManager.areStorageIdsEqual(storageId1, storageId2)) {
                        playerService.toggle();
                    } else {
                        addSongToList(position, EnqueueAction.LIST, playerService);
                    }
                } else {
                    addSongToList(position, EnqueueAction.LIST, playerService);
                }
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
        // Does not redraw here; the redraw comes from addSongToList when it runs.
        expandedRowId = -1;
    }

    /**
     * For each downloadable fsn, the entry from the pending queue is preferred and the error entry
     * is used as a fallback. Entries are only added or overwritten, never removed.
     */
    public void refreshPendingDownloadMap() {
        List<String> list = getFsnList();
        for (int i = 0; i < list.size(); i++) {
            PendingDownloadSong pendingSong = DownloadQueue.instance.getPending(list.get(i));
            if (pendingSong != null) {
                pendingDownloadSongMap.put(pendingSong.getFsn(), pendingSong);
            } else {
                pendingSong = DownloadQueue.instance.getError(list.get(i));
                if (pendingSong != null) {
                    pendingDownloadSongMap.put(pendingSong.getFsn(), pendingSong);
                }
            }
        }
    }

    /**
     * An fsn that is not in the map is ignored.
     */
    public void removePendingDownloadSong(PendingDownloadSong song) {
        String fsn = song.getFsn();
        if (pendingDownloadSongMap.containsKey(fsn)) {
            pendingDownloadSongMap.remove(fsn);
        }
    }

    public void replacePendingDownloadMap(HashMap<String, PendingDownloadSong> pendingDownloadSongMap) {
        // The caller's map object is used directly, so later changes made by either side are
        // shared. No redraw happens.
        this.pendingDownloadSongMap = pendingDownloadSongMap;
    }

    /**
     * Neither the letter index nor the fsn list is rebuilt here, and no redraw happens, so a
     * notify such as updateAdapter has to follow.
     */
    public void replaceTrackList(List<LibrarySong> track_list) {
        this.track_list = track_list;
    }

    public void setOnClickObserver(SongListClickObserver songClickObserver) {
        this.iSongClickObserver = songClickObserver;
    }

    /**
     * Posts the redraw to the UI thread, so this method can be called from any thread.
     */
    public void updateAdapter() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Each listener is a single instance shared by every row, and each one finds its row through
     * ViewUtils.getPositionForView.
     */
    final View.OnClickListener addToQueueListener = new OnClickListener() {
        public void onClick(final View v) {
            onAddToQueueClick(v);
        }
    };
    /**
     * The adapter does not remove the song itself; it passes the position to the observer, so
     * nothing is deleted when no observer is set. A position of -1 shows an error toast instead.
     */
    final View.OnClickListener deleteSongListener = new OnClickListener() {
        public void onClick(View v) {
            int songPosition = ViewUtils.getPositionForView(listView, v);
            if (songPosition != -1) {
                if (iSongClickObserver != null) {
                    iSongClickObserver.offerSongClickEvent(
                            LibrarySongListBaseAdapter.this,
                            TClickEvent.EEventDeleteSong, songPosition);
                }
            } else {
                displayToast(Messages.getMessageFor(Types.ERROR_WHILE_DELETING_SONG));
            }
            expandedRowId = -1;
            notifyDataSetChanged();
        }
    };
    final View.OnClickListener expandClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = ViewUtils.getPositionForView(listView, v);
            // Tapping the open row closes it, and tapping another row opens that one and closes
            // the previous one, since only one position is kept.
            expandedRowId = position == expandedRowId ? -1 : position;
            notifyDataSetChanged();
        }
    };
    final View.OnClickListener onlineSongClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int songPosition = ViewUtils.getPositionForView(listView, v);
            // A position of -1 is ignored. After handling, the row is redrawn to show the new
            // download status.
            if (songPosition != -1) {
                handleOnlineSongAt(songPosition);
                notifyDataSetChanged();
            }
        }
    };
    final View.OnClickListener trackRowClickListner = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onTrackRowClick(v);
        }
    };

    /**
     * Stored in each row's tag. Every row owns its own sync_animation, so the spinners rotate
     * independently of each other.
     */
    class ListViewHolder {
        FrameLayout fl_full_row;
        LinearLayout row_left;
        ImageView now_playing;
        LinearLayout row_detail;
        RelativeLayout expand_row_indicator;
        TextView sync_progress;
        ImageView sync_progress_image;
        Animation sync_animation;
        Button add_to_queue;
        Button delete_song;
        ImageView rowshadow;
    }

}
