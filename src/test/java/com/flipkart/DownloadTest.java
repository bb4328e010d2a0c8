/*
 * Tests downloading bought tracks. Each test opens a logged-in album page, buys its free second
 * track, and then drives the download through the row button or the shared DownloadQueue.instance.
 * Results are checked in the default download folder, in the server's per-account download count,
 * in the file's ID3 encoder tag, in the progress notification, and in the PlayerService state.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.activities.FlyteMainPage;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.flyte.R;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.LibraryStorageManager;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** D1 to D7 and PL3: downloading bought tracks and playing them. */
public class DownloadTest extends AppTest {

    /**
     * Resolves a file name in the app's default download folder; the tests pass names such as
     * "Pehli-Baarish.mp3" for the title "Pehli Baarish".
     */
    private File downloaded(String name) {
        return new File(FlytePreferenceManager.getDefaultDownloadPath(), name);
    }

    /** Opens the album page with its free track bought, and returns the track list. */
    private ListView albumWithBoughtTrack() {
        AlbumPageActivity album = openAlbumLoggedIn("Hindi", "Dil Ki Baat");
        ListView list = trackList(album);
        // Row index 1 is the list's second row, whose price reads "Free". The positive button then
        // confirms the purchase dialog.
        click(row(list, 1), "Free");
        press(AlertDialog.BUTTON_POSITIVE);
        // The download button of a freshly built row 1 becoming visible is taken as the sign that
        // the purchase went through.
        assertTrue(device.waitFor(() -> row(list, 1).findViewById(R.id.button_download).getVisibility() == View.VISIBLE, 5000));
        return list;
    }

    @Test
    public void boughtTrackDownloadsWithItsTagAndThenPlays() throws Exception {
        ListView list = albumWithBoughtTrack();
        row(list, 1).findViewById(R.id.button_download).performClick();
        assertEquals("Download(s) are initiated.", ShadowToast.getTextOfLatestToast());
        File mp3 = downloaded("Pehli-Baarish.mp3");
        assertTrue(device.waitFor(() -> device.server.downloads("asha@example.com", "TRK2") == 1, 15000));
        // The downloaded file carries "Flyte:" plus its track id as its ID3v2 encoder.
        assertEquals("Flyte:TRK2", new Mp3File(mp3.getPath()).getId3v2Tag().getEncoder());
        assertTrue(device.waitFor(() -> text(row(list, 1)).contains("Play"), 5000));

        // Registered only after the download, because the file path must exist for the shadow
        // player to accept this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        click(row(list, 1), "Play");
        PlayerService player = device.service(PlayerService.class);
        assertTrue(device.waitFor(() -> player.getState() == PlayerService.TPlayerState.EStatePlaying, 5000));
        assertEquals("Pehli Baarish", player.getCurrentSongTitle());
    }

    @Test
    public void downloadPausesAndResumesFromItsRowWithItsNotification() throws Exception {
        ListView list = albumWithBoughtTrack();
        row(list, 1).findViewById(R.id.button_download).performClick();
        // get() is null until the track is queued, so the null check must come before reading the
        // status.
        assertTrue(device.waitFor(() -> DownloadQueue.instance.get("TRK2") != null
                && DownloadQueue.instance.get("TRK2").getStatus() == PendingDownloadSong.Status.DOWNLOADING, 5000));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(device.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 3000));
        // The first notification posted after the download started is taken as its progress
        // notification.
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        DownloadQueue.instance.togglePause(DownloadQueue.instance.get("TRK2"), page);
        assertTrue(device.waitFor(() -> DownloadQueue.instance.get("TRK2").getStatus() == PendingDownloadSong.Status.PAUSED, 5000));

