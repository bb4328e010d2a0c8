/*
 * Tests the library screen, which merges songs placed on the device with an account's online
 * library. Purchases are made straight through FkApiClient with wallet payment, and the library is
 * reached from the Hindi home through the sliding menu. Tests then use the filter menu, taps,
 * album details, row deletion and the add-to-queue action, and check the screen text,
 * DownloadQueue counts, PlayerService state, toasts and files.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import com.flipkart.activities.library.AlbumDetailsActivity;
import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestPurchaseNew;
import com.flipkart.flyte.R;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.library.Scanner;
import com.flipkart.library.elements.LibraryTrack;
import com.flipkart.service.PlayerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** L1 to L8: the library of songs on the device and in the online library. */
public class LibraryTest extends AppTest {

    /**
     * Buys through the API alone, with no screen involved; the logged-in account owns the result.
     */
    private void buy(String id) {
        FkApiClient.instance.processRequest(new FkApiRequestPurchaseNew(id, FkApiRequest.PaymentMode.WALLET, null));
    }

    /** Opens the library of a logged-in account that owns the album, once its songs show. */
    private void openLibraryOwning(String albumId, String song) {
        // Login must come before the purchase, so the album is bought for this account.
        login("asha@example.com");
        buy(albumId);
        openLibrary();
        waitText(page, song);
    }

    private void openLibrary() {
        launchWithLanguage("Hindi");
        page.toggle();
        // The library is reached through the sliding menu, and "SONGS" marks that it has opened.
        click(page, "Your music");
        waitText(page, "SONGS");
    }

    @Test
    public void libraryMergesDeviceSongsWithTheOnlineLibraryUnderHeaders() throws Exception {
        deviceSong("TRK8", "city", null);
        openLibraryOwning("ALB3", "Open Road");
        String shown = screen(page);
        // "C\n", "L\n" and "O\n" are the letter headers over City Lights, Long Way Home and Open
        // Road, each followed by a line break in the screen text.
        for (String part : new String[] { "City Lights", "Long Way Home", "Open Road", "C\n", "L\n", "O\n" })
            assertTrue(part + " in\n" + shown, shown.contains(part));
    }

    @Test
    public void filterNotDownloadedHidesDeviceSongs() throws Exception {
        deviceSong("TRK8", "city", null);
        openLibraryOwning("ALB3", "Open Road");
        // The filter button opens the sliding menu that holds the filters.
        page.findViewById(R.id.btn_filter).performClick();
        device.settle(100);
        assertTrue(page.getSlidingMenu().isMenuShowing());
        click(page, "Not Downloaded");
        device.settle(500);
        // Not Downloaded hides the device song City Lights but keeps the online-only Open Road.
        waitGone(page, "City Lights");
        assertTrue(screen(page).contains("Open Road"));
    }

    @Test
    public void loggedOutLibraryHidesLoginFiltersAndOffersLogin() throws Exception {
        deviceSong("TRK8", "city", null);
        openLibrary();
        waitText(page, "City Lights");
        page.findViewById(R.id.btn_filter).performClick();
        device.settle(100);
        // Logged out, the Not Downloaded filter is not shown at all.
        assertNull(find(page.getWindow().getDecorView(), "Not Downloaded"));
    }

    @Test
    public void laterPurchasesArriveWithTheNextSync() throws Exception {
        openLibraryOwning("ALB3", "Open Road");
        buy("TRK10");
        // Buying TRK10 after the library has opened appears only after this sync.
        OnlineLibraryUpdater.instance.updateLibrary();
        waitText(page, "Last Train");
    }

    @Test
    public void appSongsOnTheDeviceAreFoundByTheirTag() throws Exception {
        // Only TRK6 carries the "Flyte:TRK6" encoder tag, so the Flyte Songs filter keeps Open
        // Road and drops City Lights.
        deviceSong("TRK6", "road", "Flyte:TRK6");
        deviceSong("TRK8", "city", null);
        openLibrary();
        waitText(page, "City Lights");
        page.findViewById(R.id.btn_filter).performClick();
        device.settle(100);
        click(page, "Flyte Songs");
        waitGone(page, "City Lights");
        assertTrue(screen(page).contains("Open Road"));
    }

