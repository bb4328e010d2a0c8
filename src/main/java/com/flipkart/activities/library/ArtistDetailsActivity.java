/*
 * Shows the songs of one library artist. onCreate wires the back button, reads the artist id and
 * filter from the intent extras, loads the artist from StorageManager and, on first creation only,
 * adds a SongListFragment for that artist. onResume sets the upper-cased title and sends a
 * page-view tracking request named after the artist, and getFilter gives the filter to
 * FilterObserver callers.
 */
package com.flipkart.activities.library;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.library.SongListFragment;
import com.flipkart.listeners.FilterObserver;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibraryArtist;
import com.omniture.AppMeasurement;

import java.util.Locale;

public class ArtistDetailsActivity extends FragmentActivity implements FilterObserver {

    public static final String ARTIST_KEY = "artist";
    public static final String FILTER = "filter";

    private SongListFragment songListFragment;
    private  StorageManager.Filter filter;
    private LibraryArtist artist;
    private TextView pageTitle;

    /**
     * The page name is the artists tab page name, a colon, then the artist name. Any exception is
     * swallowed, including the one thrown when artist is null because loading failed in onCreate.
     */
    private void sendAnalytics() {
        try {
            AnalyticsRequest request = new AnalyticsRequest();
            request.tracker = new AppMeasurement(getApplication());
            String pageName = String.format("%s:%s", LibraryMainFragment.iArtistsTabPageName, artist.getName());
            String pageType = LibraryMainFragment.iArtistsTabPageType;
            request.setPageParams(pageName, pageType);
            request.setTrackPageView();
            FlyteAnalytics.sendTrackingData(request);
            Logger.verbose("ArtistDetailsActivity", pageName + " " + (pageType));
        } catch(Exception e){}
    }

    /**
     * Upper-cases with Locale.US so the title does not vary with the device locale.
     */
    private void setTitle(String title) {
        pageTitle.setText(title.toUpperCase(Locale.US));
    }

    @Override
    public StorageManager.Filter getFilter() {
        return filter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requests portrait on every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artistdetails);

        pageTitle = (TextView) findViewById(R.id.txt_page_title);
        // for back button
        ImageView _backImageView = (ImageView) findViewById(R.id.img_logo_back);
        _backImageView.setVisibility(View.VISIBLE);
        _backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // These reads sit outside the try below, so an exception from a missing extras bundle is
        // not turned into the toast.
        Bundle bundle = getIntent().getExtras();
        filter = (StorageManager.Filter) bundle.getSerializable(FILTER);
        String artistId = bundle.getString(ARTIST_KEY);
        try {
            // If loading fails, artist stays null, no fragment is added and the error toast is
            // shown. onResume then skips the title.
            artist = StorageManager.getLibraryArtist(new StorageId(artistId), this);
            // 1 selects the songs of an artist
            songListFragment = SongListFragment.newInstance(1, artistId, artist.getName());

            // Only on first creation; after recreation, the fragment manager restores the fragment
            // already added, and adding it again would duplicate the list.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.artist_details, songListFragment);
                ft.commit();
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
            Toast.makeText(this, "Artist Page can't be opened", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        // artist is null when onCreate could not load it.
        if(artist != null) {
            setTitle(artist.getName());
        }
        sendAnalytics();
        super.onResume();
    };
}
