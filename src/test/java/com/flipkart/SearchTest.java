/*
 * Tests searching the store from the header search box. openSearch launches with Hindi and reveals
 * the autocomplete box; search types a query, taps the magnifier and waits for the "Total Results"
 * label. Results sit in a pager holding one ListView per tab (songs, albums, artists), and
 * resultLists gathers these by walking the view tree. Server traffic is checked by counting the
 * request paths recorded by device.server.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.activities.search.SearchArtistTabPageActivity;
import com.flipkart.flyte.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Q1 to Q6: searching the store. */
public class SearchTest extends AppTest {

    private AutoCompleteTextView openSearch() {
        launchWithLanguage("Hindi");
        page.findViewById(R.id.img_header_search).performClick();
        device.settle(200);
        // The 200 ms settle lets the search header appear before the box is looked up.
        return (AutoCompleteTextView) page.findViewById(R.id.search_inputbox);
    }

    private void search(String query) {
        AutoCompleteTextView box = openSearch();
        box.setText(query);
        page.findViewById(R.id.imageButton_search_magnify).performClick();
        waitText(page, "Total Results");
    }

    /** The result lists of the three tabs, in tab order. */
    private List<ListView> resultLists() {
        List<ListView> lists = new ArrayList<ListView>();
        collectLists(page.findViewById(R.id.pager), lists);
        return lists;
    }

    private static void collectLists(View view, List<ListView> lists) {
        // A ListView is collected without looking inside it; any other ViewGroup is walked child
        // by child in index order.
        if (view instanceof ListView)
            lists.add((ListView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectLists(((ViewGroup) view).getChildAt(i), lists);
    }

    private int count(String path) {
        // Counts how many times a path appears in the server's request log; for example, two
        // autosuggest calls give 2.
        return Collections.frequency(new ArrayList<String>(device.server.requests()), path);
    }

    @Test
    public void suggestionsComeFromTheServerAndAreCached() {
        AutoCompleteTextView box = openSearch();
        box.setText("Dil");
        // Typing "Dil" must bring two server suggestions, with "Dil Se Dil" first.
        assertTrue(device.waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() == 2, 5000));
        assertEquals("Dil Se Dil", box.getAdapter().getItem(0));
        box.setText("Dile");
        // "Dile" makes the second autosuggest request; the 800 ms settles let any request reach
        // the server before counting.
        device.settle(800);
        assertEquals(2, count("/mapi/2/autosuggest/digitalmusic"));
        box.setText("Dil");
        device.settle(800);
        // Going back to "Dil" must add no request and still show two suggestions, so the earlier
        // answer is reused.
        assertEquals(2, count("/mapi/2/autosuggest/digitalmusic"));
        assertEquals(2, box.getAdapter().getCount());
    }

    @Test
    public void searchShowsSongsAlbumsAndArtistsTabs() {
        search("ra");
        String shown = screen(page);
        for (String part : new String[] { "SONGS", "ALBUMS", "ARTISTS", "Total Results: 13", "Dil Se Dil", "Barsaat Nights", "Rohan Mehra" })
            assertTrue(part + " in\n" + shown, shown.contains(part));
        ViewGroup tabs = (ViewGroup) page.findViewById(R.id.fixed_tabs);
        // The first tab, SONGS, must be selected for "ra".
        assertTrue(tabs.getChildAt(0).isSelected());
    }

    @Test
    public void searchOpensOnTheVerticalWithMostResults() {
        search("Arun");
        ViewGroup tabs = (ViewGroup) page.findViewById(R.id.fixed_tabs);
        // For "Arun", the first tab must end up selected within 3 seconds.
        assertTrue(device.waitFor(() -> tabs.getChildAt(0).isSelected(), 3000));
    }

    @Test
    public void searchWithoutResultsSaysSo() {
        AutoCompleteTextView box = openSearch();
        box.setText("zzzz");
        page.findViewById(R.id.imageButton_search_magnify).performClick();
        // One "Total Results: 0" label per tab, three in all, appearing consecutively in the
        // screen text.
        waitText(page, "Total Results: 0\nTotal Results: 0\nTotal Results: 0");
    }

    @Test
    public void songResultsPageAndFilterByLanguage() {
        search("ra");
        ListView songs = resultLists().get(0);
        // Reaching the list's last row must make it ask the server for another page of songs, seen
        // as at least two song-search requests.
        row(songs, songs.getAdapter().getCount() - 1);
        assertTrue(device.waitFor(() -> count("/mapi/2/search/digitalsongs") >= 2, 5000));
        click(page, "Refine Search");
        device.settle(200);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the third entry of the refine dialog; the filtered results must no longer show the
        // total of 13.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitGone(page, "Total Results: 13");
    }

    @Test
    public void albumResultOpensTheAlbumPage() {
        search("ra");
        // List 1 holds the album results; the album page must show its Rs. 149 price.
        click(resultLists().get(1), "Barsaat Nights");
        AlbumPageActivity album = next(page, AlbumPageActivity.class);
        waitText(album, "Rs. 149");
    }

    @Test
    public void artistResultOpensTheArtistsSongsAndAlbums() {
        search("ra");
        // List 2 holds the artist results; the artist page must show the album title and an album
        // count of 1.
        click(resultLists().get(2), "Rohan Mehra");
        SearchArtistTabPageActivity artist = next(page, SearchArtistTabPageActivity.class);
        waitText(artist, "Barsaat");
        waitText(artist, "Album: 1");
    }
}
