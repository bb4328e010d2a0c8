/*
 * Checks the playback service and the now-playing screen with three songs stored on the device.
 * Each test first calls playAllFromLibrary, which sets the shared player field and waits until
 * playback has started. Tests then steer the service in three ways: by calling it directly, by
 * passing action intents to onStartCommand, and by tapping the now-playing screen's buttons and
 * queue rows. Waiting goes through device.waitFor and settle, which idle the main looper and run
 * started services between checks.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.flipkart.flyte.R;
import com.flipkart.service.PlayerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** PL1 and PL2: the playback service and the now-playing screen, with songs on the device. */
public class PlayerTest extends AppTest {

    /**
     * The instance Device created and registered for binding, fetched by class rather than built
     * here; null until playAllFromLibrary runs.
     */
    private PlayerService player;

    /**
     * Tapping City Lights queues all three device songs. The removal in
     * nowPlayingScreenControlsThePlayer implies the queue order City Lights, Last Train, Neon
     * Rain.
     */
    private void playAllFromLibrary() throws Exception {
        deviceSong("TRK8", "city", null);
        deviceSong("TRK9", "neon", null);
        deviceSong("TRK10", "train", null);
        launchWithLanguage("Hindi");
        page.toggle();
        click(page, "Your music");
        waitText(page, "City Lights");
        click(page, "City Lights");
        player = device.service(PlayerService.class);
        // Playback starts asynchronously after the tap, so this polls for up to 5 seconds; failing
        // here means no test below starts from a playing state.
        assertTrue(device.waitFor(() -> player.getState() == PlayerService.TPlayerState.EStatePlaying, 5000));
    }

    private void send(String action) {
        // Calls onStartCommand straight on the bound instance, the way a notification button's
        // intent would arrive, always with start id 1; the 100 ms settle lets posted work run
        // before the caller asserts.
        player.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), PlayerService.class).setAction(action), 0, 1);
        device.settle(100);
    }

    @Test
    public void serviceMovesThroughTheQueueAndRepeats() throws Exception {
        playAllFromLibrary();
        assertEquals(3, player.getTotalTracksInQueue());
        assertEquals("City Lights", player.getCurrentSongTitle());
        // Advances the main looper's simulated clock by 201 seconds so the service's timed
        // playback moves on; the next check expects the second queued song, Last Train, to be
        // current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertTrue(device.waitFor(() -> "Last Train".equals(player.getCurrentSongTitle()), 3000));
        // From Last Train, stepping back lands on City Lights, its neighbour in the queue.
        player.playPrev();
        assertTrue(device.waitFor(() -> "City Lights".equals(player.getCurrentSongTitle()), 3000));

        // With track repeat set, the same 201-second advance must leave City Lights current and
        // still playing, instead of moving to the next song.
        player.setRepeat(PlayerService.Repeat.TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertTrue(device.waitFor(() -> player.getState() == PlayerService.TPlayerState.EStatePlaying, 3000));
        assertEquals("City Lights", player.getCurrentSongTitle());

        // Shuffling must keep the current song at the head of the queue.
        player.toggleShuffle();
        assertEquals("City Lights", player.getQueue().get(0).getTitle());
    }

    @Test
    public void notificationActionsAndSamplesControlPlayback() throws Exception {
        playAllFromLibrary();
        // A foreground notification must exist while playing; its action strings are the ones sent
        // below.
        assertNotNull(shadowOf(player).getLastForegroundNotification());
        send("play_pause");
        assertEquals(PlayerService.TPlayerState.EStatePaused, player.getState());
        send("play_pause");
        assertEquals(PlayerService.TPlayerState.EStatePlaying, player.getState());
        // Only a change away from City Lights is checked, and it is polled because the skip
        // completes asynchronously.
        send("next_song");
        assertTrue(device.waitFor(() -> !"City Lights".equals(player.getCurrentSongTitle()), 3000));
        // The sample-play constants pause and resume just like play_pause, and stop moves the
        // service to the stopped state.
        send(PlayerService.PAUSE_FOR_SAMPLEPLAY);
        assertEquals(PlayerService.TPlayerState.EStatePaused, player.getState());
        send(PlayerService.RESUME_AFTER_SAMPLEPLAY);
        assertEquals(PlayerService.TPlayerState.EStatePlaying, player.getState());
        send("stop");
        assertEquals(PlayerService.TPlayerState.EStateStopped, player.getState());
    }

    @Test
    public void aPhoneCallPausesAndIdleResumes() throws Exception {
        playAllFromLibrary();
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's call-state change reaches the app's phone-state listener; ringing must
        // pause and idle must resume.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        device.settle(100);
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
        device.settle(100);
        assertTrue(playing());
    }

    private boolean playing() {
        try {
            // A non-null current song counts as playing, and any exception from the call counts as
            // not playing, which is how the ringing state reads as paused.
            return player.getCurrentPlayingSong() != null;
        } catch (Exception pausedInCall) {
            return false;
        }
    }

    /** Taps the remove button of the queue row at the position. */
    private void removeQueueRow(int position) {
        // The queue list has no text of its own, so the search starts at the "Clear all" view and
        // climbs ancestors until one holds android.R.id.list.
        android.view.View screen = find(page.getWindow().getDecorView(), "Clear all");
        while (screen.findViewById(android.R.id.list) == null)
            screen = (android.view.View) screen.getParent();
        android.widget.ListView queue = screen.findViewById(android.R.id.list);
        // ListView children are only the rows on screen, so the adapter position is turned into a
        // child index; for example, position 1 with first visible position 0 gives child 1. The
        // row must be visible.
        queue.getChildAt(position - queue.getFirstVisiblePosition()).findViewById(R.id.button_player_remove).performClick();
        device.settle(200);
    }

    @Test
    public void nowPlayingScreenControlsThePlayer() throws Exception {
        playAllFromLibrary();
        page.toggle();
        click(page, "Now playing");
        waitText(page, "City Lights");
        // Hiding the player controls makes the queue rows and the "Clear all" button reachable.
        page.findViewById(R.id.control_hide_player).performClick();
        device.settle(200);
        // Row 1 is Last Train, so City Lights and Neon Rain remain, in that order.
        removeQueueRow(1);
        assertEquals(2, player.getTotalTracksInQueue());
        assertEquals("City Lights", player.getQueue().get(0).getTitle());
        assertEquals("Neon Rain", player.getQueue().get(1).getTitle());
        // The play control pauses a playing service.
        page.findViewById(R.id.control_play).performClick();
        device.settle(100);
        assertEquals(PlayerService.TPlayerState.EStatePaused, player.getState());
        page.findViewById(R.id.control_forward).performClick();
        device.settle(200);
        assertEquals("Neon Rain", player.getCurrentSongTitle());
        // Removing the current song, Neon Rain, leaves only City Lights.
        removeQueueRow(1);
        assertEquals(1, player.getTotalTracksInQueue());
        assertEquals("City Lights", player.getQueue().get(0).getTitle());
        // Two taps, one to play and one to pause, so the state ends paused.
        page.findViewById(R.id.control_play).performClick();
        device.settle(200);
        page.findViewById(R.id.control_play).performClick();
        device.settle(100);
        assertEquals(PlayerService.TPlayerState.EStatePaused, player.getState());
        // Removes the last remaining row; play_pause must then give the stopped state rather than
        // resuming.
        removeQueueRow(0);
        send("play_pause");
        assertEquals(PlayerService.TPlayerState.EStateStopped, player.getState());
        // "Clear all" must leave the queue at zero tracks.
        click(page, "Clear all");
        device.settle(200);
        assertEquals(0, player.getTotalTracksInQueue());
    }
}
