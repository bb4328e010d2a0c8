/*
 * Runs a background music player as an Android service. It keeps a queue of PlayerSong entries and
 * an index into it, and plays the indexed entry's file path through one MediaPlayer at a time.
 * Bound clients get the instance through PlayerBinder and call queue and transport methods
 * directly, while notification buttons send action intents that onStartCommand dispatches.
 * playCurrent is the central path: stopPlayer releases the old player and resets flags,
 * startPlayback builds and asynchronously prepares a new one, and onPrepared starts audio and sets
 * prepareDone. Playback changes are broadcast as StartedPlaybackEvent or StopPlaybackEvent on the
 * EventRegistry, and a call-state listener pauses and resumes around phone calls.
 */
package com.flipkart.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.error.exceptions.BadPlayerStateException;
import com.flipkart.error.exceptions.NoCurrentSongException;
import com.flipkart.error.exceptions.NoSongPlayingException;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.mediaplayer.StartedPlaybackEvent;
import com.flipkart.event.mediaplayer.StopPlaybackEvent;
import com.flipkart.flyte.R;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.utils.ImageUtils;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Playback state held in iPlayerState: playCurrent, onPrepared and toggle set it to playing,
     * only toggle sets it to paused, and stopPlayer sets it to stopped.
     */
    public enum TPlayerState {

        EStatePlaying, EStatePaused, EStateStopped,
    }

    /**
     * Decides what onCompletion does when a track ends: NONE stops after the last entry, TRACK
     * replays the current entry, and ALL advances and wraps to the first; toggleRepeat cycles
     * through them in declared order.
     */
    public enum Repeat {

        NONE, TRACK, ALL,
    }

    /**
     * Intent actions handled by onStartCommand; the three private ones are attached to the
     * notification's buttons, the public ones are reachable from other classes.
     */
    private static final String STOP = "stop";
    private static final String PLAY_PAUSE = "play_pause";
    private static final String NEXT_SONG = "next_song";
    public static String OPEN_PLAYER = "open_player";
    public static String PAUSE_FOR_SAMPLEPLAY = "pause_for_sampleplay";
    public static String RESUME_AFTER_SAMPLEPLAY = "resume_after_sampleplay";
    public static String STOP_IF_IDLE = "stop_if_idle";

    private TPlayerState iPlayerState = TPlayerState.EStateStopped;
    /**
     * The single live player, or null before the first track and after stopPlayer or
     * releasePlayer; every track gets a fresh instance.
     */
    private MediaPlayer mp = null;
    private List<PlayerSong> songQueue;
    /**
     * Index of the song to play; the current-song accessors index the list with it directly, so it
     * must stay inside the queue bounds whenever the queue is non-empty.
     */
    private int currentTrackIndex;
    /**
     * Stored and returned by setExtra and getExtra only; its initial value is the four-letter text
     * "null", not a null reference.
     */
    private String extra = "null";
    /**
     * True only between onPrepared and the next stopPlayer; guards every call into mp that needs a
     * prepared player, such as duration, position, seek and pause.
     */
    private boolean prepareDone = false;
    private int bufferProgress;
    private TelephonyManager telephonyManager;
    private int quality = 0;
    private NotificationManager mNM;
    public boolean listAdded = false;
    /**
     * Set only when the call-state listener paused playback, so that a return to idle resumes only
     * what the listener itself paused.
     */
    private boolean isPausedInCall = false;
    /**
     * Set when PAUSE_FOR_SAMPLEPLAY pauses playback, and read by RESUME_AFTER_SAMPLEPLAY to decide
     * whether to resume.
     */
    public boolean isPausedBySample = false;
    private PhoneStateListener listener;
    private String TAG = "PlayerService";
    private Repeat repeat = Repeat.NONE;
    Random randomGenerator = new Random();

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Percentage buffered as reported by MediaPlayer; read back only through getBufferProgress
        // once the player is prepared.
        bufferProgress = percent;

    }

    /**
     * Handed out by onBind so a bound client receives this service instance itself and calls its
     * methods in-process.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    public IBinder onBind(Intent intent) {
        // When a client binds while audio is already playing, playback is re-announced to event
        // listeners.
        if (mp != null && mp.isPlaying()) {
            EventRegistry.instance.fire(new StartedPlaybackEvent());
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The queue starts empty at index 0, and the call-state listener is registered for the
        // service's lifetime.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.currentTrackIndex = 0;
        this.songQueue = new ArrayList<PlayerSong>();
        phoneStateListener();
    }

    @Override
    public void onDestroy() {
        // stop releases the player and leaves the foreground, and clearQueue empties the list; the
        // listener is then unregistered with LISTEN_NONE and the notification cancelled by its id.
        stop();
        clearQueue();
        releasePlayer();
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        mNM.cancel(R.string.local_service_started);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        EventRegistry.instance.fire(new StopPlaybackEvent());
        this.stop();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent and its action are null-checked; unknown actions fall through and are ignored.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(OPEN_PLAYER)) {
                Intent i = new Intent(this, FlyteMainPage.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(FlyteMainPage.ACTION_SHOW_PLAYER_PAGE);
                startActivity(i);
            } else if (intent.getAction().equals(PLAY_PAUSE)) {
                // Toggling is limited to playing or paused, because from stopped toggle would call
                // playCurrent and start a track from a notification button.
                TPlayerState iPlayerState = getState();
                if (iPlayerState == TPlayerState.EStatePlaying
                        || iPlayerState == TPlayerState.EStatePaused) {
                    toggle();
                }
            } else if (intent.getAction().equals(STOP)) {
                stop();
            } else if (intent.getAction().equals(NEXT_SONG)) {
                servicePlayNext();
            } else if (intent.getAction().equals(PAUSE_FOR_SAMPLEPLAY)) {
                // Pauses for a sample clip only if audio is playing, and records that this path
                // did the pause.
                if (getState() == TPlayerState.EStatePlaying) {
                    toggle();
                    isPausedBySample = true;
                }
            } else if (intent.getAction().equals(RESUME_AFTER_SAMPLEPLAY)) {
                // Resumes only if still paused and the sample pause set the flag; the flag is
                // cleared either way, so a second resume request does nothing.
                if (getState() == TPlayerState.EStatePaused && isPausedBySample) {
                    toggle();
                }
                isPausedBySample = false;
            } else if (intent.getAction().equals(STOP_IF_IDLE)) {
                // Ends the service only when nothing is loaded, leaving a playing or paused
                // service running.
                if (getState() == TPlayerState.EStateStopped) {
                    stopSelf();
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Builds the ongoing notification for the current track; the title is read first, so the queue
     * must be non-empty with a valid index. On API 14 and later it uses a custom layout with album
     * art and play/pause, next and stop buttons, each a PendingIntent back to this service; older
     * versions use the legacy constructor with title and album.
     */
    private Notification getNotification() {
        String title = "Playing " + getCurrentSongTitle();

        RemoteViews rv;
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(OPEN_PLAYER);

        // Tapping the notification sends OPEN_PLAYER to this service, which then opens the main
        // activity in a new task.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        Notification n;
        if (Build.VERSION.SDK_INT >= 14) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.notification_icon).setTicker(title)
                    .setWhen(System.currentTimeMillis());
            rv = new RemoteViews(getPackageName(), R.layout.notification_player);

            // Album art is decoded from disk with a requested size of 100 by 100; a missing path
            // or failed decode shows the placeholder, and any exception is logged and leaves the
            // image view unset.
            try {
                String url = StorageManager.getBitmapPathByPlayerSong(
                        songQueue.get(currentTrackIndex), this);
                Bitmap bitmap = null;
                if (url != null) {
                    bitmap = ImageUtils.decodeSampledBitmapFromFile(url, 100, 100);
                }
                if (bitmap != null) {
                    rv.setImageViewBitmap(R.id.iv_album_art, bitmap);
                } else {
                    rv.setImageViewResource(R.id.iv_album_art, R.drawable.placeholder60);
                }
            } catch (Exception e) {
                ErrorReporter.logError(e);
            }
            if (songQueue != null && !songQueue.isEmpty()) {
                rv.setTextViewText(R.id.tv_song_title, getCurrentSongTitle());
                if (getCurrentArtists().size() > 0) {
                    rv.setTextViewText(R.id.tv_artist_name, getCurrentArtists().get(0));
                }
                // The icon reflects iPlayerState at build time, which is why toggle rebuilds and
                // re-posts the notification after every change.
                if (iPlayerState == TPlayerState.EStatePlaying) {
                    rv.setImageViewResource(R.id.iv_play_pause, R.drawable.notification_player_pause);
                } else {
                    rv.setImageViewResource(R.id.iv_play_pause, R.drawable.notification_player_play);
                }

                Intent playPauseintent = new Intent(this, PlayerService.class);
                playPauseintent.setAction(PLAY_PAUSE);
                // All PendingIntents use request code 0 and no flags; their differing actions keep
                // them from matching one another.
                PendingIntent pplayPauseIntent = PendingIntent.getService(this, 0, playPauseintent,
                        0);
                rv.setOnClickPendingIntent(R.id.iv_play_pause, pplayPauseIntent);

                Intent nextIntent = new Intent(this, PlayerService.class);
                nextIntent.setAction(NEXT_SONG);
                PendingIntent pNextIntent = PendingIntent.getService(this, 0, nextIntent, 0);
                rv.setOnClickPendingIntent(R.id.iv_fast_forward, pNextIntent);

                Intent stopIntent = new Intent(this, PlayerService.class);
                stopIntent.setAction(STOP);
                PendingIntent pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0);
                rv.setOnClickPendingIntent(R.id.iv_cancel, pstopIntent);
                // The custom view and tap intent are attached only when the queue has songs.
                builder.setContent(rv).setContentIntent(pi);

            }
            n = builder.build();
            // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user.
            n.flags = n.flags | Notification.FLAG_ONGOING_EVENT;
        } else {
            n = new Notification(R.drawable.notification_icon, title,
                    System.currentTimeMillis());
            n.flags = n.flags | Notification.FLAG_ONGOING_EVENT;
            if (songQueue != null && !songQueue.isEmpty()) {
                n.setLatestEventInfo(this, getCurrentSongTitle(), getCurrentAlbum(), pi);

            }
        }
        return n;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Repeat repeat = getRepeat();
        switch (repeat) {
            case NONE: {
                int len = getQueue().size();
                int current = getCurrent();
                if (len == 0 || current < 0 || current >= len) {
                    stop();
                } else {
                    len -= 1;
                    if (current < len) {
                        servicePlayNext();
                    } else {
                        this.stop();
                    }
                }
                break;
            }
            case TRACK: {
                // Replays the same index, building a new player from the start of the file.
                playCurrent();
                break;
            }
            case ALL: {
                // Advances, and servicePlayNext wraps from the last entry back to index 0.
                servicePlayNext();
                break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        prepareDone = true;
        iPlayerState = TPlayerState.EStatePlaying;
        EventRegistry.instance.fire(new StartedPlaybackEvent());

    }

    /**
     * Restarts the track at currentTrackIndex from the beginning, so the queue must be non-empty.
     * The entry is re-read from storage by its storage id and replaces the queued copy before
     * playback. iPlayerState becomes playing before onPrepared fires, so prepareDone stays false
     * briefly. If storage returns null, a toast is shown and the player stays stopped.
     */
    public void playCurrent() {
        stopPlayer();
        PlayerSong song = StorageManager
                .getPlayerSong(songQueue.get(currentTrackIndex).getStorageId(), this);
        Logger.verbose("playCurrent", "Pos 1");
        if (song != null) {
            ErrorReporter.leaveBreadcrumb(
                    TAG, String.format("Playing song %s", song.getTitle()));
            Logger.verbose("playCurrent", "Pos 2");
            songQueue.set(currentTrackIndex, song);
            startPlayback();
            // startPlayback's failure path calls stop, which nulls mp; returning here skips the
            // foreground notification and analytics for a track that never started.
            if (mp == null) {
                return;
            }
            iPlayerState = TPlayerState.EStatePlaying;
            startForeground(R.string.local_service_started, getNotification());
            Logger.verbose("playCurrent", "Pos 3");
            // Analytics failures are swallowed so tracking cannot interrupt playback.
            try {
                AnalyticsRequest request = new AnalyticsRequest();
                request.tracker = new AppMeasurement(getApplication());
                request.setTrackEvent("", "o", "Play");
                request.setTrackPlayParams(song.getTitle());
                FlyteAnalytics.sendTrackingData(request);
                Logger.verbose(TAG, "Sending song play from service: " + song.getTitle());
            } catch (Exception e) {

            }

        } else {
            Toast.makeText(
                    this,
                    "Sorry, an error while trying to play the song. Please remove the song and enqueue it again",
                    Toast.LENGTH_LONG).show();
            Logger.verbose("playCurrent", "Pos 5");
        }
        Logger.verbose("playCurrent", "Pos 6");

    }

    /**
     * Only a different level requested while audio is playing takes effect, and it restarts the
     * current track from the beginning; when paused or stopped the request is dropped and quality
     * stays unchanged.
     */
    public void setQuality(int q) {
    	if (mp != null && mp.isPlaying() && this.quality != q) {
            this.quality = q;
            playCurrent();
        }
    }

    public int getQuality() {
        return this.quality;
    }

    /**
     * A song already queued, matched by title and storage id, is jumped to; otherwise it is
     * inserted at the current index, pushing the current song one later. With [A,B,C] at index 1,
     * adding D gives [A,D,B,C] and plays D at index 1.
     */
    public void addSongAndPlay(PlayerSong song) {
        int indexInQueue = findSongInQueue(song);
        if (indexInQueue < 0) {
            stopPlayer();
            addSongAtPosition(this.currentTrackIndex, song);
            playCurrent();
        } else {
            currentTrackIndex = indexInQueue;
            playCurrent();
        }

    }

    /**
     * Appends to the end without touching playback; without duplicates, matching uses
     * findSongInQueue, and the return value says whether the song was added.
     */
    public boolean enqueue(PlayerSong song, boolean allowDuplicates) {
        if (allowDuplicates) {
            songQueue.add(song);
            return true;
        } else {
            if (findSongInQueue(song) == -1) {
                songQueue.add(song);
                return true;
            } else {
                return false;
            }
        }
    }

    public void enqueueList(List<PlayerSong> songList, boolean allowDuplicates) {
        for (int i = 0; i < songList.size(); i++) {
            // Each song's return value is discarded, so callers cannot tell which songs were
            // skipped as duplicates.
            enqueue(songList.get(i), allowDuplicates);
        }
    }

    public void enqueueAndPlay(PlayerSong song) {
        // Duplicate detection here uses List.contains, which relies on PlayerSong.equals rather
        // than findSongInQueue's title and storage-id comparison. A new song is appended and
        // played from the last index.
        if (songQueue.contains(song)) {
            Toast.makeText(this, "Song Already in Queue", Toast.LENGTH_SHORT)
                    .show();
        } else {
            songQueue.add(song);
            this.currentTrackIndex = songQueue.size() - 1;
            Toast.makeText(this, "Song Added to Queue", Toast.LENGTH_SHORT)
                    .show();
            playCurrent();
        }

    }

    public String getCurrentSongTitle() {
        // These accessors index the list directly, so an empty queue or stale index throws
        // IndexOutOfBoundsException; getCurrentSong is the checked alternative.
        return songQueue.get(currentTrackIndex).getTitle();
    }

    public String getCurrentSongPath() {
        return songQueue.get(currentTrackIndex).getFilePath();
    }

    public String getCurrentAlbum() {
        return songQueue.get(currentTrackIndex).getAlbumName();
    }

    public List<String> getCurrentArtists() {
        return songQueue.get(currentTrackIndex).getArtists();
    }

    public boolean isPrepared() {
        return this.prepareDone;
    }

    public void jumpToAndPlay(int trackIndex) {
        // Out-of-range indices are ignored and playback is left as it was.
        if (trackIndex <= songQueue.size() - 1 && trackIndex >= 0) {
            this.currentTrackIndex = trackIndex;
            playCurrent();
        }
    }

    public long getTotalDuration() {
        // Milliseconds from MediaPlayer; zero before preparation, which avoids calling into an
        // unprepared or null player.
        return prepareDone ? mp.getDuration() : 0;
    }

    public long getCurrentDuration() {
        return prepareDone ? mp.getCurrentPosition() : 0;
    }

    public int getBufferProgress() {
        return prepareDone ? bufferProgress : 0;
    }

    public void seek(int progress) {
        // Position is in milliseconds; requests before preparation are silently ignored.
        if (prepareDone) {
            mp.seekTo(progress);
        }
    }

    public int getCurrent() {
        return currentTrackIndex;
    }

    public List<PlayerSong> getQueue() {
        // Returns the live list, so callers that change it also shift what currentTrackIndex
        // refers to.
        return songQueue;
    }

    /**
     * Steps back one entry, wrapping from the first to the last: with four songs at index 0 it
     * plays index 3. An empty queue does nothing.
     */
    public void playPrev() {
        if (songQueue.size() != 0) {
            if (currentTrackIndex > 0) {
                currentTrackIndex--;
                playCurrent();
            } else {
                currentTrackIndex = songQueue.size() - 1;
                playCurrent();
            }
        }
    }

    /**
     * Steps forward one entry, wrapping from the last to index 0 regardless of the repeat mode.
     */
    public void servicePlayNext() {

        if (songQueue.size() != 0) {
            if (currentTrackIndex < songQueue.size() - 1) {
                currentTrackIndex++;
                playCurrent();
            } else {
                currentTrackIndex = 0;
                playCurrent();
            }
        }
    }

    public void addSongAtPosition(int position, PlayerSong song) {
        // currentTrackIndex is not adjusted, so an insert at or before it makes the index point at
        // a different entry.
        songQueue.add(position, song);
    }

    /**
     * Pauses on ringing or off-hook and resumes on idle without changing iPlayerState, so the
     * state still reads playing during a call; getCurrentPlayingSong checks isPausedInCall for
     * that reason.
     */
    private void phoneStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        // prepareDone is checked first, keeping isPlaying from being called on a
                        // null or unprepared player.
                        if (prepareDone && mp.isPlaying()) {
                            mp.pause();
                            EventRegistry.instance.fire(new StopPlaybackEvent());
                            isPausedInCall = true;
                        }
                        break;
                    }
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if (isPausedInCall) {
                            // If the track was stopped during the call, prepareDone is false and
                            // nothing resumes; the flag is cleared either way.
                            if (prepareDone) {
                                mp.start();
                                EventRegistry.instance.fire(new StartedPlaybackEvent());
                            }
                            isPausedInCall = false;
                        }
                        break;
                    }
                }
            }
        };
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Releases the player like stopPlayer but leaves flags and state as they were; it is called
     * from onDestroy after stop.
     */
    private void releasePlayer() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            EventRegistry.instance.fire(new StartedPlaybackEvent());
            mp.release();
            mp = null;
        }
    }

    /**
     * Creates a player for the current entry's file path with this service as every listener;
     * prepareAsync returns at once and onPrepared later starts audio. Any exception, such as a bad
     * path, is logged and stop tears things down.
     */
    private void startPlayback() {
        try {
            String song = songQueue.get(currentTrackIndex).getFilePath();
            mp = new MediaPlayer();
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setOnBufferingUpdateListener(this);
            mp.setDataSource(song);
            mp.prepareAsync();
        } catch (Exception e) {
            ErrorReporter.logError(e);
            stop();
        }
    }

    /**
     * Passing true to stopForeground also removes the notification.
     */
    public void stop() {
        stopPlayer();
        stopForeground(true);
    }

    /**
     * Before preparation this starts the current track fresh; once prepared it flips between pause
     * and play on the same player and re-posts the notification so its icon matches. It always
     * returns true.
     */
    public boolean toggle() {
        if (!prepareDone) {
            playCurrent();
        } else {
            if (mp.isPlaying()) {
                mp.pause();
                iPlayerState = TPlayerState.EStatePaused;
                EventRegistry.instance.fire(new StopPlaybackEvent());
            } else {
                mp.start();
                iPlayerState = TPlayerState.EStatePlaying;
                EventRegistry.instance.fire(new StartedPlaybackEvent());
            }
            mNM.notify(R.string.local_service_started,
                    getNotification());
        }
        return true;
    }

    /**
     * Linear scan returning the first index whose title and storage id both match, or -1 when none
     * does.
     */
    public int findSongInQueue(PlayerSong song) {
        for (int i = 0; i < songQueue.size(); i++) {
            PlayerSong track = songQueue.get(i);
            if (track.getTitle().equals(song.getTitle())
                    && (StorageManager.areStorageIdsEqual(song.getStorageId(), track.getStorageId()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Playback is stopped before the list empties, and the index is reset to 0.
     */
    public void clearQueue() {
        stop();
        this.currentTrackIndex = 0;
        this.songQueue.clear();
    }

    /**
     * Removes one entry while keeping currentTrackIndex on the same song when possible; invalid
     * indices are ignored. With [A,B,C,D] at index 2, removing index 0 gives [B,C,D] at index 1,
     * still C.
     */
    public void removeFromQueue(int index) {
        if (this.songQueue == null || this.songQueue.size() == 0)
            return;
        if (index < 0 || index >= songQueue.size())
            return;

        TPlayerState playerState = getState();

        // A single-song queue is emptied, and playback is stopped unless already stopped.
        // currentTrackIndex stays 0, so getCurrentSong() throws until something is enqueued.
        if (this.songQueue.size() == 1) {
            if (index == 0) {
                if (playerState != TPlayerState.EStateStopped) {
                    this.stop();
                }
                this.songQueue.remove(0);
            }
        } else {
            // Entries after the current one can go without moving the index.
            if (index > currentTrackIndex) {
                this.songQueue.remove(index);
            } else if (index < currentTrackIndex) {
                this.currentTrackIndex--;
                this.songQueue.remove(index);
            } else {
                // case for index == current
                this.stop();
                // Removing the current song stops it first; the following song then slides into
                // the same index.
                this.songQueue.remove(index);
                Repeat repeat = getRepeat();
                // Under ALL, removing the last entry wraps to index 0; playback restarts only if
                // it was playing. With [A,B,C] playing index 2, removing it gives [A,B], index 0,
                // and A plays. A stopped player points at the new last entry instead.
                if (repeat != Repeat.NONE && repeat != Repeat.TRACK) {
                    if (repeat == Repeat.ALL) {
                        if (playerState == TPlayerState.EStatePlaying) {
                            if (index >= this.songQueue.size()) {
                                currentTrackIndex = 0;
                            }
                            playCurrent();
                        } else if (playerState == TPlayerState.EStatePaused) {
                            if (index >= this.songQueue.size()) {
                                currentTrackIndex = 0;
                            }
                        } else {
                            if (index >= this.songQueue.size()) {
                                currentTrackIndex = this.songQueue.size() - 1;
                            }
                        }
                    }
                } else {
                    // Under NONE or TRACK, removing the last entry points at the new last one
                    // without playing; otherwise the successor plays only if audio was playing.
                    // The repeat mode is then reset to NONE.
                    if (index >= this.songQueue.size()) {
                        currentTrackIndex = this.songQueue.size() - 1;
                    } else if (playerState == TPlayerState.EStatePlaying) {
                        playCurrent();
                    }
                    setRepeat(Repeat.NONE);
                }
            }
        }
    }

    /**
     * Get current player state
     */
    public TPlayerState getState() {
        return this.iPlayerState;
    }

    /**
     * Checked access to the current song: an empty queue or an index past the end throws
     * NoCurrentSongException instead of an index error.
     */
    public final PlayerSong getCurrentSong() throws NoCurrentSongException {

        if (songQueue == null || (songQueue.size() == 0)) {
            throw new NoCurrentSongException();
        } else if (currentTrackIndex >= songQueue.size()) {
            throw new NoCurrentSongException();
        } else {
            return songQueue.get(currentTrackIndex);
        }
    }

    /**
     * Throws NoSongPlayingException when the state is not playing or a call has paused audio, and
     * BadPlayerStateException when the state says playing but the queue cannot supply the index.
     */
    public final PlayerSong getCurrentPlayingSong() throws NoSongPlayingException,
            BadPlayerStateException {
        if (iPlayerState != TPlayerState.EStatePlaying) {
            throw new NoSongPlayingException();
        } else if (isPausedInCall) {
            throw new NoSongPlayingException();
        } else if (songQueue == null || (songQueue.size() == 0)) {
            throw new BadPlayerStateException();
        } else if (currentTrackIndex >= songQueue.size()) {
            throw new BadPlayerStateException();
        } else {
            return songQueue.get(currentTrackIndex);
        }
    }

    public int getTotalTracksInQueue() {
        return this.songQueue.size();
    }

    /**
     * One binder instance is shared by every client that binds.
     */
    private final IBinder mBinder = new PlayerBinder();

    /**
     * Releases any player, firing a stop event only if one existed, and always resets every flag
     * and the state to stopped; clearing isPausedBySample means a later sample resume cannot
     * restart a new track.
     */
    public void stopPlayer() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
            EventRegistry.instance.fire(new StopPlaybackEvent());
        }
        this.prepareDone = false;
        this.isPausedInCall = false;
        this.isPausedBySample = false;
        this.iPlayerState = TPlayerState.EStateStopped;
    }

    public void setRepeat(Repeat repeat) {
        this.repeat = repeat;
    }

    public Repeat getRepeat() {
        return this.repeat;
    }

    /**
     * Cycles NONE to TRACK to ALL and back to NONE, returning the new mode.
     */
    public Repeat toggleRepeat() {
        switch (this.repeat) {
            case NONE:
                this.repeat = Repeat.TRACK;
                break;
            case TRACK:
                this.repeat = Repeat.ALL;
                break;
            default:
                this.repeat = Repeat.NONE;
        }
        return this.repeat;
    }

    /**
     * Reorders the queue permanently rather than toggling back: the current song moves to index 0
     * and the rest are shuffled. With [A,B,C,D] at C, the result is C followed by A, B and D in
     * random order, at index 0. The player is untouched, so playback continues.
     */
    public void toggleShuffle() {
        if (songQueue != null && !songQueue.isEmpty()) {
            PlayerSong current = songQueue.get(currentTrackIndex);
            songQueue.remove(currentTrackIndex);
            Collections.shuffle(songQueue);
            songQueue.add(0, current);
            currentTrackIndex = 0;
        }
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return this.extra;
    }

}
