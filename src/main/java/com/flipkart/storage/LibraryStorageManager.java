/*
 * Maps an SQLite music library, made of a song table and a file-path cache table, into album,
 * artist, song and pending-download objects, and writes tracks, download states and cache rows
 * back. A caller builds an instance, calls open() to obtain the writable database, runs queries or
 * updates, and finally calls close(). Until open() runs, iDb is null and every database method
 * fails. Each database call runs inside a block synchronized on one static lock, shared by all
 * instances, while most cursor walking happens after the lock is released. The "not downloaded"
 * views read songs ordered by fsn and merge them against an fsn-sorted cache of (fsn, file path)
 * pairs, dropping every song whose fsn appears in the cache.
 */
package com.flipkart.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.Track;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.library.OnlineLibraryDatabaseHelper;
import com.flipkart.library.OnlineLibraryDatabaseHelper.TFsnCacheTable;
import com.flipkart.library.OnlineLibraryDatabaseHelper.TSongTable;
import com.flipkart.storage.components.LibraryAlbum;
import com.flipkart.storage.components.LibraryArtist;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.storage.components.StorageSource;
import com.flipkart.utils.FkPaginator;
import com.flipkart.utils.QueryBuilder;
import com.flipkart.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LibraryStorageManager {
  /**
   * Source type stamped on every StorageSource built here, so ids produced by this class can be
   * told apart from those of other storage sources. It is public, static and not final.
   */
  public static String SOURCE_TYPE = "online_library_source";
  /**
   * Vertical tag for song sources; with it, the StorageSource id is the song's fsn.
   */
  private static String VERTICAL_SONG = "song";
  /**
   * Vertical tag for album sources; with it, the StorageSource id is the raw album column value,
   * so getLibraryAlbum can match on it directly.
   */
  private static String VERTICAL_ALBUM = "album";
  /**
   * Vertical tag for artist sources; with it, the id is a single artist name split out of the
   * artists column.
   */
  private static String VERTICAL_ARTIST = "artist";
  /**
   * Title substituted when a stored song name is the empty string. convertTrackToContentValues
   * stores a null title as "".
   */
  private static String KUnknownSongTitle = "UNKNOWN";
  /**
   * Title substituted when a stored album name is empty. The StorageSource id still keeps the
   * empty raw value, so lookups by id match the stored column.
   */
  private static String KUnknownAlbumTitle = "UNKNOWN";
  /**
   * Page size for updateDownloadStatuses. Each page becomes one IN clause with one bound parameter
   * per fsn, and SQLite caps the number of host parameters a single statement may carry.
   */
  private static int SQL_PARAMETER_LIMIT = 500;
  /**
   * Static, so every LibraryStorageManager instance serializes its database calls on the same
   * monitor, even though each instance has its own helper and database handle.
   */
  private static Object iDbLock = new Object();
  /**
   * Created in the constructor and closed in close(); open() asks it for the writable database.
   */
  private OnlineLibraryDatabaseHelper iDbHelper;
  /**
   * Null until open() runs; close() tolerates the null state.
   */
  private SQLiteDatabase iDb;

  /**
   * Only builds the helper. No database is opened here, so open() must follow before any query or
   * update.
   */
  public LibraryStorageManager(Context context) {
    iDbHelper = new OnlineLibraryDatabaseHelper(context);
  }

  /**
   * Splits a "/"-separated artists column into trimmed, non-empty names. For " A / B //" the
   * result is ["A", "B"]. A null column, or the empty string, yields an empty list, which is why
   * songs stored with no artist contribute no artist names.
   */
  private List<String> convertArtistColToArtists(String artistCol) {
    List<String> artists = new ArrayList<String>();

    String[] allArtists = (artistCol != null) ? artistCol.split("/") : null;

    if (allArtists != null) {
      for (String temp : allArtists) {
        if (temp != null) {
          temp = temp.trim();
          if (temp.length() != 0) {
            artists.add(temp);
          }
        }
      }
    }

    return artists;
  }

  /**
   * Turns a cursor of (album, imageUrl, artists, release_date) rows into albums. The cursor must
   * already be positioned, because the loop starts at the current row. Callers group by album,
   * image and artists and order by album then artists, so one album spans consecutive rows. Each
   * row is merged into the previous album when the names match ignoring case; otherwise it starts
   * a new album. The method closes the cursor itself.
   */
  private List<LibraryAlbum> convertCursorToAlbums(Cursor cursor) {
    List<LibraryAlbum> albums = new ArrayList<LibraryAlbum>();
    Calendar releaseDateCal = Calendar.getInstance();
    boolean canCreateNewAlbum;


    // No moveToFirst here. Each caller calls it before handing the cursor over, and skipping it
    // would read from before the first row.
    for (; cursor.isAfterLast() == false; cursor.moveToNext()) {
      // Column positions follow the callers' columnsToReturn order: album, imageUrl, artists,
      // release_date.
      int i = 0;
      String albumName = cursor.getString(i++);
      String image = cursor.getString(i++);
      String artistCol = cursor.getString(i++);
      String release_date = cursor.getString(i++);

      LibraryAlbum tempAlbum;

      canCreateNewAlbum = true;

      // Only the last album built is checked. This relies on the ORDER BY album keeping same-named
      // rows adjacent; without it, one album would appear several times.
      if (albums.size() != 0) {
        tempAlbum = albums.get(albums.size() - 1);
        if (albumName.equalsIgnoreCase(tempAlbum.getTitle()) == true) {
          // The image from an earlier row wins; a later row fills the image only while the album
          // still has none.
          if (tempAlbum.getImageType() == LibraryAlbum.TImageType.EImageTypeNone) {
            tempAlbum.setImageUrl(image);
          }

          // Artists from the merged row are added only when no existing artist equals them
          // ignoring case, checked by a linear scan. With existing ["A"] and a row "a/B", only "B"
          // is added. Names on this path are not trimmed, unlike convertArtistColToArtists.
          String[] allArtists = (artistCol != null) ? artistCol.split("/") : null;

          List<String> artists = tempAlbum.getArtists();
          for (int j = 0; allArtists != null && j < allArtists.length; j++) {
            if (allArtists[j] != null) {
              int indexFound = -1;
              for (int k = 0; k < artists.size(); k++) {
                if (artists.get(k).equalsIgnoreCase(allArtists[j]) == true) {
                  indexFound = k;
                  break;
                }
              }

              if (indexFound == -1) {
                artists.add(allArtists[j]);
              }
            }
          }

          // The row was absorbed, so no new album is created for it.
          canCreateNewAlbum = false;
        }
      }

      if (canCreateNewAlbum == true) {
        String[] allArtists = (artistCol != null) ? artistCol.split("/") : null;


        List<StorageSource> sources = new ArrayList<StorageSource>();
        // The id is the raw album name, even when the title shown becomes UNKNOWN, so a later
        // query on the album column finds the same rows.
        sources.add(new StorageSource(LibraryStorageManager.SOURCE_TYPE, VERTICAL_ALBUM, albumName));

        // An empty album name displays as UNKNOWN. The merge check compares the raw name against
        // this title, so consecutive empty-name rows each start their own album.
        tempAlbum = new LibraryAlbum(albumName.length() == 0 ? KUnknownAlbumTitle : albumName);
        if (release_date != null) {
          try {
            // Same pattern, and Locale.US, that convertTrackToContentValues uses to write
            // release_date, so day and month names parse whatever the device locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
            // The parsed instant is read back through a Calendar in the device's default time
            // zone, and only its year is kept.
            releaseDateCal.setTimeInMillis(sdf.parse(release_date).getTime());
            tempAlbum.setReleaseYear(releaseDateCal.get(Calendar.YEAR));
          } catch (Exception e) {
            tempAlbum.setReleaseYear(-1);
          }
        } else {
          tempAlbum.setReleaseYear(-1);
        }
        if (allArtists != null) {
          for (int j = 0; j < allArtists.length; j++) {
            if (allArtists[j] != null) {
              tempAlbum.addArtist(allArtists[j]);
            }
          }
        }
        if (image != null) {
          tempAlbum.setImageUrl(image);
        }
        // Gives the album its single album-vertical source, built from the raw name.
        tempAlbum.setStorageId(new StorageId(sources));
        albums.add(tempAlbum);
      }
    }

    // Closes here; callers also call close() on the same cursor afterwards.
    cursor.close();
    return albums;
  }

  /**
   * Builds one album from the current row only, without moving or closing the cursor. Reading
   * starts at column 1 because the not-downloaded album query puts fsn in column 0, ahead of
   * album, imageUrl, artists and release_date. Unlike convertCursorToAlbums, artist names here are
   * trimmed and empty ones are dropped.
   */
  private LibraryAlbum convertCursorToLibraryAlbum(Cursor cursor) {
    int i = 1;
    String albumName = cursor.getString(i++);
    String image = cursor.getString(i++);
    String artistCol = cursor.getString(i++);
    String release_date = cursor.getString(i++);


    String[] allArtists = (artistCol != null) ? artistCol.split("/") : null;


    List<StorageSource> sources = new ArrayList<StorageSource>();
    sources.add(new StorageSource(LibraryStorageManager.SOURCE_TYPE, VERTICAL_ALBUM, albumName));

    LibraryAlbum tempAlbum = new LibraryAlbum(albumName.length() == 0 ? KUnknownAlbumTitle : albumName);
    if (release_date != null) {
      // A fresh Calendar per row keeps this method free of shared state. The year is taken in the
      // default time zone.
      Calendar releaseDateCal = Calendar.getInstance();
      try {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
        releaseDateCal.setTimeInMillis(sdf.parse(release_date).getTime());
        tempAlbum.setReleaseYear(releaseDateCal.get(Calendar.YEAR));
      } catch (Exception e) {
        tempAlbum.setReleaseYear(-1);
      }
    } else {
      tempAlbum.setReleaseYear(-1);
    }

    if (allArtists != null) {
      for (String temp : allArtists) {
        if (temp != null) {
          temp = temp.trim();
          if (temp.length() != 0) {
            tempAlbum.addArtist(temp);
          }
        }
      }
    }

    if (image != null) {
      tempAlbum.setImageUrl(image);
    }

    tempAlbum.setStorageId(new StorageId(sources));
    return tempAlbum;
  }

  /**
   * Collects artist names from column 0 of every row from the current position onward, splitting
   * each column value into names. Duplicates are then removed with Utils.getUniqueValues, and each
   * remaining name becomes a LibraryArtist. The cursor is left open for the caller to close.
   */
  private List<LibraryArtist> convertCursorToLibraryArtists(Cursor cursor) {
    List<String> allArtists = new ArrayList<String>();

    for (; cursor.isAfterLast() == false; cursor.moveToNext()) {
      String artistColumn = cursor.getString(0);
      List<String> artists = convertArtistColToArtists(artistColumn);
      allArtists.addAll(artists);
    }

    allArtists = Utils.getUniqueValues(allArtists);

    return convertStringListToLibraryArtist(allArtists);
  }

  /**
   * Builds a song from the current row, read in the order fsn, name, artists, album,
   * downloadPending. Every query that calls this uses that same column list. The result is marked
   * not playable but downloadable, and download-pending when downloadPending is above zero; for
   * example, 2 pending gives true and 0 gives false. The fsn is both the song's storage id and its
   * fsn field.
   */
  private LibrarySong convertCursorToLibrarySong(Cursor cursor) {
    int i = 0;
    String fsn = cursor.getString(i++);
    String title = cursor.getString(i++);
    String artistCol = cursor.getString(i++);
    String album = cursor.getString(i++);
    int pendingDownloads = cursor.getInt(i++);

    String[] allArtists = (artistCol != null) ? artistCol.split("/") : null;

    List<StorageSource> sources = new ArrayList<StorageSource>();
    sources.add(new StorageSource(LibraryStorageManager.SOURCE_TYPE, VERTICAL_SONG, fsn));

    // An empty stored name or album shows as UNKNOWN. The writer stores "" in place of a null
    // title or album.
    LibrarySong tempSong = new LibrarySong(title.length() == 0 ? KUnknownSongTitle : title);
    tempSong.setAlbumName(album.length() == 0 ? KUnknownAlbumTitle : album);
    if (allArtists != null) {
      // Artist names are added as split, without trimming, so " B" keeps its leading space here.
      for (int j = 0; j < allArtists.length; j++) {
        if (allArtists[j] != null) {
          tempSong.addArtist(allArtists[j]);
        }
      }
    }

    tempSong.setStorageId(new StorageId(sources));
    tempSong.setIsPlayable(false);
    tempSong.setIsDownloadable(true);
    tempSong.setIsDownloadPending(pendingDownloads > 0);
    tempSong.setFsn(fsn);

    return tempSong;
  }

  // Walks the fsn-sorted cursor and the sorted cache together, keeping songs whose fsn is not cached.
  private void convertCursorToLibrarySongsWhichAreNotOnFileSystem(List<Pair<String, String>> fsnCache, List<LibrarySong> songs, Cursor cursor) {
    // Both inputs must be ascending in the same order: the cursor by its ORDER BY fsn, and the
    // cache by sortFsnList. Each step advances whichever side is smaller. Example: cursor fsns [a,
    // c, d] and cache [b, c]. Here a < b adds a; c > b advances the cache; c equals c skips both;
    // the cache is then exhausted, so the tail loop adds d. The result is [a, d]. A null cursor
    // adds nothing.
    if (cursor != null) {
      cursor.moveToFirst();
      int currentFsnCacheIndex = 0;
      while (cursor.isAfterLast() == false && currentFsnCacheIndex < fsnCache.size()) {
        String currentLibrarySongFsn = cursor.getString(0);
        String currentFsn = fsnCache.get(currentFsnCacheIndex).first;

        if (currentLibrarySongFsn.compareTo(currentFsn) < 0) {
          songs.add(convertCursorToLibrarySong(cursor));
          cursor.moveToNext();
        } else if (currentLibrarySongFsn.compareTo(currentFsn) > 0) {
          currentFsnCacheIndex++;
        } else {
          cursor.moveToNext();
          currentFsnCacheIndex++;
        }
      }

      // Songs past the last cached fsn cannot be in the cache, so they are all kept.
      while (cursor.isAfterLast() == false) {
        songs.add(convertCursorToLibrarySong(cursor));
        cursor.moveToNext();
      }

      // The cursor is closed here, so callers must not reuse it.
      cursor.close();
    }
  }

  /**
   * Reads the current row in the order fsn, name, imageUrl, downloadUrl, duration, language,
   * label. The callers' column lists must keep exactly this order. The title comes from column 1,
   * and auxiliaryData is passed through unchanged as the second constructor argument.
   */
  private PendingDownloadSong convertCursorToPendingSong(Cursor cursor, String auxiliaryData) {
    PendingDownloadSong pendingSong = new PendingDownloadSong(cursor.getString(1), auxiliaryData);

    pendingSong.setDownloadUrl(cursor.getString(3));
    pendingSong.setFsn(cursor.getString(0));
    pendingSong.setImageUrl(cursor.getString(2));
    pendingSong.setDuration(cursor.getInt(4));
    pendingSong.setLanguage(cursor.getString(5));
    pendingSong.setLabel(cursor.getString(6));
    return pendingSong;
  }

  /**
   * Same sorted merge as the library-song variant, producing pending-download songs for rows whose
   * fsn is not in the sorted cache. The cursor must be ordered by fsn, and it is closed at the
   * end.
   */
  private void convertCursorToPendingSongsWhichAreNotOnFileSystem(List<Pair<String, String>> fsnCache, List<PendingDownloadSong> pendingSongs, String auxiliaryData, Cursor cursor) {
    if (cursor != null) {
      cursor.moveToFirst();
      int currentFsnCacheIndex = 0;
      while (cursor.isAfterLast() == false && currentFsnCacheIndex < fsnCache.size()) {
        String currentSongFsn = cursor.getString(0);
        String currentFsn = fsnCache.get(currentFsnCacheIndex).first;

        if (currentSongFsn.compareTo(currentFsn) < 0) {
          pendingSongs.add(convertCursorToPendingSong(cursor, auxiliaryData));
          cursor.moveToNext();
        } else if (currentSongFsn.compareTo(currentFsn) > 0) {
          currentFsnCacheIndex++;
        } else {
          cursor.moveToNext();
          currentFsnCacheIndex++;
        }
      }

      while (cursor.isAfterLast() == false) {
        pendingSongs.add(convertCursorToPendingSong(cursor, auxiliaryData));
        cursor.moveToNext();
      }
      cursor.close();
    }
  }

  /**
   * Wraps each name in a LibraryArtist whose artist-vertical source id is the name itself. Input
   * order is kept.
   */
  private List<LibraryArtist> convertStringListToLibraryArtist(List<String> artistsList) {
    List<LibraryArtist> artists = new ArrayList<LibraryArtist>();
    for (String temp : artistsList) {
      LibraryArtist artist = new LibraryArtist(temp);
      List<StorageSource> sources = new ArrayList<StorageSource>();
      sources.add(new StorageSource(LibraryStorageManager.SOURCE_TYPE, VERTICAL_ARTIST, temp));
      artist.setStorageId(new StorageId(sources));
      artists.add(artist);
    }
    return artists;
  }

  /**
   * Builds the song_table row for a track, keyed by column name. A null title, album or artist is
   * stored as "". That keeps the readers' length() checks from meeting null and lets the artist
   * lookups match "" exactly. downloadTotal is done plus left: 2 done and 3 left store pending 3
   * and total 5. A null release date stays null and is stored as SQL NULL.
   */
  public static ContentValues convertTrackToContentValues(Track track, int isFresh) {
    ContentValues values = new ContentValues();

    values.put(TSongTable.fsn.value(), track.getId());
    values.put(TSongTable.name.value(), (track.getTitle() == null) ? "" : track.getTitle());
    values.put(TSongTable.album.value(), (track.getAlbum() == null) ? "" : track.getAlbum());
    values.put(TSongTable.artists.value(), track.getArtist() == null ? "" : track.getArtist());
    values.put(TSongTable.downloadUrl.value(), track.getDownloadHref());
    values.put(TSongTable.downloadPending.value(), track.getDownloadsLeft());
    values.put(TSongTable.downloadTotal.value(), track.getDownloadsDone() + track.getDownloadsLeft());
    values.put(TSongTable.duration.value(), track.getDuration());
    values.put(TSongTable.language.value(), track.getLanguage());
    values.put(TSongTable.label.value(), track.getLabel());
    values.put(TSongTable.isFresh.value(), isFresh);
    Date date = track.getReleaseDate();
    String release_date = null;
    if (date != null) {
      // The readers parse release_date with this same pattern and locale; changing one side
      // without the other makes every release year read back as -1.
      SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
      release_date = sdf.format(date);
    }
    values.put(TSongTable.release_date.value(), release_date);

    values.put(TSongTable.imageUrl.value(), track.getImg(100));

    return values;
  }

  /**
   * Sorts the caller's list in place by fsn using String.compareTo, which the merges rely on.
   * Callers see their cache list reordered afterwards.
   */
  private void sortFsnList(List<Pair<String, String>> cachedFsn) {
    class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
      @Override
      public int compare(Pair<String, String> object1, Pair<String, String> object2) {
        return object1.first.compareTo(object2.first);
      }
    }

    Collections.sort(cachedFsn, new FsnCacheElementComparator());
  }

  /**
   * Single-fsn form; wraps the fsn in a one-element list and delegates.
   */
  public static boolean updateDownloadStatus(Context context, String fsn, String downloadStatus, String downloadBitrate) {
    return updateDownloadStatus(context, Arrays.asList(fsn), downloadStatus, downloadBitrate);
  }

  /**
   * Opens a short-lived manager of its own, so callers need no open instance. A constructor
   * exception is swallowed and yields false. An open or update exception is logged through
   * ErrorReporter and yields false. The finally block closes the manager whether or not the work
   * succeeded. The result is true only when the update ran without throwing, even if no row
   * matched.
   */
  public static boolean updateDownloadStatus(Context context, List<String> fsns, String downloadStatus, String downloadBitrate) {
    boolean done = false;
    LibraryStorageManager libraryStorageManager = null;
    try {
      libraryStorageManager = new LibraryStorageManager(context);
    } catch (Exception e) {
    }
    if (libraryStorageManager != null) {
      try {
        libraryStorageManager.open();
        libraryStorageManager.updateDownloadStatuses(fsns, downloadStatus, downloadBitrate);
        done = true;
      } catch (Exception e) {
        ErrorReporter.logError(e);
      } finally {
        libraryStorageManager.close();
      }
    }
    return done;
  }

  /**
   * Writes one status and bitrate to every listed song. The fsns are split into pages of
   * SQL_PARAMETER_LIMIT, and the loop ends when getNextPage returns null. The lock is taken per
   * page and there is no transaction, so other calls can interleave between pages, and an
   * exception leaves the earlier pages already written.
   */
  private void updateDownloadStatuses(List<String> fsns, String downloadStatus, String downloadBitrate) {
    ContentValues values = new ContentValues();
    values.put(TSongTable.download_status.value(), downloadStatus);
    values.put(TSongTable.downloadBitrate.value(), downloadBitrate);

    FkPaginator fsnsPaginator = new FkPaginator(fsns, LibraryStorageManager.SQL_PARAMETER_LIMIT);
    for (List<String> fsnsPage = fsnsPaginator.getNextPage(); fsnsPage != null; fsnsPage = fsnsPaginator.getNextPage()) {
      // The page is also passed as bind arguments, so the clause must carry one placeholder per
      // fsn in the page.
      String updateWhereClause = QueryBuilder.buildInClause(TSongTable.fsn.value(), fsnsPage);
      synchronized (iDbLock) {
        iDb.update("song_table", values, updateWhereClause, fsnsPage.toArray(new String[0]));
      }
    }
  }

  /**
   * Returns the new row id, or -1 when SQLiteDatabase.insert fails. A null track throws
   * IllegalArgumentException before the database is touched.
   */
  public long addTrack(Track track, int isFresh) {
    if (track != null) {
      ContentValues values = convertTrackToContentValues(track, isFresh);
      synchronized (iDbLock) {
        return iDb.insert("song_table", null, values);
      }
    } else {
      throw new IllegalArgumentException("One or more argument(s) passed are invalid");
    }
  }

  /**
   * Inserts all tracks in one transaction while holding the lock for the whole batch. If any
   * conversion or insert throws, endTransaction runs without setTransactionSuccessful and the
   * batch is rolled back. When nothing throws, the count returned equals tracks.size().
   */
  public int addTracks(List<Track> tracks, int isFresh) {
    synchronized (iDbLock) {
      iDb.beginTransaction();
      try {
        int tracksAdded = 0;
        for (Track track : tracks) {
          ContentValues values = convertTrackToContentValues(track, isFresh);
          iDb.insert("song_table", null, values);
          tracksAdded++;
        }

        iDb.setTransactionSuccessful();
        return tracksAdded;
      } finally {
        iDb.endTransaction();
      }
    }
  }

  /**
   * Deletes every song row. The fsn cache table is left untouched.
   */
  public void clearOnlineLibrary() {
    synchronized (iDbLock) {
      iDb.delete("song_table", null, null);
    }
  }

  /**
   * Safe to call even when open() never ran, because iDb is checked for null. The helper is closed
   * after the lock is released.
   */
  public void close() {
    synchronized (iDbLock) {
      if (iDb != null) {
        iDb.close();
      }
    }
    iDbHelper.close();
  }

  /**
   * Returns true only when exactly one row was deleted. No match returns false, and so do several
   * matching rows, even though all of them are removed.
   */
  public boolean deleteFsnCacheTableRowByFilePath(String filePath) {
    boolean isRowDeleted = false;
    String whereClause = String.format("%s=?", TFsnCacheTable.filePath.value());
    String args[] = new String[]{filePath};
    synchronized (iDbLock) {
      if (iDb.delete("fsn_cache_table", whereClause, args) == 1) {
        isRowDeleted = true;
      }
    }
    return isRowDeleted;
  }

  /**
   * Final step of a cache refresh. prepareFsnCacheTableForUpdate first marks every row as not in
   * the file system. Rows later written by updateFsnCacheTableRow or insertFsnCacheTableRow with
   * inFs true survive, and this call deletes the rest, returning how many were removed.
   */
  public int finalizeFsnCacheTableAfterUpdate() {
    String whereClause = String.format("%s=?", TFsnCacheTable.inFs.value());
    String args[] = new String[]{"0"};
    synchronized (iDbLock) {
      return iDb.delete("fsn_cache_table", whereClause, args);
    }
  }

  /**
   * Returns every song whose download_status is non-null, in table order. The stored bitrate is
   * the second constructor argument. The status string maps to the matching enum value; a string
   * outside the six handled values leaves the status as PendingDownloadSong sets it by default.
   */
  public List<PendingDownloadSong> getDownloadingSongs() {
    List<PendingDownloadSong> pendingDownloadSongs = new ArrayList<PendingDownloadSong>();
    Cursor cursor;

    synchronized (iDbLock) {
      String selection = String.format("%s IS NOT NULL", TSongTable.download_status.value());
      cursor = iDb.query("song_table", new String[]{TSongTable.fsn.value(), TSongTable.name.value(), TSongTable.imageUrl.value(), TSongTable.downloadUrl.value(), TSongTable.duration.value(), TSongTable.language.value(), TSongTable.label.value(), TSongTable.download_status.value(),TSongTable.downloadBitrate.value()}, selection, null, null, null, null);
    }

    // Column positions follow the projection above: fsn, name, imageUrl, downloadUrl, duration,
    // language, label, download_status, downloadBitrate.
    for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
      int i = 0;
      String fsn = cursor.getString(i++);
      String title = cursor.getString(i++);
      String imageUrl = cursor.getString(i++);
      String downloadUrl = cursor.getString(i++);
      int duration = cursor.getInt(i++);
      String language = cursor.getString(i++);
      String label = cursor.getString(i++);
      String status = cursor.getString(i++);
      String bitrate = cursor.getString(i++);
      PendingDownloadSong pendingDownloadSong = new PendingDownloadSong(title,bitrate);
      pendingDownloadSong.setDownloadUrl(downloadUrl);
      pendingDownloadSong.setFsn(fsn);
      pendingDownloadSong.setImageUrl(imageUrl);
      pendingDownloadSong.setDuration(duration);
      pendingDownloadSong.setLanguage(language);
      pendingDownloadSong.setLabel(label);
      if (status.equals("downloading")) {
        pendingDownloadSong.setStatus(PendingDownloadSong.Status.DOWNLOADING);
      } else if (status.equals("error_autoresume")) {
        pendingDownloadSong.setStatus(PendingDownloadSong.Status.ERROR_AUTORESUME);
      } else if (status.equals("paused")) {
        pendingDownloadSong.setStatus(PendingDownloadSong.Status.PAUSED);
      } else if (status.equals("resuming")) {
        pendingDownloadSong.setStatus(PendingDownloadSong.Status.RESUMING);
      } else if (status.equals("starting")) {
        pendingDownloadSong.setStatus(PendingDownloadSong.Status.STARTING);
      } else if (status.equals("waiting")) {
        pendingDownloadSong.setStatus(PendingDownloadSong.Status.WAITING);
      }
      pendingDownloadSongs.add(pendingDownloadSong);
    }

    cursor.close();
    return pendingDownloadSongs;
  }

  /**
   * Returns an open cursor of file paths sorted by path. The caller owns it and must close it.
   */
  public Cursor getFilePathCursor() {
    String[] columns = new String[]{TFsnCacheTable.filePath.value()};
    synchronized (iDbLock) {
      return iDb.query("fsn_cache_table", columns, null, null, null, null, TFsnCacheTable.filePath.value());
    }
  }

  /**
   * Returns the fsn of the first row with this exact file path, or null when none exists.
   */
  public String getFsnByFilePath(String filePath) {
    String fsn = null;
    String[] columns = new String[]{TFsnCacheTable.fsn.value()};
    String whereClause = String.format("%s=?", TFsnCacheTable.filePath.value());
    String args[] = new String[]{filePath};
    Cursor cursor;
    synchronized (iDbLock) {
      cursor = iDb.query("fsn_cache_table", columns, whereClause, args, null, null, null);
    }
    cursor.moveToFirst();
    if (cursor.isAfterLast() == false) {
      fsn = cursor.getString(0);
    }
    cursor.close();
    return fsn;
  }

  /**
   * Returns every cache row as an (fsn, filePath) pair, whatever its inFs value, in table order.
   * The song-listing methods sort this list themselves before merging.
   */
  public List<Pair<String, String>> getFsnCache() {
    String[] columns = new String[]{TFsnCacheTable.fsn.value(), TFsnCacheTable.filePath.value(), TFsnCacheTable.inFs.value()};
    Cursor cursor;
    synchronized (iDbLock) {
      cursor = iDb.query("fsn_cache_table", columns, null, null, null, null, null);
    }

    List<Pair<String, String>> cachedFsn = new ArrayList<Pair<String, String>>();
    cursor.moveToFirst();
    while (cursor.isAfterLast() == false) {
      String tempFsn = cursor.getString(0);
      String tempFilePath = cursor.getString(1);
      cachedFsn.add(new Pair<String, String>(tempFsn, tempFilePath));
      cursor.moveToNext();
    }
    cursor.close();
    return cachedFsn;
  }

  /**
   * Returns only the rows whose inFs is 0, the ones finalizeFsnCacheTableAfterUpdate would delete.
   */
  public List<Pair<String, String>> getFsnCacheTableRowsNotInFs() {
    String[] columns = new String[]{TFsnCacheTable.fsn.value(), TFsnCacheTable.filePath.value()};
    String selection = String.format("%s=?", TFsnCacheTable.inFs.value());
    String[] args = new String[]{"0"};
    Cursor cursor;
    synchronized (iDbLock) {
      cursor = iDb.query("fsn_cache_table", columns, selection, args, null, null, null);
    }

    List<Pair<String, String>> cachedFsn = new ArrayList<Pair<String, String>>();
    cursor.moveToFirst();
    while (cursor.isAfterLast() == false) {
      String tempFsn = cursor.getString(0);
      String tempFilePath = cursor.getString(1);
      cachedFsn.add(new Pair<String, String>(tempFsn, tempFilePath));
      cursor.moveToNext();
    }
    cursor.close();
    return cachedFsn;
  }

  /**
   * The storage source id must be the raw album column value, as set by the album builders. Rows
   * use the same grouping and ordering as getLibraryAlbums, so convertCursorToAlbums folds them
   * into one album. The result is null when no row has that album.
   */
  public LibraryAlbum getLibraryAlbum(StorageSource storageSource) {
    String selection;

    Cursor cursor;

    synchronized (iDbLock) {
      selection = String.format("%s=?", TSongTable.album.value());
      String groupByClause = String.format("%s,%s,%s", TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value());
      String orderByClause = String.format("%s,%s", TSongTable.album.value(), TSongTable.artists.value());
      String[] columnsToReturn = {TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value(), TSongTable.release_date.value()};
      String[] selectionArgs = {storageSource.getId()};
      cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, groupByClause, null, orderByClause);
    }
    // Required because convertCursorToAlbums starts reading at the current position.
    cursor.moveToFirst();
    List<LibraryAlbum> libraryAlbums = convertCursorToAlbums(cursor);
    cursor.close();

    LibraryAlbum libraryAlbum = null;

    if (libraryAlbums.size() != 0) {
      libraryAlbum = libraryAlbums.get(0);
    }

    return libraryAlbum;
  }

  /**
   * FILTER_SHOW_ALL and FILTER_SHOW_FLYTE_SONGS list every album. The downloading filter keeps
   * rows in the downloading, waiting, resuming or starting state. The not-downloaded filter keeps
   * rows with a null, paused or error_autoresume status whose fsn is absent from the cache. The
   * on-device and recently-added filters return an empty list. Only the not-downloaded branch
   * reads fsnCache, and it sorts the caller's list in place.
   */
  public List<LibraryAlbum> getLibraryAlbums(StorageManager.Filter filter, List<Pair<String, String>> fsnCache) {
    List<LibraryAlbum> libraryAlbums = null;
    Cursor cursor = null;
    String groupByClause;
    String orderByClause;
    String[] columnsToReturn;
    String whereClause;

    switch (filter) {
      case FILTER_SHOW_ALL:
      case FILTER_SHOW_FLYTE_SONGS: {
        columnsToReturn = new String[]{TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value(), TSongTable.release_date.value()};
        groupByClause = String.format("%s,%s,%s", TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value());
        orderByClause = String.format("%s,%s", TSongTable.album.value(), TSongTable.artists.value());
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, null, null, groupByClause, null, orderByClause);
        }
        if (cursor != null) {
          cursor.moveToFirst();
          libraryAlbums = convertCursorToAlbums(cursor);
          cursor.close();
        }

        break;
      }
      case FILTER_SHOW_DOWNLOADING_SONGS: {
        columnsToReturn = new String[]{TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value(), TSongTable.release_date.value()};
        groupByClause = String.format("%s,%s,%s", TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value());
        orderByClause = String.format("%s,%s", TSongTable.album.value(), TSongTable.artists.value());
        String fsnWhereClause1 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "downloading");
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "waiting");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "resuming");
        String fsnWhereClause4 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "starting");
        whereClause = String.format(Locale.US, "%s OR %s OR %s OR %s", fsnWhereClause1, fsnWhereClause2, fsnWhereClause3, fsnWhereClause4);
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, whereClause, null, groupByClause, null, orderByClause);
        }
        if (cursor != null) {
          cursor.moveToFirst();
          libraryAlbums = convertCursorToAlbums(cursor);
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_NOT_DOWNLOADED: {
        class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
          @Override
          public int compare(Pair<String, String> object1, Pair<String, String> object2) {
            return object1.first.compareTo(object2.first);
          }
        }

        // The merge below needs the cache ascending by fsn, matching the query's ORDER BY.
        Collections.sort(fsnCache, new FsnCacheElementComparator());

        String fsnWhereClause1 = String.format(Locale.US, "%s IS NULL", TSongTable.download_status.value());
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "paused");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "error_autoresume");
        whereClause = String.format(Locale.US, "%s OR %s OR %s", fsnWhereClause1, fsnWhereClause2, fsnWhereClause3);
        columnsToReturn = new String[]{TSongTable.fsn.value(), TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value(), TSongTable.release_date.value()};
        synchronized (iDbLock) {
          // Rows come one per song rather than grouped, since the fsn of each song is needed for
          // the merge against the cache.
          cursor = iDb.query("song_table", columnsToReturn, whereClause, null, null, null, TSongTable.fsn.value());
        }
        Cursor cursor2 = cursor;

        List<LibraryAlbum> notDownloadedLibraryAlbums = new ArrayList<LibraryAlbum>();

        if (cursor2 != null) {
          cursor2.moveToFirst();
          int currentFsnCacheIndex = 0;
          // Same two-pointer walk as convertCursorToLibrarySongsWhichAreNotOnFileSystem, but each
          // kept row becomes an album. An album with three uncached songs therefore yields three
          // entries, which the steps below collapse.
          while (cursor2.isAfterLast() == false && currentFsnCacheIndex < fsnCache.size()) {
            String currentLibrarySongFsn = cursor2.getString(0);
            String currentFsn = fsnCache.get(currentFsnCacheIndex).first;

            if (currentLibrarySongFsn.compareTo(currentFsn) < 0) {
              notDownloadedLibraryAlbums.add(convertCursorToLibraryAlbum(cursor2));
              cursor2.moveToNext();
            } else if (currentLibrarySongFsn.compareTo(currentFsn) > 0) {
              currentFsnCacheIndex++;
            } else {
              cursor2.moveToNext();
              currentFsnCacheIndex++;
            }
          }

          while (cursor2.isAfterLast() == false) {
            notDownloadedLibraryAlbums.add(convertCursorToLibraryAlbum(cursor2));
            cursor2.moveToNext();
          }
          cursor2.close();

          class LibraryAlbumNameElementComparator implements Comparator<LibraryAlbum> {
            @Override
            public int compare(LibraryAlbum object1, LibraryAlbum object2) {
              return object1.getTitle().compareToIgnoreCase(object2.getTitle());
            }
          }
          // Sorting by title ignoring case puts same-titled entries next to each other, which the
          // collapse loop relies on. It uses the same case rule as its equalsIgnoreCase check.
          Collections.sort(notDownloadedLibraryAlbums, new LibraryAlbumNameElementComparator());

          libraryAlbums = new ArrayList<LibraryAlbum>();
          if (notDownloadedLibraryAlbums.size() != 0) {
            libraryAlbums.add(notDownloadedLibraryAlbums.get(0));
          }


          // Folds adjacent entries with equal titles into the first. Example: [Alpha(A), alpha(B),
          // Beta(C)] becomes [Alpha(A, B), Beta(C)]. The first entry's image is kept unless it has
          // none.
          for (int i = 1; i < notDownloadedLibraryAlbums.size(); i++) {
            LibraryAlbum libraryAlbum = libraryAlbums.get(libraryAlbums.size() - 1);
            LibraryAlbum sourceLibraryAlbum = notDownloadedLibraryAlbums.get(i);
            if (libraryAlbum.getTitle().equalsIgnoreCase(sourceLibraryAlbum.getTitle()) == true) {
              if (libraryAlbum.getImageType() == LibraryAlbum.TImageType.EImageTypeNone) {
                libraryAlbum.setImageUrl(sourceLibraryAlbum.getImageLocation());
              }

              for (String artist : sourceLibraryAlbum.getArtists()) {
                libraryAlbum.addArtist(artist);
              }
            } else {
              libraryAlbums.add(sourceLibraryAlbum);
            }
          }

          // Merged albums can hold repeated artists, so each list is deduplicated and the album's
          // artists are rewritten from the result.
          for (LibraryAlbum libraryAlbum : libraryAlbums) {
            List<String> artists = libraryAlbum.getArtists();
            artists = Utils.getUniqueValues(artists);

            libraryAlbum.clearArtists();
            for (String artist : artists) {
              libraryAlbum.addArtist(artist);
            }
          }
        }


        break;
      }
      // No rows back these filters here, so the null result becomes an empty list below.
      case FILTER_SHOW_ON_DEVICE:
        break;
      case FILTER_SHOW_RECENTLY_ADDED:
        break;
    }

    // Guarantees callers a non-null list for every filter.
    if (libraryAlbums == null) {
      libraryAlbums = new ArrayList<LibraryAlbum>(0);
    }

    return libraryAlbums;
  }

  /**
   * An empty id matches only rows whose artists column is exactly "", which is what tracks with a
   * null artist store. Any other id is matched as a LIKE substring, so "Ann" also selects rows
   * whose artists are "Annie/Bob". SQLite's LIKE ignores ASCII case by default. The rows then go
   * through the same album folding as getLibraryAlbums.
   */
  public List<LibraryAlbum> getLibraryAlbumsByArtist(StorageSource storageSource) {
    List<LibraryAlbum> libraryAlbums = new ArrayList<LibraryAlbum>();
    Cursor cursor;
    synchronized (iDbLock) {
      String groupByClause = String.format("%s,%s,%s", TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value());
      String orderByClause = String.format("%s,%s", TSongTable.album.value(), TSongTable.artists.value());
      String[] columnsToReturn = {TSongTable.album.value(), TSongTable.imageUrl.value(), TSongTable.artists.value(), TSongTable.release_date.value()};

      String selection;
      String[] selectionArgs;
      if (storageSource.getId().length() == 0) {
        selection = String.format("%s = ?", TSongTable.artists.value());
        selectionArgs = new String[]{""};
      } else {
        selection = String.format("%s like ?", TSongTable.artists.value());
        selectionArgs = new String[]{String.format("%%%s%%", storageSource.getId())};
      }

      cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, groupByClause, null, orderByClause);
    }
    cursor.moveToFirst();
    libraryAlbums = convertCursorToAlbums(cursor);
    cursor.close();
    return libraryAlbums;
  }

  /**
   * The LIKE query only narrows the rows. The exact artist is then chosen among the split names,
   * ignoring case. Example: id "Ann" with rows "Annie/Bob" and "Ann/Carl" gives the candidates
   * Annie, Bob, Ann and Carl, and Ann is returned. An empty id selects rows whose column is "",
   * which split into no names, so the result is null.
   */
  public LibraryArtist getLibraryArtist(StorageSource source) {
    String selection;
    Cursor cursor;
    synchronized (iDbLock) {
      String[] selectionArgs;
      if (source.getId().length() == 0) {
        selection = String.format("%s = ?", TSongTable.artists.value());
        selectionArgs = new String[]{""};
      } else {
        selection = String.format("%s like ?", TSongTable.artists.value());
        selectionArgs = new String[]{String.format("%%%s%%", source.getId())};
      }

      String[] columns = {TSongTable.artists.value()};
      cursor = iDb.query("song_table", columns, selection, selectionArgs, null, null, null);
    }
    cursor.moveToFirst();
    List<LibraryArtist> libraryArtist = convertCursorToLibraryArtists(cursor);
    cursor.close();
    LibraryArtist returnLibraryArtist = null;
    for (int i = 0; i < libraryArtist.size(); i++) {
      if (libraryArtist.get(i).getName() != null && libraryArtist.get(i).getName().equalsIgnoreCase(source.getId()) == true) {
        returnLibraryArtist = libraryArtist.get(i);
        break;
      }
    }
    return returnLibraryArtist;
  }

  /**
   * Collects distinct artist names across the rows each filter selects, using the same filter
   * rules as getLibraryAlbums. Only the not-downloaded branch uses fsnCache, which it sorts in
   * place. Filters with no branch of their own return an empty list.
   */
  public List<LibraryArtist> getLibraryArtists(StorageManager.Filter filter, List<Pair<String, String>> fsnCache) {
    List<LibraryArtist> libraryArtists = null;
    Cursor cursor = null;
    String selection;
    String[] columnsToReturn;

    switch (filter) {
      case FILTER_SHOW_ALL:
      case FILTER_SHOW_FLYTE_SONGS: {
        columnsToReturn = new String[]{TSongTable.artists.value()};
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, null, null, null, null, null);
        }
        if (cursor != null) {
          cursor.moveToFirst();
          libraryArtists = convertCursorToLibraryArtists(cursor);
          cursor.close();
        }

        break;
      }
      case FILTER_SHOW_DOWNLOADING_SONGS: {
        columnsToReturn = new String[]{TSongTable.artists.value()};
        String fsnWhereClause1 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "downloading");
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "waiting");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "resuming");
        String fsnWhereClause4 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "starting");
        selection = String.format(Locale.US, "%s OR %s OR %s OR %s", fsnWhereClause1, fsnWhereClause2, fsnWhereClause3, fsnWhereClause4);
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, null, null, null, null);
        }
        if (cursor != null) {
          cursor.moveToFirst();
          libraryArtists = convertCursorToLibraryArtists(cursor);
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_NOT_DOWNLOADED: {
        class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
          @Override
          public int compare(Pair<String, String> object1, Pair<String, String> object2) {
            return object1.first.compareTo(object2.first);
          }
        }

        Collections.sort(fsnCache, new FsnCacheElementComparator());

        String fsnWhereClause1 = String.format(Locale.US, "%s IS NULL", TSongTable.download_status.value());
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "paused");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "error_autoresume");
        selection = String.format(Locale.US, "%s OR %s OR %s", fsnWhereClause1, fsnWhereClause2, fsnWhereClause3);
        // The fsn goes in column 0 for the merge, so the artists column is read from column 1
        // below.
        columnsToReturn = new String[]{TSongTable.fsn.value(), TSongTable.artists.value()};
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, null, null, null, TSongTable.fsn.value());
        }
        Cursor cursor2 = cursor;

        if (cursor2 != null) {
          cursor2.moveToFirst();
          List<String> allArtists = new ArrayList<String>();
          int currentFsnCacheIndex = 0;
          // Same sorted merge against the cache. Only the artists column of each kept row is split
          // and gathered. Deduplication happens once, after both loops.
          while (cursor2.isAfterLast() == false && currentFsnCacheIndex < fsnCache.size()) {
            String currentLibrarySongFsn = cursor2.getString(0);
            String currentFsn = fsnCache.get(currentFsnCacheIndex).first;

            if (currentLibrarySongFsn.compareTo(currentFsn) < 0) {
              List<String> artists = convertArtistColToArtists(cursor2.getString(1));
              allArtists.addAll(artists);
              cursor2.moveToNext();
            } else if (currentLibrarySongFsn.compareTo(currentFsn) > 0) {
              currentFsnCacheIndex++;
            } else {
              cursor2.moveToNext();
              currentFsnCacheIndex++;
            }
          }

          while (cursor2.isAfterLast() == false) {
            List<String> artists = convertArtistColToArtists(cursor2.getString(1));
            allArtists.addAll(artists);
            cursor2.moveToNext();
          }

          allArtists = Utils.getUniqueValues(allArtists);
          cursor2.close();

          libraryArtists = convertStringListToLibraryArtist(allArtists);
        }
        break;
      }
      case FILTER_SHOW_ON_DEVICE:
        break;
      case FILTER_SHOW_RECENTLY_ADDED:
        break;
    }

    if (libraryArtists == null) {
      libraryArtists = new ArrayList<LibraryArtist>(0);
    }

    return libraryArtists;
  }

  /**
   * Returns the given fsns that exist in song_table, in ascending order rather than input order.
   * The input is copied before sorting, so the caller's list is not changed. Example: input [c, a,
   * z] with table fsns [a, b, c] returns [a, c]. A duplicated input fsn is reported once per
   * matching table row.
   */
  public List<String> getLibrarySongs(List<String> fsns) {
    List<String> existingFsns = new ArrayList<String>();
    List<String> sortedFsns = new ArrayList<String>(fsns);
    Collections.sort(sortedFsns);

    String[] columnsToReturn;
    Cursor cursor;
    columnsToReturn = new String[]{TSongTable.fsn.value()};
    synchronized (iDbLock) {
      cursor = iDb.query("song_table", columnsToReturn, null, null, null, null, TSongTable.fsn.value());
    }
    if (cursor != null) {
      cursor.moveToFirst();
      int currentFsnIndex = 0;
      while (cursor.isAfterLast() == false && currentFsnIndex < sortedFsns.size()) {
        String currentLibrarySongFsn = cursor.getString(0);
        String currentFsn = sortedFsns.get(currentFsnIndex);

        // The table fsn is smaller, so it is not among the inputs; only the cursor moves.
        if (currentLibrarySongFsn.compareTo(currentFsn) < 0) {
          cursor.moveToNext();
        } else if (currentLibrarySongFsn.compareTo(currentFsn) > 0) {
          currentFsnIndex++;
        } else {
          existingFsns.add(currentLibrarySongFsn);
          cursor.moveToNext();
          currentFsnIndex++;
        }
      }

      cursor.close();
    }
    return existingFsns;
  }


  /**
   * FILTER_SHOW_ALL and FILTER_SHOW_FLYTE_SONGS return every song, unordered. The downloading
   * filter keeps the four active statuses. The not-downloaded filter keeps null, paused or
   * error_autoresume rows absent from the cache, in fsn order. The on-device and recently-added
   * filters return an empty list. Any other value throws IllegalArgumentException.
   */
  public List<LibrarySong> getLibrarySongs(List<Pair<String, String>> fsnCache, StorageManager.Filter filter) {
    List<LibrarySong> librarySongs = new ArrayList<LibrarySong>();
    String whereClause;
    Cursor cursor;
    String columnsToReturn[] = new String[]{TSongTable.fsn.value(), TSongTable.name.value(), TSongTable.artists.value(), TSongTable.album.value(), TSongTable.downloadPending.value()};
    switch (filter) {
      case FILTER_SHOW_ALL:
      case FILTER_SHOW_FLYTE_SONGS: {
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, null, null, null, null, null);
        }
        if (cursor != null) {
          cursor.moveToFirst();
          while (cursor.isAfterLast() == false) {
            librarySongs.add(convertCursorToLibrarySong(cursor));
            cursor.moveToNext();
          }
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_DOWNLOADING_SONGS: {
        String fsnWhereClause1 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "downloading");
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "waiting");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "resuming");
        String fsnWhereClause4 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "starting");
        whereClause = String.format(Locale.US, "%s OR %s OR %s OR %s", fsnWhereClause1, fsnWhereClause2, fsnWhereClause3, fsnWhereClause4);
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, whereClause, null, null, null, null);
        }
        if (cursor != null) {
          cursor.moveToFirst();
          while (cursor.isAfterLast() == false) {
            librarySongs.add(convertCursorToLibrarySong(cursor));
            cursor.moveToNext();
          }
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_NOT_DOWNLOADED: {
        synchronized (iDbLock) {
          String fsnWhereClause1 = String.format(Locale.US, "%s IS NULL", TSongTable.download_status.value());
          String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "paused");
          String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "error_autoresume");
          whereClause = String.format(Locale.US, "%s OR %s OR %s", fsnWhereClause1, fsnWhereClause2, fsnWhereClause3);
          columnsToReturn = new String[]{TSongTable.fsn.value(), TSongTable.name.value(), TSongTable.artists.value(), TSongTable.album.value(), TSongTable.downloadPending.value()};
          // ORDER BY fsn is required by the merge that follows.
          cursor = iDb.query("song_table", columnsToReturn, whereClause, null, null, null, TSongTable.fsn.value());
        }
        // Sorts the caller's cache list in place so the merge can walk it alongside the
        // fsn-ordered cursor.
        sortFsnList(fsnCache);
        convertCursorToLibrarySongsWhichAreNotOnFileSystem(fsnCache, librarySongs, cursor);
        break;
      }
      case FILTER_SHOW_ON_DEVICE:
        break;
      case FILTER_SHOW_RECENTLY_ADDED:
        break;
      default:
        throw new IllegalArgumentException();
    }


    return librarySongs;
  }

  /**
   * Same filters as getLibrarySongs, limited to rows whose album column equals the source id
   * exactly. The id is the raw album name, as set by the album builders.
   */
  public List<LibrarySong> getLibrarySongsByAlbum(StorageSource source, StorageManager.Filter filter, List<Pair<String, String>> fsnCache) {
    List<LibrarySong> librarySongs = new ArrayList<LibrarySong>();
    String selection;
    Cursor cursor;
    String columnsToReturn[] = new String[]{TSongTable.fsn.value(), TSongTable.name.value(), TSongTable.artists.value(), TSongTable.album.value(), TSongTable.downloadPending.value()};

    switch (filter) {
      case FILTER_SHOW_ALL:
      case FILTER_SHOW_FLYTE_SONGS: {
        selection = String.format("%s=?", TSongTable.album.value());
        String[] selectionArgs = {source.getId()};
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, null, null, null);
        }

        if (cursor != null) {
          cursor.moveToFirst();
          while (cursor.isAfterLast() == false) {
            librarySongs.add(convertCursorToLibrarySong(cursor));
            cursor.moveToNext();
          }
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_DOWNLOADING_SONGS: {
        String fsnWhereClause1 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "downloading");
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "waiting");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "resuming");
        String fsnWhereClause4 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "starting");
        // The parentheses matter: AND binds tighter than OR, so without them the album condition
        // would apply only to the first status.
        selection = String.format(Locale.US, "%s=? AND (%s OR %s OR %s OR %s)", TSongTable.album.value(), fsnWhereClause1, fsnWhereClause2, fsnWhereClause3, fsnWhereClause4);
        String[] selectionArgs = {source.getId()};

        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, null, null, null);
        }

        if (cursor != null) {
          cursor.moveToFirst();
          while (cursor.isAfterLast() == false) {
            librarySongs.add(convertCursorToLibrarySong(cursor));
            cursor.moveToNext();
          }
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_NOT_DOWNLOADED: {
        String fsnWhereClause1 = String.format(Locale.US, "%s IS NULL", TSongTable.download_status.value());
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "paused");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "error_autoresume");
        // Again parenthesised, so that all three status cases stay inside the album condition.
        selection = String.format(Locale.US, "%s=? AND (%s OR %s OR %s)", TSongTable.album.value(), fsnWhereClause1, fsnWhereClause2, fsnWhereClause3);
        String[] selectionArgs = {source.getId()};
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, null, null, TSongTable.fsn.value());
        }

        sortFsnList(fsnCache);
        convertCursorToLibrarySongsWhichAreNotOnFileSystem(fsnCache, librarySongs, cursor);
        break;
      }
      case FILTER_SHOW_ON_DEVICE:
        break;
      case FILTER_SHOW_RECENTLY_ADDED:
        break;
      default:
        throw new IllegalArgumentException("Unsupported filter type");
    }

    return librarySongs;
  }

  /**
   * Same filters as getLibrarySongs, limited by artist. An empty id matches the stored "" exactly,
   * and any other id matches as a LIKE substring, so songs of an artist whose name contains the id
   * are included too.
   */
  public List<LibrarySong> getLibrarySongsByArtist(StorageSource source, StorageManager.Filter filter, List<Pair<String, String>> fsnCache) {
    List<LibrarySong> librarySongs = new ArrayList<LibrarySong>();
    Cursor cursor;
    String columnsToReturn[] = new String[]{TSongTable.fsn.value(), TSongTable.name.value(), TSongTable.artists.value(), TSongTable.album.value(), TSongTable.downloadPending.value()};

    switch (filter) {
      case FILTER_SHOW_ALL:
      case FILTER_SHOW_FLYTE_SONGS: {

        String selection;
        String selectionArgs[];
        if (source.getId().length() == 0) {
          selection = String.format("%s = ?", TSongTable.artists.value());
          selectionArgs = new String[]{""};
        } else {
          selection = String.format("%s like ?", TSongTable.artists.value());
          selectionArgs = new String[]{String.format("%%%s%%", source.getId())};
        }

        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, null, null, null);
        }

        if (cursor != null) {
          cursor.moveToFirst();
          while (cursor.isAfterLast() == false) {
            librarySongs.add(convertCursorToLibrarySong(cursor));
            cursor.moveToNext();
          }
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_DOWNLOADING_SONGS: {
        String fsnWhereClause1 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "downloading");
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "waiting");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "resuming");
        String fsnWhereClause4 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "starting");
        String selection;
        String selectionArgs[];
        if (source.getId().length() == 0) {
          // Locale.US is used here, while the non-empty branch formats without it. The strings are
          // plain column names and literals, so both produce the same clause.
          selection = String.format(Locale.US, "%s = ? AND (%s OR %s OR %s OR %s)", TSongTable.artists.value(), fsnWhereClause1, fsnWhereClause2, fsnWhereClause3, fsnWhereClause4);
          selectionArgs = new String[]{""};
        } else {
          selection = String.format("%s like ? AND (%s OR %s OR %s OR %s)", TSongTable.artists.value(), fsnWhereClause1, fsnWhereClause2, fsnWhereClause3, fsnWhereClause4);
          selectionArgs = new String[]{String.format("%%%s%%", source.getId())};
        }
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, null, null, null);
        }
        if (cursor != null) {
          cursor.moveToFirst();
          while (cursor.isAfterLast() == false) {
            librarySongs.add(convertCursorToLibrarySong(cursor));
            cursor.moveToNext();
          }
          cursor.close();
        }
        break;
      }
      case FILTER_SHOW_NOT_DOWNLOADED: {
        String fsnWhereClause1 = String.format(Locale.US, "%s IS NULL", TSongTable.download_status.value());
        String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "paused");
        String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "error_autoresume");
        String selection;
        String selectionArgs[];
        if (source.getId().length() == 0) {
          selection = String.format(Locale.US, "%s = ? AND (%s OR %s OR %s)", TSongTable.artists.value(), fsnWhereClause1, fsnWhereClause2, fsnWhereClause3);
          selectionArgs = new String[]{""};
        } else {
          // The status alternatives are parenthesised so the artist condition applies to each of
          // them.
          selection = String.format(Locale.US, "%s like ? AND (%s OR %s OR %s)", TSongTable.artists.value(), fsnWhereClause1, fsnWhereClause2, fsnWhereClause3);
          selectionArgs = new String[]{String.format("%%%s%%", source.getId())};
        }
        synchronized (iDbLock) {
          cursor = iDb.query("song_table", columnsToReturn, selection, selectionArgs, null, null, TSongTable.fsn.value());
        }
        sortFsnList(fsnCache);
        convertCursorToLibrarySongsWhichAreNotOnFileSystem(fsnCache, librarySongs, cursor);
        break;
      }
      case FILTER_SHOW_ON_DEVICE:
        break;
      case FILTER_SHOW_RECENTLY_ADDED:
        break;
      default:
        throw new IllegalArgumentException("Unsupported filter type");
    }

    return librarySongs;
  }

  /**
   * Returns pending-download entries for songs whose status is null, paused or error_autoresume
   * and whose fsn is not cached. The fsn-ordered result of the merge is re-sorted by title with
   * case-sensitive compareTo, so "Zed" sorts before "alpha". The caller's cache list is sorted in
   * place.
   */
  public List<PendingDownloadSong> getNotDownloadedPendingSongs(List<Pair<String, String>> fsnCache, String auxiliaryData) {
    List<PendingDownloadSong> notDownloadedPendingSongs = new ArrayList<PendingDownloadSong>();
    String fsnWhereClause1 = String.format(Locale.US, "%s IS NULL", TSongTable.download_status.value());
    String fsnWhereClause2 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "paused");
    String fsnWhereClause3 = String.format(Locale.US, "%s='%s'", TSongTable.download_status.value(), "error_autoresume");
    String selection = String.format(Locale.US, "%s OR %s OR %s", fsnWhereClause1, fsnWhereClause2, fsnWhereClause3);
    Cursor cursor;
    synchronized (iDbLock) {
      String[] columnsToReturn = new String[]{TSongTable.fsn.value(), TSongTable.name.value(), TSongTable.imageUrl.value(), TSongTable.downloadUrl.value(), TSongTable.duration.value(), TSongTable.language.value(), TSongTable.label.value()};
      cursor = iDb.query("song_table", columnsToReturn, selection, null, null, null, TSongTable.fsn.value());
    }
    sortFsnList(fsnCache);
    convertCursorToPendingSongsWhichAreNotOnFileSystem(fsnCache, notDownloadedPendingSongs, auxiliaryData, cursor);

    Collections.sort(notDownloadedPendingSongs, new Comparator<PendingDownloadSong>() {
      @Override
      public int compare(PendingDownloadSong lhs, PendingDownloadSong rhs) {
        return lhs.getTitle().compareTo(rhs.getTitle());
      }
    });

    return notDownloadedPendingSongs;
  }

  /**
   * Looks up a single source through the list variant. The result is null when the fsn has no row
   * or auxiliaryData is null.
   */
  public PendingDownloadSong getPendingDownloadSong(StorageSource storageSource, String auxiliaryData) {
    List<StorageSource> storageSources = Arrays.asList(storageSource);
    List<PendingDownloadSong> pendingDownloadSongs = getPendingDownloadSongs(storageSources, auxiliaryData);
    PendingDownloadSong pendingDownloadSong = null;
    if (pendingDownloadSongs.size() >= 1) {
      pendingDownloadSong = pendingDownloadSongs.get(0);
    }
    return pendingDownloadSong;
  }

  /**
   * A null auxiliaryData returns an empty list without querying. Otherwise every source id is
   * bound in one IN clause on fsn, and the rows come back ordered by name. Each is read in the
   * same column order as convertCursorToPendingSong, with auxiliaryData attached to every song.
   */
  public List<PendingDownloadSong> getPendingDownloadSongs(List<StorageSource> storageSources, String auxiliaryData) {
    List<PendingDownloadSong> pendingDownloadSongs = new ArrayList<PendingDownloadSong>();
    if (auxiliaryData != null) {
      Cursor songsCursor;
      String songsCursorWhereClause;
      synchronized (iDbLock) {
        List<String> fsn = new ArrayList<String>();
        for (int i = 0; i < storageSources.size(); i++) {
          fsn.add(storageSources.get(i).getId());
        }

        songsCursorWhereClause = QueryBuilder.buildInClause(TSongTable.fsn.value(), fsn);
        String[] columnsToReturn = new String[]{TSongTable.fsn.value(), TSongTable.name.value(), TSongTable.imageUrl.value(), TSongTable.downloadUrl.value(), TSongTable.duration.value(), TSongTable.language.value(), TSongTable.label.value()};
        songsCursor = iDb.query("song_table", columnsToReturn, songsCursorWhereClause, fsn.toArray(new String[0]), null, null, TSongTable.name.value());
      }
      if (songsCursor != null) {
        songsCursor.moveToFirst();
        while (songsCursor.isAfterLast() == false) {
          PendingDownloadSong pendingSong = new PendingDownloadSong(songsCursor.getString(1), auxiliaryData);
          pendingSong.setDownloadUrl(songsCursor.getString(3));
          pendingSong.setFsn(songsCursor.getString(0));
          pendingSong.setImageUrl(songsCursor.getString(2));
          pendingSong.setDuration(songsCursor.getInt(4));
          pendingSong.setLanguage(songsCursor.getString(5));
          pendingSong.setLabel(songsCursor.getString(6));
          pendingDownloadSongs.add(pendingSong);
          songsCursor.moveToNext();
        }
      }
      songsCursor.close();
    }

    return pendingDownloadSongs;
  }

  /**
   * Returns the row as ContentValues, with the same thirteen keys that convertTrackToContentValues
   * writes, or null when no row has this fsn. The download status and bitrate columns are not
   * included.
   */
  public ContentValues getTrack(String fsn) {
    String selection = String.format("%s=?", TSongTable.fsn.value());
    String[] selectionArgs = new String[]{fsn};
    Cursor trackCursor;
    synchronized (iDbLock) {
      String[] columns = new String[]{
              TSongTable.fsn.value(),
              TSongTable.name.value(),
              TSongTable.album.value(),
              TSongTable.imageUrl.value(),
              TSongTable.artists.value(),
              TSongTable.downloadUrl.value(),
              TSongTable.downloadPending.value(),
              TSongTable.downloadTotal.value(),
              TSongTable.duration.value(),
              TSongTable.language.value(),
              TSongTable.label.value(),
              TSongTable.release_date.value(),
              TSongTable.isFresh.value()
      };

      trackCursor = iDb.query("song_table", columns, selection, selectionArgs, null, null, null);
    }

    ContentValues track = null;
    // moveToFirst returns false on an empty result, which leaves the result null.
    if (trackCursor.moveToFirst()) {
      track = new ContentValues();

      track.put(TSongTable.fsn.value(), trackCursor.getString(0));
      track.put(TSongTable.name.value(), trackCursor.getString(1));
      track.put(TSongTable.album.value(), trackCursor.getString(2));
      track.put(TSongTable.imageUrl.value(), trackCursor.getString(3));
      track.put(TSongTable.artists.value(), trackCursor.getString(4));
      track.put(TSongTable.downloadUrl.value(), trackCursor.getString(5));
      track.put(TSongTable.downloadPending.value(), trackCursor.getInt(6));
      track.put(TSongTable.downloadTotal.value(), trackCursor.getInt(7));
      track.put(TSongTable.duration.value(), trackCursor.getInt(8));

      track.put(TSongTable.language.value(), trackCursor.getString(9));
      track.put(TSongTable.label.value(), trackCursor.getString(10));
      track.put(TSongTable.release_date.value(), trackCursor.getString(11));
      track.put(TSongTable.isFresh.value(), trackCursor.getInt(12));
    }
    trackCursor.close();

    return track;
  }

  /**
   * Returns the new row id, or -1 when the insert fails. inFs is stored as a boolean value, and
   * the cleanup methods select it with "0" for false.
   */
  public long insertFsnCacheTableRow(String fsn, String filePath, boolean inFs) {
    ContentValues values = new ContentValues();
    values.put(TFsnCacheTable.fsn.value(), fsn);
    values.put(TFsnCacheTable.filePath.value(), filePath);
    values.put(TFsnCacheTable.inFs.value(), inFs);

    synchronized (iDbLock) {
      return iDb.insert("fsn_cache_table", null, values);
    }

  }

  /**
   * True when at least one row has this fsn, since moveToFirst fails only on an empty result.
   */
  public boolean isLibrarySong(String fsn) {
    boolean isLibrarySong = false;
    String[] columns = new String[]{TSongTable.fsn.value()};
    String selection = String.format("%s=?", TSongTable.fsn.value());
    String[] selectionArgs = new String[]{fsn};
    Cursor cursor;
    synchronized (iDbLock) {
      cursor = iDb.query("song_table", columns, selection, selectionArgs, null, null, null);
    }
    if (cursor != null) {
      isLibrarySong = cursor.moveToFirst();
      cursor.close();
    }

    return isLibrarySong;
  }

  /**
   * Must run before every other instance method that touches the database, because it is the only
   * place iDb is assigned.
   */
  public void open() {
    synchronized (iDbLock) {
      iDb = iDbHelper.getWritableDatabase();
    }
  }

  /**
   * First step of a cache refresh: every row is marked not in the file system. Rows re-marked
   * afterwards survive finalizeFsnCacheTableAfterUpdate, and the rest are deleted.
   */
  public void prepareFsnCacheTableForUpdate() {
    ContentValues values = new ContentValues();
    values.put(TFsnCacheTable.inFs.value(), false);
    synchronized (iDbLock) {
      iDb.update("fsn_cache_table", values, null, null);
    }
  }

  /**
   * Matches on both fsn and file path and returns the number of rows changed. A result of 0 means
   * no row had that pair, and insertFsnCacheTableRow is the call that adds one.
   */
  public int updateFsnCacheTableRow(String fsn, String filePath, boolean inFs) {
    ContentValues values = new ContentValues();
    values.put(TFsnCacheTable.fsn.value(), fsn);
    values.put(TFsnCacheTable.filePath.value(), filePath);
    values.put(TFsnCacheTable.inFs.value(), inFs);
    String whereClause = String.format("%s=? and %s=?", TFsnCacheTable.fsn.value(), TFsnCacheTable.filePath.value());
    String args[] = new String[]{fsn, filePath};

    synchronized (iDbLock) {
      return iDb.update("fsn_cache_table", values, whereClause, args);
    }
  }

  /**
   * Rewrites every column that convertTrackToContentValues produces, isFresh included, for the row
   * whose fsn equals the track id. The fsn key is removed so the key column itself is not
   * rewritten. Download status and bitrate are untouched because they are not among those values.
   * A missing row changes nothing, and a null track throws IllegalArgumentException.
   */
  public void updateTrack(Track track, int isFresh) {
    if (track != null) {
      ContentValues values = convertTrackToContentValues(track, isFresh);
      values.remove(TSongTable.fsn.value());

      String whereClause = String.format("%s=?", TSongTable.fsn.value());
      String args[] = new String[]{track.getId()};

      synchronized (iDbLock) {
        iDb.update("song_table", values, whereClause, args);
      }
    } else {
      throw new IllegalArgumentException("One or more argument(s) passed are invalid");
    }
  }

  /**
   * Sets both counters as given. Unlike convertTrackToContentValues, the total is not derived from
   * done plus left. An fsn with no row changes nothing and raises no error.
   */
  public void updateTrackDownloadCount(String fsn, int downloadsLeft, int downloadsCount) {
    ContentValues values = new ContentValues();
    values.put(TSongTable.downloadPending.value(), downloadsLeft);
    values.put(TSongTable.downloadTotal.value(), downloadsCount);

    String whereClause = String.format("%s=?", TSongTable.fsn.value());
    String args[] = new String[]{fsn};

    synchronized (iDbLock) {
      iDb.update("song_table", values, whereClause, args);
    }
  }

}
