package com.flipkart;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.flyte.R;
import com.flipkart.managers.FlytePreferenceManager;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** D1 to D7: downloading bought tracks. */
public class DownloadTest extends AppTest {

    private File downloaded(String name) {
        return new File(FlytePreferenceManager.getDefaultDownloadPath(), name);
    }

    @Test
    public void boughtTrackDownloadsWithItsTag() throws Exception {
        login("asha@example.com");
        FlytePreferenceManager.instance.setAutoDownloadPreference("never");
        AlbumPageActivity album = openAlbum("Hindi", "Dil Ki Baat");
        ListView list = trackList(album);
        click(row(list, 1), "Free");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(device.waitFor(() -> row(list, 1).findViewById(R.id.button_download).getVisibility() == View.VISIBLE, 5000));
        row(list, 1).findViewById(R.id.button_download).performClick();
        device.settle(200);
        assertEquals("Download(s) are initiated.", ShadowToast.getTextOfLatestToast());
        File mp3 = downloaded("Pehli-Baarish.mp3");
        assertTrue(device.waitFor(() -> mp3.exists(), 15000));
        assertEquals("Flyte:TRK2", new Mp3File(mp3.getPath()).getId3v2Tag().getEncoder());
        assertTrue(device.waitFor(() -> device.server.callbacks("TRK2") == 1, 5000));
        assertTrue(device.waitFor(() -> text(row(list, 1)).contains("Play"), 5000));
    }
}
