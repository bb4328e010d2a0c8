/*
 * Base class for the Robolectric tests that run the app against the device's server and drive its
 * screens. Before each test it starts a Device and resets the login and network flags of the
 * shared appSettings instance. After each test it stops that device's server. launch() fills the
 * controller and page fields, and launchWithLanguage, openAlbum and the page-based waits depend on
 * them, so launch must come first. Views are found by exact trimmed text in a depth-first walk.
 * Waits poll device.waitFor with a timeout and fail with the current screen text.
 */
package com.flipkart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.host.Device;
import com.flipkart.managers.FlytePreferenceManager;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Starts the app as a phone would, against the replacement server, and drives its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced by a fresh Device before every test; its server, media store and waitFor back most
     * helpers below.
     */
    protected Device device;
    /**
     * Set only by launch(); it stays null or holds the previous launch until launch() runs.
     */
    protected ActivityController<FlyteMainPage> controller;
    protected FlyteMainPage page;

    @Before
    public void startServer() {
        device = Device.start();
        // appSettings.instance is a static singleton that outlives a single test, so login and
        // network state are reset here so earlier tests cannot leak them.
        com.flipkart.miscellaneous.appSettings.instance.logout();
        com.flipkart.miscellaneous.appSettings.instance.setNetworkAvailable(true);
    }

    @After
    public void stopServer() {
        // Stops the server that this test's Device.start() brought up.
        device.server.stop();
    }

    protected FlyteMainPage launch() {
        // setup() carries the activity through create, start and resume to a visible window, as a
        // real launch would.
        controller = Robolectric.buildActivity(FlyteMainPage.class).setup();
        page = controller.get();
        return page;
    }

    /** Launches the app and picks a language on the first-run list. */
    protected FlyteMainPage launchWithLanguage(String language) {
        launch();
        // Waiting for the language first ensures the first-run list has loaded before the click
        // searches for it.
        waitText(page, language);
        click(page, language);
        // "Top Songs" appearing marks that the chosen language's home has loaded.
        waitText(page, "Top Songs");
        return page;
    }

    /** Logs the account in through the app's own login request, as the login screen sends it. */
    protected void login(String email) {
        // The same fixed password "secret" is sent in the login request below, so the account and
        // the request must agree.
        device.server.addAccount(email, "secret", "Asha", "Rao");
        String reply = com.flipkart.api.jackson.FkApiClient.instance.processRequest(
                new com.flipkart.api.jackson.request.FkApiRequestLogin(email, "secret"));
        // The assertion fails the test unless parsing this reply left appSettings logged in.
        new com.flipkart.api.jackson.response.FkApiResponseLogin(reply).populateResponseObject();
        assertTrue(com.flipkart.miscellaneous.appSettings.instance.isLoggedIn());
    }

    protected com.flipkart.activities.AlbumPageActivity openAlbum(String language, String album) {
        launchWithLanguage(language);
        // The search is limited to the album grid, so a song or header with the same text
        // elsewhere on the screen is not clicked.
        click(page.findViewById(com.flipkart.flyte.R.id.gridview), album);
        // The album page only exists once next() builds it from the intent the main page started.
        com.flipkart.activities.AlbumPageActivity albumPage = next(page, com.flipkart.activities.AlbumPageActivity.class);
        waitText(albumPage, "Songs:");
        return albumPage;
    }

    /** Opens an album page logged in, with auto-download off. */
    protected com.flipkart.activities.AlbumPageActivity openAlbumLoggedIn(String language, String album) {
        login("asha@example.com");
        // The preference is set before the album page opens, so the page starts with auto-download
        // already off.
        com.flipkart.managers.FlytePreferenceManager.instance.setAutoDownloadPreference("never");
        return openAlbum(language, album);
    }

    protected static android.widget.ListView trackList(com.flipkart.activities.AlbumPageActivity album) {
        // Reads the list from the fragment's own view, so the fragment must already have created
        // it.
        return (android.widget.ListView) album.getTrackListFragment().getView().findViewById(com.flipkart.flyte.R.id.list);
    }

    /** Waits for a shown alert whose message holds the text, and returns it. */
    protected android.app.AlertDialog alertShowing(String text) {
        // A one-element array lets the polling lambda store the match, since a captured local must
        // be effectively final.
        android.app.AlertDialog[] found = new android.app.AlertDialog[1];
        assertTrue("an alert shows " + text, device.waitFor(() -> {
            // Every poll rescans all shown dialogs, and the last one that matches wins.
            // String.valueOf turns a null message into "null", so contains() never throws.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (d instanceof android.app.AlertDialog && d.isShowing()
                        && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).contains(text))
                    found[0] = (android.app.AlertDialog) d;
            return found[0] != null;
        }, 15000));
        return found[0];
    }

    /** Presses the button of the dialog on top. */
    protected void press(int button) {
        // Takes the most recently created alert dialog, which is the one the last action showed.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        // button is one of the AlertDialog.BUTTON_* constants. getButton returns null for a button
        // the dialog lacks.
        dialog.getButton(button).performClick();
        device.settle(100);
    }

    /** Puts an MP3 of the catalogue on the device, as a person's own copy, and has it scanned. */
    protected File deviceSong(String trackId, String name, String encoder) throws Exception {
        // The song goes under Music beside the download folder, in the parent of the default
        // download path, not inside it.
        File dir = new File(FlytePreferenceManager.getDefaultDownloadPath()).getParentFile();
        File file = new File(dir, "Music/" + name + ".mp3");
        file.getParentFile().mkdirs();
        // Fetches the real catalogue audio for the track id from the server's /media/track path,
        // so the file holds valid MP3 data.
        try (InputStream in = new URL("http://" + device.server.host() + "/media/track/" + trackId + ".mp3").openStream();
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        // With a non-null encoder, the ID3v2 encoder field is rewritten, e.g. "Flyte:TRK6". With
        // null, the file keeps the server's tags.
        if (encoder != null) {
            Mp3File mp3 = new Mp3File(file.getPath());
            mp3.getId3v2Tag().setEncoder(encoder);
            File tagged = new File(file.getPath() + ".tagged");
            // Saving to a separate .tagged file and renaming it over the original avoids writing
            // to the file Mp3File was read from.
            mp3.save(tagged.getPath());
            tagged.renameTo(file);
        }
        device.media.scan(file);
        // ShadowMediaPlayer only plays data sources that have registered media info. This gives
        // the file a 200000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        return file;
    }

    protected String screen(Activity activity) {
        return Device.screenText(activity);
    }

    protected void waitText(final Activity activity, final String text) {
        // The failure message includes the screen text as it stands when the assertion runs.
        assertTrue("screen shows " + text + ":\n" + screen(activity),
                device.waitFor(() -> screen(activity).contains(text), 8000));
    }

    protected void waitGone(final Activity activity, final String text) {
        assertTrue("screen no longer shows " + text + ":\n" + screen(activity),
                device.waitFor(() -> !screen(activity).contains(text), 8000));
    }

    /** Clicks the visible view showing the text, as a tap would: a list row or the view itself. */
    protected void click(Activity activity, String text) {
        // Starting from the decor view searches the whole window, not just the content layout.
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the view showing the text within the given view. */
    protected void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        // Walks up from the matched view, with child holding the previous step. For a TextView in
        // a row in a ListView, the TextView has no listener, then the row, then the list with
        // child = row, which gets an item click at the row's position. If nothing clickable is
        // found, the walk ends at the root and nothing is clicked.
        for (View target = view, child = null; target != null; child = target, target = parentOf(target)) {
            // The child check keeps a matched view that is itself an AdapterView from being
            // treated as its own row.
            if (target instanceof AdapterView && child != null) {
                AdapterView<?> list = (AdapterView<?>) target;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            }
            if (target.hasOnClickListeners()) {
                target.performClick();
                break;
            }
        }
        device.settle(50);
    }

    private static View parentOf(View v) {
        // The root view's parent is not a View, so null here ends the walk in click().
        return v.getParent() instanceof View ? (View) v.getParent() : null;
    }

    /** The row a list shows at the position, as its adapter builds it. */
    protected static View row(AdapterView<?> list, int position) {
        // The row comes from a fresh adapter call with no convertView and is not attached to the
        // list. click() on it therefore never reaches the AdapterView and fires only the row's own
        // listeners.
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    protected static String text(View view) {
        return Device.text(view);
    }

    protected static View find(View view, String text) {
        // A hidden or gone view prunes its whole subtree, so children of an invisible parent are
        // never matched.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // This is an exact match after trimming, unlike waitText, which looks for a substring of
        // the screen text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        // Depth-first in child order, so the first match in layout order is returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Creates the next activity of the given class that the screen started, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        android.content.Intent intent;
        // Each call consumes started intents in order and discards ones for other classes. The
        // assertion fails once the queue runs out without a match.
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertTrue("started " + cls.getSimpleName(), intent != null);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        // Building with the started intent lets the new activity read that intent's action and
        // extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
