/*
 * Robolectric tests of the album page opened from the home grid for a chosen language. They cover
 * details and prices, the track list with its recommendations, sample playback, offline behaviour
 * and unavailable tracks. Each test opens an album by title and checks the screen text, the sample
 * player's state or the requests the test server saw.
 */
package com.flipkart;

import static org.junit.Assert.*;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.utils.SamplePlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** H4 and P1 to P4: the album page from the home grid. */
public class AlbumTest extends AppTest {

    @Test
    public void albumFromTheHomeGridShowsDetailsTracksAndRecommendations() {
        AlbumPageActivity album = openAlbum("Hindi", "Dil Ki Baat");
        String shown = screen(album);
        for (String part : new String[] { "Dil Ki Baat", "Asha Rao, Vikram Sen", "2012", "Songs: 4", "Rs. 99", "Dil Se Dil" })
            assertTrue(part + " in\n" + shown, shown.contains(part));
        ListView list = trackList(album);
        // Recommendations show up in the list's last row, so the test waits up to 5 s for it
        // before clicking through to another album page.
        assertTrue(device.waitFor(() -> text(row(list, list.getCount() - 1)).contains("Barsaat Nights"), 5000));
        click(row(list, list.getCount() - 1), "Barsaat Nights");
        AlbumPageActivity recommended = next(album, AlbumPageActivity.class);
        waitText(recommended, "Rs. 149");
    }

    @Test
    public void freeAlbumShowsFree() {
        AlbumPageActivity album = openAlbum("English", "Open Roads");
        waitText(album, "Free");
    }

    @Test
    public void sampleIsFetchedAndPlayedWhileThePlayerPauses() {
        AlbumPageActivity album = openAlbum("Hindi", "Dil Ki Baat");
        String url = "http://" + device.server.host() + "/media/sample/TRK1.mp3";
        // The shadow media player only plays sources registered beforehand; this gives the sample
        // URL a 10000 ms duration and no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(album, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        click(trackList(album), "Dil Se Dil");
        assertTrue(device.waitFor(() -> SamplePlayer.isPlaying && "TRK1".equals(SamplePlayer.currentId), 5000));
        assertTrue(device.server.requests().contains("/mapi/2/sample"));
    }

    @Test
    public void offlineSampleShowsTheNoConnectionToast() {
        AlbumPageActivity album = openAlbum("Hindi", "Dil Ki Baat");
        // Waits until the app's own network flag turns false, so the click below takes the offline
        // path.
        device.network(false);
        assertTrue(device.waitFor(() -> !com.flipkart.miscellaneous.appSettings.instance.isNetworkAvailable(), 8000));
        click(trackList(album), "Dil Se Dil");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(device.server.requests().contains("/mapi/2/sample"));
    }

    @Test
    public void unavailableTrackShowsTheNoticeInsteadOfBuy() {
        AlbumPageActivity album = openAlbum("Hindi", "Barsaat Nights");
        ListView list = trackList(album);
        // At least two rows must load before row 1 is read.
        assertTrue(device.waitFor(() -> list.getCount() >= 2, 5000));
        View unavailable = row(list, 1);
        assertTrue(text(unavailable), text(unavailable).contains("Unavailable"));
        click(unavailable, "Unavailable");
        device.settle(200);
        // Clicking the notice must open a dialog.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
