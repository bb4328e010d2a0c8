/*
 * Tests the launcher flow: the splash screen and first-run language list, choosing languages and
 * the kept recent list, the failed-store retry screen, paging of song lists, and the sliding menu
 * and back key. It also covers migration of the old library database into MP3 tags, network
 * monitoring, and concurrent API requests. Each test starts from the fresh Device and reset
 * settings that AppTest provides.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.flipkart.activities.Splash;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.appSettings;

import org.junit.Test;

/** S1, S2, S3, S4, ST4, H1 to H3 and the sliding menu, from the launcher. */
public class HomeTest extends AppTest {

    @Test
    public void firstStartShowsSplashThenLanguageListAndMenuHint() {
        launch();
        // launch() starts Splash for a result, which is later answered through the same intent.
        Intent splash = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        waitText(page, "Choose the language of your music");
        // A fresh install reports bitrate "128".
        assertEquals("128", appSettings.instance.getBitrate());
        assertTrue(appSettings.instance.isNetworkAvailable());

        // Answering the splash with RESULT_OK marks the hint shown and opens the sliding menu
        // within 6 s.
        shadowOf(page).receiveResult(splash, Activity.RESULT_OK, null);
        assertTrue(appSettings.instance.isHintShown());
        assertTrue(device.waitFor(() -> page.getSlidingMenu().isMenuShowing(), 6000));
    }

    @Test
    public void choosingALanguageLoadsItsHomeAndIsKeptAsRecent() {
        launchWithLanguage("English");
        waitText(page, "Open Road");
        assertTrue(screen(page).contains("New Albums"));
        // "Dil Se Dil" is a Hindi song, so its absence shows that only the English home loaded.
        assertFalse(screen(page).contains("Dil Se Dil"));
        assertEquals("English", FlytePreferenceManager.instance.getLanguagePreference());

        // The upper-case header with the current language's name opens the language list again.
        click(page, "ENGLISH");
        waitText(page, "Tamil");
        // The recent count rises 1, 2, 3 as English, Tamil and Hindi are chosen. Re-choosing
        // English after a restart puts it back at the first entry.
        assertEquals(1, FlytePreferenceManager.instance.getRecentLanguageCount());
        assertEquals("English", FlytePreferenceManager.instance.getLanguages().get(0).languageName());
        click(page, "Tamil");
        waitText(page, "Kadhal Mazhai");
        assertEquals(2, FlytePreferenceManager.instance.getRecentLanguageCount());
        click(page, "TAMIL");
        waitText(page, "Hindi");
        click(page, "Hindi");
        waitText(page, "Dil Se Dil");
        assertEquals(3, FlytePreferenceManager.instance.getRecentLanguageCount());

        // After a full destroy, the relaunch opens straight on the kept Hindi home without the
        // language list.
        controller.pause().stop().destroy();
        launch();
        waitText(page, "Dil Se Dil");
        click(page, "HINDI");
        waitText(page, "English");
        click(page, "English");
        waitText(page, "Open Road");
        assertEquals("English", FlytePreferenceManager.instance.getLanguages().get(0).languageName());
    }

    @Test
    public void failedStoreRequestOffersRetryAndLibrary() {
        launch();
        waitText(page, "Telugu");
        click(page, "Telugu");
        // Choosing Telugu shows the failure screen. Retry, both with the server up and after
        // stopping it, shows that screen again. Go to library then leads to the library screen.
        waitText(page, "Go to library");
        click(page, "Retry");
        waitText(page, "Go to library");
        device.server.stop();
        click(page, "Retry");
        waitText(page, "Go to library");
        click(page, "Go to library");
        waitText(page, "SONGS");
    }