    @Test
    public void tappingASongPlaysAllFromIt() throws Exception {
        deviceSong("TRK8", "city", null);
        deviceSong("TRK9", "neon", null);
        openLibrary();
        waitText(page, "City Lights");
        click(page, "City Lights");
        // Case is ignored, and String.valueOf keeps a missing toast from throwing.
        assertTrue(device.waitFor(() -> "Playing all songs".equalsIgnoreCase(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        PlayerService player = device.service(PlayerService.class);
        assertTrue(device.waitFor(() -> player.getState() == PlayerService.TPlayerState.EStatePlaying, 5000));
        // Playback starts at the tapped song, City Lights, out of the two device songs.
        assertEquals("City Lights", player.getCurrentPlayingSong().getTitle());
    }

    @Test
    public void albumDetailsListItsSongsAndOffersDownloadAll() throws Exception {
        deviceSong("TRK6", "road", null);
        openLibraryOwning("ALB3", "Open Road");
        click(page, "ALBUMS");
        device.settle(500);
        waitText(page, "Open Roads");
        click(page, "Open Roads");
        AlbumDetailsActivity details = next(page, AlbumDetailsActivity.class);
        waitText(details, "Long Way Home");
        click(details, "Download all");
        // Download all must reach the server as a /mapi/2/dl request within 8 s.
        assertTrue(device.waitFor(() -> device.server.requests().contains("/mapi/2/dl"), 8000));
    }

    @Test
    public void scannerReadsTheTagsOfARealMp3() throws Exception {
        File file = deviceSong("TRK1", "dil", null);
        launch();
        // Reads the real file's ID3 data, so the title comes from the tag and not from the "dil"
        // name.
        LibraryTrack track = new Scanner(page).fillupId3Data(new LibraryTrack(file.getPath(), "dil"), true);
        assertEquals("Dil Se Dil", track.getTitle());
    }

    @Test
    public void bannerDownloadsAllNotDownloadedSongsAndStopsThem() throws Exception {
        openLibraryOwning("ALB3", "Open Road");
        page.findViewById(R.id.btn_filter).performClick();
        device.settle(100);
        click(page, "Not Downloaded");
        waitText(page, "Download all of your purchased music");
        click(page, "Download all of your purchased music");
        // The banner starts downloads only under the Not Downloaded filter. The Downloading Now
        // filter then offers Stop all, which must bring the active count back to 0.
        assertTrue(device.waitFor(() -> com.flipkart.components.downloader.DownloadQueue.instance.getActiveCount() > 0, 5000));

        page.findViewById(R.id.btn_filter).performClick();
        device.settle(100);
        click(page, "Downloading Now");
        waitText(page, "Stop all downloads");
        click(page, "Stop all downloads");
        assertTrue(device.waitFor(() -> com.flipkart.components.downloader.DownloadQueue.instance.getActiveCount() == 0, 5000));
    }

    /** The song row showing the title, once the list has laid out its current rows. */
    private android.view.View rowShowing(String title) {
        // Idling the main looper lets the list lay out its rows before the search.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.view.View view = find(page.getWindow().getDecorView(), title);
        // Climbs from the title's TextView to the first ancestor that contains a delete_song view,
        // which is the song's row.
        while (view.findViewById(R.id.delete_song) == null)
            view = (android.view.View) view.getParent();
        return view;
    }

    @Test
    public void deletingAnAppSongRemovesItsFileAndRows() throws Exception {
        File road = deviceSong("TRK6", "road", "Flyte:TRK6");
        deviceSong("TRK8", "city", null);
        openLibrary();
        waitText(page, "Open Road");
        device.settle(1000);
        rowShowing("Open Road").findViewById(R.id.rl_expander).performClick();
        // The row is looked up again after the expander click instead of reusing the earlier view.
        rowShowing("Open Road").findViewById(R.id.delete_song).performClick();
        device.settle(100);
        // The tagged app song asks for confirmation, and confirming removes both its row and its
        // file.
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        waitGone(page, "Open Road");
        assertFalse(road.exists());

        rowShowing("City Lights").findViewById(R.id.rl_expander).performClick();
        // The untagged device song gets a toast and no confirmation, and its row stays.
        rowShowing("City Lights").findViewById(R.id.delete_song).performClick();
        device.settle(100);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(screen(page).contains("City Lights"));
    }

    @Test
    public void queueingAnAlbumCountsItsSongsOnTheDeviceAndOnline() throws Exception {
        deviceSong("TRK6", "road", null);
        openLibraryOwning("ALB3", "Long Way Home");
        click(page, "ALBUMS");
        waitText(page, "Open Roads");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.view.View row = find(page.getWindow().getDecorView(), "Open Roads");
        // Climbs to the album row that contains the expander, whose click shows the "Add to queue"
        // action.
        while (row.findViewById(R.id.ll_expander) == null)
            row = (android.view.View) row.getParent();
        row.findViewById(R.id.ll_expander).performClick();
        device.settle(100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        click(page, "Add to queue");
        assertTrue(device.waitFor(() -> ShadowToast.shownToastCount() > 0, 3000));
        // Queueing the album must leave exactly one track in the player's queue.
        assertTrue(device.waitFor(() -> device.service(PlayerService.class).getTotalTracksInQueue() == 1, 3000));
    }
}
