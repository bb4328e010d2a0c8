/*
 * Shows one library album's detail screen. onCreate reads the album id and filter from the intent
 * extras, loads the album from StorageManager and fills in the artwork, name, first artist and
 * release year. On first creation only, it adds a SongListFragment for that album. The ids of
 * songs not yet downloaded are collected once in onCreate and captured by the download-all
 * button's listener, which passes them to downloadAllSongs; if there are none, the button is
 * hidden. onResume sets the upper-cased title and sends a page-view tracking request, and
 * getFilter gives the filter to FilterObserver callers.
 */
package com.flipkart.activities.library;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.library.RefreshDownloadStatusEvent;
import com.flipkart.flyte.R;
import com.flipkart.library.SongListFragment;
import com.flipkart.listeners.FilterObserver;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibraryAlbum;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.flipkart.utils.ImageUtils;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlbumDetailsActivity extends FragmentActivity implements FilterObserver {
    public static String ALBUM_STORAGE_ID = "albumStorageId";
    public static String FILTER = "filter";

    private SongListFragment songListFragment;
    private  StorageManager.Filter filter;
    private LibraryAlbum album;
    private TextView pageTitle;

    /**
     * Asks StorageManager for this album's songs under the not-downloaded filter and collects
     * their storage ids. The album field must already be loaded. On any failure it shows a toast
     * and returns an empty list, which makes onCreate hide the download-all button.
     */
    private List<StorageId> getNotDownloadedFsns() {
        List<StorageId> fsns = new ArrayList<StorageId>();
        try {
            List<LibrarySong> songs = StorageManager.getLibrarySongsByAlbum(album.getStorageId(), this,
                    StorageManager.Filter.FILTER_SHOW_NOT_DOWNLOADED);
            for(LibrarySong song: songs) {
                fsns.add(song.getStorageId());
            }
        } catch (Exception e) {
            Toast.makeText(this, "download all error " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Discards any ids gathered before the exception, so callers get either the full list
            // or an empty one.
            fsns = new ArrayList<StorageId>();
        }
        return fsns;
    }

    /**
     * Builds a page-view request whose page name is the albums tab page name, a colon, then the
     * album title. Any exception is swallowed, including the one thrown when album is still null
     * because onCreate failed to load it.
     */
    private void sendAnalytics() {
        try {
            AnalyticsRequest request = new AnalyticsRequest();
            request.tracker = new AppMeasurement(getApplication());
            String pageName = String.format("%s:%s", LibraryMainFragment.iAlbumsTabPageName, album.getTitle());
            String pageType = LibraryMainFragment.iAlbumsTabPageType;
            request.setPageParams(pageName, pageType);
            request.setTrackPageView();
            FlyteAnalytics.sendTrackingData(request);
            Logger.verbose("AlbumsDetailsActivity", pageName + " " + (pageType));
        } catch(Exception e){}
    }

    /**
     * Locale.US keeps the upper-casing the same on every device locale, for example when the
     * device uses Turkish dotted and dotless i rules.
     */
    private void setTitle(String title) {
        pageTitle.setText(title.toUpperCase(Locale.US));
    }

    /**
     * Turns the ids into pending download entries at the bitrate from appSettings and queues them.
     * It then confirms with a toast and fires RefreshDownloadStatusEvent so listeners redraw
     * download status. If any step throws, an error toast is shown and the event is not fired.
     * Pressing the button again queues the same list again, because the list is a snapshot taken
     * in onCreate.
     */
    protected void downloadAllSongs(final List<StorageId> fsns) {
        try {
            List<PendingDownloadSong> downloadSongs = StorageManager.getPendingDownloadSongs(fsns,
                    appSettings.instance.getBitrate(), this);
            DownloadQueue.instance.addToDownload(downloadSongs ,this);
            Toast.makeText(this, Messages.getMessageFor(Messages.Types.ALBUM_ADDED_IN_DOWNLOADING_QUEUE), Toast.LENGTH_SHORT).show();
            EventRegistry.instance.fire(new RefreshDownloadStatusEvent());
        } catch (Exception e) {
            Toast.makeText(this, "download all error " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public StorageManager.Filter getFilter() {
        return filter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requests portrait on every configuration change, so rotation does not leave the screen
        // in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albumdetails);
        try {
            Bundle bundle = getIntent().getExtras();
            // A missing extras bundle makes this line throw, and the catch below turns that into
            // the corrupted-album toast.
            final String albumId = bundle.getString(ALBUM_STORAGE_ID);
            filter = (StorageManager.Filter) bundle.getSerializable(FILTER);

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

            // If loading fails, album stays null and everything after this point is skipped.
            // onResume then skips the title but still calls sendAnalytics, which fails silently.
            album = StorageManager.getLibraryAlbum(new StorageId(albumId), this);
            // 2 selects the songs of an album
            songListFragment = SongListFragment.newInstance(2, albumId, album.getTitle());

            Drawable placeholder = getResources().getDrawable(R.drawable.placeholder100);
            ImageView albumImg = (ImageView) findViewById(R.id.iv_albumart);
            // Picks the artwork source. A local file is decoded at a device-scaled 100-pixel size,
            // a URL is fetched in the background with the placeholder shown meanwhile, and any
            // other type gets just the placeholder.
            if (album.getImageType() == LibraryAlbum.TImageType.EImageTypeFile) {
                int imgsize = appSettings.instance.getResolutionByDevice(100);
                albumImg.setImageBitmap(ImageUtils.decodeSampledBitmapFromFile(album.getImageLocation(), imgsize, imgsize));
            } else if(album.getImageType() == LibraryAlbum.TImageType.EImageTypeUrl){
                DrawableBackgroudDownloader.instance.loadDrawable(album.getImageLocation(), albumImg, placeholder);
            } else {
                albumImg.setImageDrawable(placeholder);
            }
            ((TextView)findViewById(R.id.tv_albumname)).setText(album.getTitle());
            TextView artistname = ((TextView)findViewById(R.id.tv_artistname));
            List<String> listArtistNames = album.getArtists();
            // Only the first artist is shown; with an empty list the view keeps its layout text.
            if(listArtistNames.size() > 0) {
                artistname.setText(listArtistNames.get(0));
            }
            TextView year = ((TextView)findViewById(R.id.tv_yeardetail));
            // A release year of zero or less counts as unknown and blanks the field.
            if(album.getReleaseYear() > 0){
                year.setText(String.valueOf(album.getReleaseYear()));
            } else {
                year.setText("");
            }
            Button btn_album_detail_download_all = ((Button)findViewById(R.id.btn_album_detail_download_all));
            // Evaluated once here and captured by the listener, so the button's list does not
            // change while the activity lives.
            final List<StorageId> notDownloadedSongs= getNotDownloadedFsns();
            if(notDownloadedSongs.size() > 0) {
                btn_album_detail_download_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAllSongs(notDownloadedSongs);
                    }
                });
            } else {
                btn_album_detail_download_all.setVisibility(View.GONE);
            }
            // On recreation, the fragment manager restores the previously added fragment, so
            // adding it again would stack a second list. The instance built above then goes
            // unused.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.album_fragment, songListFragment);
                ft.commit();
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
            Toast.makeText(this, "Album is corrupted!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        // album is null when onCreate could not load it.
        if(album != null) {
            setTitle(album.getTitle());
        }
        sendAnalytics();
        super.onResume();
    };
}