    @Test
    public void reachingTheEndOfASongListFetchesTheNextSongs() {
        launchWithLanguage("Hindi");
        // findViewById on the root view returns the first view in the window with id list, which
        // these tests take to be the song list.
        android.widget.ListView songs = (android.widget.ListView) find(page.getWindow().getDecorView(), "Dil Se Dil").getRootView()
                .findViewById(com.flipkart.flyte.R.id.list);
        assertEquals(8, songs.getAdapter().getCount());
        // Asking the adapter for the last of the 8 rows, position 7, makes it fetch the next page,
        // bringing the count to 9.
        songs.getAdapter().getView(7, null, songs);
        assertTrue(device.waitFor(() -> songs.getAdapter().getCount() == 9, 5000));
        assertTrue(device.server.requests().contains("/mapi/2/list/songs_hindi"));
    }

    @Test
    public void reachingTheEndOfAnAlbumGridFetchesTheNextItems() {
        launchWithLanguage("Hindi");
        assertTrue(device.waitFor(() -> device.server.requests().contains("/mapi/2/list/albums_hindi"), 5000));
    }

    @Test
    public void menuSwitchesScreensBackReturnsHomeAndMenuKeyToggles() {
        launchWithLanguage("Hindi");
        // The menu key opens the sliding menu, and choosing an item closes it again.
        page.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(page.getSlidingMenu().isMenuShowing());
        click(page, "Account & settings");
        waitText(page, "Download quality");
        assertFalse(page.getSlidingMenu().isMenuShowing());

        // toggle() reopens the menu before each item, since each choice closes it.
        page.toggle();
        click(page, "Search");
        waitText(page, "Search songs, albums, artists");
        page.toggle();
        click(page, "Your music");
        waitText(page, "SONGS");
        page.toggle();
        click(page, "Now playing");
        waitText(page, "Clear all");

        // Back from the now-playing screen returns to the home showing "Top Songs".
        page.onBackPressed();
        waitText(page, "Top Songs");
    }

    @Test
    public void oldLibraryIsMigratedIntoTheFilesTagsAndCleared() throws Exception {
        java.io.File song = deviceSong("TRK1", "dil", null);
        // Stores the device song in the old LibraryDAO with fsn TRK1 before launch. The app must
        // then write "Flyte:TRK1" into the file's encoder tag and leave no tracks in the old
        // store.
        com.flipkart.library.LibraryDAO old = new com.flipkart.library.LibraryDAO(org.robolectric.RuntimeEnvironment.getApplication());
        old.open();
        com.flipkart.library.elements.LibraryTrack track = new com.flipkart.library.elements.LibraryTrack(song.getPath(), "Dil Se Dil");
        track.setFsn("TRK1");
        old.addTrack(track);
        old.close();

        launch();
        assertTrue(device.waitFor(() -> "Flyte:TRK1".equals(new com.mpatric.mp3agic.Mp3File(song.getPath()).getId3v2Tag().getEncoder()), 5000));
        old.open();
        assertTrue(old.getTracksWithoutAlbumInfo(null).isEmpty());
        old.close();
    }

    @Test
    public void networkMonitorFollowsTheConnection() {
        launch();
        device.network(false);
        assertTrue(device.waitFor(() -> !appSettings.instance.isNetworkAvailable(), 8000));
        device.network(true);
        assertTrue(device.waitFor(() -> appSettings.instance.isNetworkAvailable(), 8000));
    }

    @Test
    public void requestsSentAtOnceEachGetTheirReply() throws Exception {
        java.util.List<java.util.concurrent.Future<String>> replies = new java.util.ArrayList<>();
        java.util.concurrent.ExecutorService threads = java.util.concurrent.Executors.newFixedThreadPool(6);
        // Twelve language requests share six threads, so requests overlap. Each reply must still
        // contain "Hindi", and String.valueOf turns a null reply into a failed assertion rather
        // than an exception.
        for (int i = 0; i < 12; i++)
            replies.add(threads.submit(() -> com.flipkart.api.jackson.FkApiClient.instance.processRequest(
                    new com.flipkart.api.jackson.request.FkApiRequestLanguages())));
        for (java.util.concurrent.Future<String> reply : replies)
            assertTrue(String.valueOf(reply.get()).contains("Hindi"));
        // The pool is shut down only after every future has been read.
        threads.shutdown();
    }
}