        // The notification's content intent targets a service, so its saved intent is started
        // directly. runStartedServices then lets that service open the main page.
        RuntimeEnvironment.getApplication().startService(shadowOf(progress.contentIntent).getSavedIntent());
        device.runStartedServices();
        Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlyteMainPage.ACTION_SHOW_DOWNLOADING_SONG, show.getAction());
        // newIntent hands the intent to the already running page instead of building a second
        // activity.
        controller.newIntent(show);
        waitText(page, "SONGS");

        File mp3 = downloaded("Pehli-Baarish.mp3");
        // The settle gives a paused download time to write anything, so the file must still be
        // absent afterwards.
        device.settle(500);
        assertFalse(mp3.exists());
        // Each of the five rounds captures the /mapi/2/dl count before resuming, and requires both
        // a new request and DOWNLOADING before pausing again.
        for (int i = 0; i < 5; i++) {
            long asked = urlRequests();
            DownloadQueue.instance.togglePause(DownloadQueue.instance.get("TRK2"), page);
            assertTrue(device.waitFor(() -> urlRequests() > asked
                    && DownloadQueue.instance.get("TRK2").getStatus() == PendingDownloadSong.Status.DOWNLOADING, 5000));
            DownloadQueue.instance.togglePause(DownloadQueue.instance.get("TRK2"), page);
            assertTrue(device.waitFor(() -> DownloadQueue.instance.get("TRK2").getStatus() == PendingDownloadSong.Status.PAUSED, 5000));
        }
        assertFalse(mp3.exists());
        // Only this sixth resume is left to finish. The server must then count exactly one
        // download, and the check is repeated after a settle so that a late extra count also
        // fails.
        DownloadQueue.instance.togglePause(DownloadQueue.instance.get("TRK2"), page);
        assertTrue(device.waitFor(() -> mp3.exists(), 15000));
        assertTrue(device.waitFor(() -> device.server.downloads("asha@example.com", "TRK2") == 1, 5000));
        device.settle(500);
        assertEquals(1, device.server.downloads("asha@example.com", "TRK2"));
    }

    private long urlRequests() {
        // The request list is copied before streaming, so requests the server adds meanwhile
        // cannot disturb the iteration. Only exact /mapi/2/dl paths are counted.
        return new java.util.ArrayList<>(device.server.requests()).stream().filter("/mapi/2/dl"::equals).count();
    }

    @Test
    public void interruptedDownloadResumesAtTheNextStart() throws Exception {
        login("asha@example.com");
        // TRK14 is bought through the API before the app starts, so it belongs to the library that
        // launch fetches.
        com.flipkart.api.jackson.FkApiClient.instance.processRequest(new com.flipkart.api.jackson.request.FkApiRequestPurchaseNew(
                "TRK14", com.flipkart.api.jackson.request.FkApiRequest.PaymentMode.WALLET, null));
        launchWithLanguage("Tamil");
        // The settle after the library request lets the fetched library be stored before its
        // status is overwritten.
        assertTrue(device.waitFor(() -> device.server.requests().contains("/mapi/2/account/getDigitalLibrary"), 5000));
        device.settle(500);
        // Marks TRK14 as mid-download at bitrate "128", as an interrupted download would leave it.
        LibraryStorageManager.updateDownloadStatus(page, "TRK14", "downloading", "128");
        // A second main page is built without the controller, so page still refers to the first
        // one.
        Robolectric.buildActivity(FlyteMainPage.class).setup();
        assertTrue(device.waitFor(() -> downloaded("Kaatru.mp3").exists(), 15000));
    }

    @Test
    public void quotaRefusalEndsInTheDownloadError() throws Exception {
        ListView list = albumWithBoughtTrack();
        // Five callback requests for TRK2 precede the download. The download must then end with
        // ERROR_DOWNLOAD_QUOTA_EXCEEDED and no file.
        for (int i = 0; i < 5; i++)
            com.flipkart.api.jackson.FkApiClient.instance.processRequest(
                    new com.flipkart.api.jackson.request.FkApiRequestUrl("http://" + device.server.host() + "/mapi/2/dlcallback?id=TRK2", com.flipkart.api.jackson.request.FkApiRequest.RequestType.TRACK));
        row(list, 1).findViewById(R.id.button_download).performClick();
        assertTrue(device.waitFor(() -> DownloadQueue.instance.getError("TRK2") != null, 8000));
        assertEquals(PendingDownloadSong.ERROR_DOWNLOAD_QUOTA_EXCEEDED, DownloadQueue.instance.getError("TRK2").errcode);
        assertFalse(downloaded("Pehli-Baarish.mp3").exists());
    }
}
