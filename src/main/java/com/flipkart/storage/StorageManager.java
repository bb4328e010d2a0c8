/*
 * Combines two song stores, reached through MCPStorageManager and LibraryStorageManager, into
 * merged library views and player songs. Each StorageId carries a list of StorageSource entries.
 * Public methods scan that list for the entry whose source type equals a manager's SOURCE_TYPE,
 * query that manager, and when both stores answer, merge the results with sort-then-two-pointer
 * passes keyed by FSN or by case-insensitive title. The FSN cache is a list of (FSN, file path)
 * pairs read from LibraryStorageManager, and it links the two stores; getFsnCache reads it again
 * on every call. Each LibraryStorageManager use is bracketed by open and a close in finally, while
 * MCPStorageManager instances are created per call with no open step.
 */
package com.flipkart.storage;

import android.content.Context;
import android.util.Pair;

import com.flipkart.commonlib.Logger;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.storage.components.LibraryAlbum;
import com.flipkart.storage.components.LibraryArtist;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.storage.components.StorageElement;
import com.flipkart.storage.components.StorageSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StorageManager {

    /**
     * Song-list filters that are handed through unchanged to the stores' query methods. Each
     * constant pairs a numeric code with a human-readable label, read back through code() and
     * message().
     */
    public enum Filter {
        FILTER_SHOW_ALL(0, "All Songs"),
        FILTER_SHOW_DOWNLOADING_SONGS(1, "Downloading Now"),
        FILTER_SHOW_FLYTE_SONGS(2, "Flyte Songs"),
        FILTER_SHOW_NOT_DOWNLOADED(3, "Not Downloaded"),
        FILTER_SHOW_RECENTLY_ADDED(4, "Recently Added"),
        FILTER_SHOW_ON_DEVICE(5, "On Device");

        private int code;
        private String message;

        Filter(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int code() {
            return code;
        }

        public String message() {
            return message;
        }


    }

    /**
     * Returns true as soon as any source of the first id matches any source of the second on id,
     * vertical and source type; the two ids need not share all their sources. Example: sources [A,
     * B] and [B, C] count as equal because B is common. If either list is empty the loops never
     * run and the result is false.
     */
    public static boolean areStorageIdsEqual(StorageId storageId1, StorageId storageId2) {
        boolean equalityFlag;
        equalityFlag = false;
        List<StorageSource> sources1 = storageId1.getSources();
        List<StorageSource> sources2 = storageId2.getSources();
        // The !equalityFlag guard in both loop conditions ends the scan at the first match. The
        // worst case is sources1.size() times sources2.size() comparisons.
        for (int i = 0; i < sources1.size() && !equalityFlag; ++i) {
            for (int j = 0; j < sources2.size() && !equalityFlag; ++j) {
                if (sources1.get(i).getId().equals(sources2.get(j).getId()) &&
                        sources1.get(i).getVertical().equals(sources2.get(j).getVertical()) &&
                        sources1.get(i).getStorageSource().equals(sources2.get(j).getStorageSource())) {
                    equalityFlag = true;
                }
            }
        }
        return equalityFlag;
    }

    /**
     * Linear scan comparing the same three fields as areStorageIdsEqual. Object identity plays no
     * part, so a separately built StorageSource with equal fields counts as contained.
     */
    public static boolean containsStorageSource(StorageId storageId, StorageSource storageSource) {
        boolean containsFlag = false;
        List<StorageSource> sources = storageId.getSources();
        for (int i = 0; i < sources.size(); i++) {
            StorageSource tmpStorageSource = sources.get(i);
            if (tmpStorageSource.getId().equals(storageSource.getId()) &&
                    tmpStorageSource.getVertical().equals(storageSource.getVertical()) &&
                    tmpStorageSource.getStorageSource().equals(storageSource.getStorageSource())) {
                containsFlag = true;
                break;
            }
        }
        return containsFlag;
    }

    /**
     * Builds a PlayerSong only when the library song has a source of
     * MCPStorageManager.SOURCE_TYPE, and returns null otherwise. The result copies title, album
     * and artists. Its new StorageId holds just that one source, so the song's other sources, such
     * as a library-store entry, are not carried over.
     */
    public static PlayerSong convertLibrarySongToPlayerSong(LibrarySong librarySong) {
        StorageSource storageSource = null;
        List<StorageSource> sources = librarySong.getStorageId().getSources();
        for (int i = 0; i < sources.size(); i++) {
            // The first matching source is taken and the break skips any later source of the same
            // type.
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                storageSource = sources.get(i);
                break;
            }
        }
        if (storageSource != null) {
            PlayerSong playerSong;
            playerSong = new PlayerSong(librarySong.getTitle());
            playerSong.setAlbumName(librarySong.getAlbumName());
            List<String> artists = librarySong.getArtists();
            for (int i = 0; i < artists.size(); i++) {
                playerSong.addArtist(artists.get(i));
            }
            // Duration and file path are set to fixed values, 0 and null, rather than copied from
            // the LibrarySong.
            playerSong.setDuration(0L);
            playerSong.setFilePath(null);
            List<StorageSource> storageSources = new ArrayList<StorageSource>();
            storageSources.add(storageSource);
            playerSong.setStorageId(new StorageId(storageSources));
            return playerSong;
        } else {
            return null;
        }
    }

    /**
     * Fetches the songs for all given sources in a single MCPStorageManager query, then reorders
     * them to follow the input order. The reordering binary-searches the fetched list by numeric
     * source id, so it relies on that query returning songs sorted ascending by the id of their
     * first source. Sources with no fetched song are skipped, so the result can be shorter than
     * the input. A source that appears twice in the input yields the same PlayerSong object twice.
     */
    public static List<PlayerSong> convertStorageSourcesToPlayerSongs(List<StorageSource> storageSources, Context context) {
        MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
        // The timestamps t1 to t4 only feed the two verbose log lines and have no effect on the
        // result.
        long t1 = System.currentTimeMillis();
        List<PlayerSong> playerSongs = mcpStorageManager.getPlayerSongsByStorageSources(storageSources);
        long t2 = System.currentTimeMillis();
        Logger.verbose("convertStorageSourcesToPlayerSongs", String.format(Locale.US, "%d mSeconds for fetching %s songs from DB", t2 - t1, storageSources.size()));


        List<PlayerSong> arrangedSongs = new ArrayList<PlayerSong>();
        long t3 = System.currentTimeMillis();
        for (int i = 0; i < storageSources.size(); i++) {
            // Example: fetched ids [3, 7, 9] and input order [9, 3] give [song 9, song 3], and
            // song 7 is dropped because no input asked for it.
            int index = findStorageSourceInPlayerSongs(playerSongs, storageSources.get(i));
            if (index == -1) {
                continue;
            } else {
                arrangedSongs.add(playerSongs.get(index));
            }
        }
        long t4 = System.currentTimeMillis();
        Logger.verbose("convertStorageSourcesToPlayerSongs", String.format(Locale.US, "%d mSeconds for arranging %s songs from DB", t4 - t3, storageSources.size()));
        return arrangedSongs;
    }

    /**
     * Accepts any list whose elements are StorageElement instances. Because T is unchecked, the
     * cast throws ClassCastException for any other element type. Only the first MCPStorageManager
     * source of each element is collected, and elements without one are dropped. The order of the
     * collected sources sets the order of the returned songs.
     */
    public static <T> List<PlayerSong> convertToPlayerSongs(List<T> storageElements, Context context) {
        List<StorageSource> storageSources = new ArrayList<StorageSource>();
        for (int i = 0; i < storageElements.size(); i++) {
            StorageElement storageElement = (StorageElement) (storageElements.get(i));

            StorageId storageId = storageElement.getStorageId();
            List<StorageSource> sources = storageId.getSources();
            for (int j = 0; j < sources.size(); j++) {
                if (sources.get(j).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                    storageSources.add(sources.get(j));
                    break;
                }
            }
        }
        return convertStorageSourcesToPlayerSongs(storageSources, context);
    }

    /**
     * Removes a song in three steps: resolve its file path through MCPStorageManager, delete the
     * FSN cache row for that path, then delete the song record and, only if that reports success,
     * the file on disk. True means the record deletion succeeded. With no MCP source, or no path
     * known for it, nothing is touched and false is returned.
     */
    public static boolean deleteSongFromDevice(LibrarySong librarySong, Context context) {
        StorageSource storageSource = null;
        boolean deleteFlag = false;
        List<StorageSource> sources = librarySong.getStorageId().getSources();
        // This loop has no break, unlike the similar scans in this class, so if several sources
        // share MCPStorageManager.SOURCE_TYPE the last one is used.
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                storageSource = sources.get(i);
            }
        }
        if (storageSource != null) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            String path = null;
            try {
                path = mcpStorageManager.getFilePath(storageSource);
                if (path != null) {
                    // The cache row is deleted before deleteSong runs, so the row is already gone
                    // even when deleteSong returns false.
                    libraryStorageManager.open();
                    libraryStorageManager.deleteFsnCacheTableRowByFilePath(path);
                    if (mcpStorageManager.deleteSong(storageSource)) {
                        new File(path).delete();
                        deleteFlag = true;
                    }
                }
            } finally {
                libraryStorageManager.close();
            }
        }
        return deleteFlag;
    }

    /**
     * Binary search for an exact file path in a list sorted ascending by String.compareTo of the
     * path; returns the index or -1. The last element is tested first because the loop only ever
     * returns lower, which stays strictly below upper, so index size-1 could not otherwise be
     * returned. Example: paths [a, c, e] with target c: lower 0, upper 2, mid 1; c is not below c,
     * so lower becomes 1, the gap is 1, and index 1 is returned.
     */
    private static int findFilePathInPlayerSongs(List<PlayerSong> playerSongs, String targetFilePath) {
        if (playerSongs.size() == 0)
            return -1;
        else if (playerSongs.get(playerSongs.size() - 1).getFilePath().equals(targetFilePath))
            return playerSongs.size() - 1;
        else {
            int lower = 0;
            int upper = playerSongs.size() - 1;
            int mid;
            // Each step keeps the element at upper above the target once upper has moved, and puts
            // lower only on elements not above it. When the gap shrinks to one, lower is the only
            // candidate left.
            while (upper - lower > 1) {
                mid = lower + (upper - lower) / 2;
                if (targetFilePath.compareTo(playerSongs.get(mid).getFilePath()) < 0)
                    upper = mid;
                else
                    lower = mid;
            }
            return playerSongs.get(lower).getFilePath().equals(targetFilePath) ? lower : -1;
        }
    }

    /**
     * The same bounded binary search as findFilePathInPlayerSongs, keyed on the FSN in each pair's
     * first field. The cache must be sorted by that field with compareTo, which
     * getLibrarySongsFromMCPStorageByFSN does before calling.
     */
    private static int findFsnInFsnCache(List<Pair<String, String>> fsnCache, String targetFsn) {
        if (fsnCache.size() == 0)
            return -1;
        else if (fsnCache.get(fsnCache.size() - 1).first.equals(targetFsn))
            return fsnCache.size() - 1;
        else {
            int lower = 0;
            int upper = fsnCache.size() - 1;
            int mid;
            while (upper - lower > 1) {
                mid = lower + (upper - lower) / 2;
                if (targetFsn.compareTo(fsnCache.get(mid).first) < 0)
                    upper = mid;
                else
                    lower = mid;
            }
            return fsnCache.get(lower).first.equals(targetFsn) ? lower : -1;
        }
    }

    /**
     * Binary search by FSN over songs sorted ascending by FSN, returning the index or -1. Every
     * FSN it compares must be non-null because equals and compareTo are called on them. That is
     * why mergeOfflineOnlineSongs passes only the prefix that ends at
     * findLastNonNullFsnInLibrarySongs.
     */
    private static int findFsnInLibrarySongs(List<LibrarySong> librarySongs, String targetFsn) {
        if (librarySongs.size() == 0)
            return -1;
        else if (librarySongs.get(librarySongs.size() - 1).getFsn().equals(targetFsn))
            return librarySongs.size() - 1;
        else {
            int lower = 0;
            int upper = librarySongs.size() - 1;
            int mid;
            while (upper - lower > 1) {
                mid = lower + (upper - lower) / 2;
                if (targetFsn.compareTo(librarySongs.get(mid).getFsn()) < 0)
                    upper = mid;
                else
                    lower = mid;
            }
            return librarySongs.get(lower).getFsn().equals(targetFsn) ? lower : -1;
        }
    }

    /**
     * Returns the index of the last song with a non-null FSN, for a list sorted so that non-null
     * FSNs come first and nulls last. It returns -1 when the list is empty or its first FSN is
     * null, and size-1 when the last FSN is non-null. Otherwise it binary-searches the boundary.
     * Example: FSNs [a, b, null, null] give lower 0, upper 3; mid 1 is non-null so lower becomes
     * 1; mid 2 is null so upper becomes 2; the result is 1.
     */
    private static int findLastNonNullFsnInLibrarySongs(List<LibrarySong> librarySongs) {
        if (librarySongs.size() == 0)
            return -1;
        else if (librarySongs.get(0).getFsn() == null)
            return -1;
        else if (librarySongs.get(librarySongs.size() - 1).getFsn() == null) {
            int lower = 0;
            int upper = librarySongs.size() - 1;
            int mid;
            // Invariant: index lower always holds a non-null FSN and index upper a null one, so
            // the loop closes on the boundary between them.
            while (upper - lower > 1) {
                mid = lower + (upper - lower) / 2;
                if (librarySongs.get(mid).getFsn() == null)
                    upper = mid;
                else
                    lower = mid;
            }
            return lower;
        } else
            return librarySongs.size() - 1;
    }

    /**
     * Binary search for a source id among player songs, looking only at the first source of each
     * song and comparing ids as parsed longs. The list must be sorted ascending by that numeric
     * id. The numeric comparison matters because string order would place "10" before "2". Ids
     * reaching the loop must be decimal strings that Long.parseLong accepts, or
     * NumberFormatException is thrown. Example: ids [2, 10, 30] with target 10: mid 1 is not
     * greater, so lower becomes 1 and 1 is returned.
     */
    private static int findStorageSourceInPlayerSongs(List<PlayerSong> playerSongs, StorageSource targetSource) {
        if (playerSongs.size() == 0)
            return -1;
        else if (playerSongs.get(playerSongs.size() - 1).getStorageId().getSources().get(0).getId().equals(targetSource.getId()))
            return playerSongs.size() - 1;
        else {
            int lower = 0;
            int upper = playerSongs.size() - 1;
            int mid;
            // The target is parsed once, outside the loop. The last-element check above compares
            // the id strings directly.
            long targetSourceId = Long.parseLong(targetSource.getId());
            while (upper - lower > 1) {
                mid = lower + (upper - lower) / 2;
                if (Long.parseLong(playerSongs.get(mid).getStorageId().getSources().get(0).getId()) > targetSourceId)
                    upper = mid;
                else
                    lower = mid;
            }
            return Long.parseLong(playerSongs.get(lower).getStorageId().getSources().get(0).getId()) == targetSourceId ? lower : -1;
        }
    }

    /**
     * Picks the first MCPStorageManager source of the song and asks that store for an image path.
     * When the song has no such source, null is passed through to the store call unchanged.
     */
    public static String getBitmapPathByPlayerSong(PlayerSong playerSong, Context context) {
        Logger.verbose("getBitmapPathByPlayerSong", "Image requested");
        StorageSource storageSource = null;
        List<StorageSource> sources = playerSong.getStorageId().getSources();
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                storageSource = sources.get(i);
                break;
            }
        }
        MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
        return mcpStorageManager.getBitmapPathByPlayerSong(storageSource);
    }

    /**
     * A single lookup in the library store. The finally block closes the store even if the lookup
     * throws.
     */
    public static String getFsnByFilePath(String filePath, Context context) {
        LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
        try {
            libraryStorageManager.open();
            return libraryStorageManager.getFsnByFilePath(filePath);
        } finally {
            libraryStorageManager.close();
        }
    }

    /**
     * Resolves an FSN from the first MCPStorageManager source, handing MCPStorageManager the full
     * FSN cache to match against. When the id has no such source it returns null without reading
     * the cache.
     */
    public static String getFsnByStorageId(StorageId storageId, Context context) {
        List<StorageSource> sources = storageId.getSources();
        StorageSource source = null;
        for (int k = 0; k < sources.size(); k++) {
            if (sources.get(k).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                source = sources.get(k);
                break;
            }
        }
        if (source != null) {
            List<Pair<String, String>> fsnCache = getFsnCache(context);
            return new MCPStorageManager(context).getFsnByStorageId(source, fsnCache);
        } else
            return null;
    }

    /**
     * Loads the FSN-to-path pairs from the library store. Nothing is kept in this class, so every
     * call reads them again. Several callers sort the returned list in place before searching it.
     */
    private static List<Pair<String, String>> getFsnCache(Context context) {
        LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
        List<Pair<String, String>> fsnCache;
        libraryStorageManager.open();
        try {
            fsnCache = libraryStorageManager.getFsnCache();
        } finally {
            libraryStorageManager.close();
        }
        return fsnCache;
    }

    /**
     * Looks up an album in whichever stores the id names, and merges the two results when both are
     * named. Since the scan has no break, the last source of each type wins. The cases are:
     * neither source gives null; only the library source gives the library album; both give the
     * MCP album with the library album folded in; only the MCP source gives the MCP album.
     */
    public static LibraryAlbum getLibraryAlbum(StorageId storageId, Context context) throws Exception {
        StorageSource mcpStorageSource = null;
        StorageSource libraryStorageSource = null;
        LibraryAlbum libraryAlbum = null;
        List<StorageSource> sources = storageId.getSources();
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                mcpStorageSource = sources.get(i);
            } else if (sources.get(i).getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
                libraryStorageSource = sources.get(i);
            }
        }
        if (mcpStorageSource == null && libraryStorageSource == null)
            return libraryAlbum;
        else if (mcpStorageSource == null || libraryStorageSource != null) {
            if (mcpStorageSource == null && libraryStorageSource != null) {
                return getLibraryAlbum(libraryStorageSource, context);
            } else {
                // The MCP album is the base that mergeSameLibraryAlbums changes and returns, and
                // the library album supplies extra sources, artists and fallbacks.
                return mergeSameLibraryAlbums(getLibraryAlbum(mcpStorageSource, context), getLibraryAlbum(libraryStorageSource, context));
            }
        } else {
            return getLibraryAlbum(mcpStorageSource, context);
        }
    }

    /**
     * Dispatches on the source type, and a type matching neither SOURCE_TYPE yields null. The
     * library store is opened only around its own lookup and closed in finally. The catch
     * rethrows, so exceptions reach the caller unchanged.
     */
    private static LibraryAlbum getLibraryAlbum(StorageSource storageSource, Context context) throws Exception {
        LibraryAlbum libraryAlbum = null;
        if (storageSource.getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            libraryAlbum = mcpStorageManager.getLibraryAlbum(storageSource);
        } else if (storageSource.getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            try {
                libraryStorageManager.open();
                libraryAlbum = libraryStorageManager.getLibraryAlbum(storageSource);
            } catch (Exception e) {
                throw e;
            } finally {
                libraryStorageManager.close();
            }
        }
        return libraryAlbum;
    }

    /**
     * Queries both stores with the same filter and merges the results by album title, ignoring
     * case. Albums present in both stores become a single entry.
     */
    public static List<LibraryAlbum> getLibraryAlbums(Context context, Filter filter) throws Exception {
        List<LibraryAlbum> mcpStorageAlbums = getLibraryAlbums(MCPStorageManager.SOURCE_TYPE, context, filter);
        List<LibraryAlbum> libraryStorageAlbums = getLibraryAlbums(LibraryStorageManager.SOURCE_TYPE, context, filter);
        return mergeLibraryAlbums(mcpStorageAlbums, libraryStorageAlbums);
    }

    /**
     * Returns one store's albums for a filter. Any string other than MCPStorageManager.SOURCE_TYPE
     * is treated as the library store, which also receives the FSN cache. A null string raises
     * IllegalArgumentException. The cache is read through getFsnCache's own manager instance
     * before this method opens its own.
     */
    private static List<LibraryAlbum> getLibraryAlbums(String storageSource, Context context, Filter filter) throws Exception {
        List<LibraryAlbum> albums = null;
        if (storageSource == null) {
            throw new IllegalArgumentException("Storage source passed as argument is null");
        } else if (storageSource.equals(MCPStorageManager.SOURCE_TYPE)) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            albums = mcpStorageManager.getLibraryAlbums(filter);
        } else {
            List<Pair<String, String>> fsnCache = getFsnCache(context);
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            try {
                libraryStorageManager.open();
                albums = libraryStorageManager.getLibraryAlbums(filter, fsnCache);
            } catch (Exception e) {
                throw e;
            } finally {
                libraryStorageManager.close();
            }
        }
        return albums;
    }

    /**
     * Follows the same branch structure as getLibraryAlbum. It returns null when the id names
     * neither store and a single store's artist when it names one. When it names both, it returns
     * the MCP artist with the library artist's sources appended.
     */
    public static LibraryArtist getLibraryArtist(StorageId storageId, Context context) throws Exception {
        StorageSource mcpStorageSource = null;
        StorageSource libraryStorageSource = null;
        LibraryArtist libraryArtist = null;
        List<StorageSource> sources = storageId.getSources();
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                mcpStorageSource = sources.get(i);
            } else if (sources.get(i).getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
                libraryStorageSource = sources.get(i);
            }
        }
        if (mcpStorageSource == null && libraryStorageSource == null)
            return null;
        else if (mcpStorageSource == null || libraryStorageSource != null) {
            if (mcpStorageSource == null && libraryStorageSource != null) {
                return getLibraryArtist(libraryStorageSource, context);
            } else {
                return mergeSameLibraryArtists(getLibraryArtist(mcpStorageSource, context), getLibraryArtist(libraryStorageSource, context));
            }
        } else {
            return getLibraryArtist(mcpStorageSource, context);
        }
    }

    /**
     * Dispatches on the source type as the album variant does. An unmatched type gives null, and
     * the library store is closed in finally whatever the lookup does.
     */
    private static LibraryArtist getLibraryArtist(StorageSource storageSource, Context context) throws Exception {
        LibraryArtist libraryArtist = null;
        if (storageSource.getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            libraryArtist = mcpStorageManager.getLibraryArtist(storageSource);
        } else if (storageSource.getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            try {
                libraryStorageManager.open();
                libraryArtist = libraryStorageManager.getLibraryArtist(storageSource);
            } catch (Exception e) {
                throw e;
            } finally {
                libraryStorageManager.close();
            }
        }
        return libraryArtist;
    }

    /**
     * Merges both stores' artists by name, ignoring case. A matching pair becomes the MCP-store
     * artist object with the library artist's sources added.
     */
    public static List<LibraryArtist> getLibraryArtists(Context context, Filter filter) throws Exception {
        List<LibraryArtist> mcpStorageArtists = getLibraryArtists(MCPStorageManager.SOURCE_TYPE, context, filter);
        List<LibraryArtist> libraryStorageArtists = getLibraryArtists(LibraryStorageManager.SOURCE_TYPE, context, filter);
        return mergeLibraryArtists(mcpStorageArtists, libraryStorageArtists);
    }

    /**
     * Unlike the album variant there is no null check, so a null source string throws
     * NullPointerException at equals. The FSN cache is read only on the library-store branch.
     */
    private static List<LibraryArtist> getLibraryArtists(String storageSource, Context context, Filter filter) throws Exception {
        List<LibraryArtist> artists = null;
        if (storageSource.equals(MCPStorageManager.SOURCE_TYPE)) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            artists = mcpStorageManager.getLibraryArtists(filter);
        } else {
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            List<Pair<String, String>> fsnCache = getFsnCache(context);
            try {
                libraryStorageManager.open();
                artists = libraryStorageManager.getLibraryArtists(filter, fsnCache);
            } catch (Exception e) {
                throw e;
            } finally {
                libraryStorageManager.close();
            }
        }
        return artists;
    }

    /**
     * Reads songs from both stores, each given the FSN cache, and combines them with
     * mergeLibrarySongs. Songs are paired first by FSN, then by title plus album name, and the
     * result is sorted by title ignoring case.
     */
    public static List<LibrarySong> getLibrarySongs(Context context, Filter filter) throws Exception {
        List<LibrarySong> mcpStorageSongs = getLibrarySongs(MCPStorageManager.SOURCE_TYPE, context, filter);
        List<LibrarySong> libraryStorageSongs = getLibrarySongs(LibraryStorageManager.SOURCE_TYPE, context, filter);
        return mergeLibrarySongs(mcpStorageSongs, libraryStorageSongs);
    }

    /**
     * Here both stores receive the FSN cache, while the album and artist list reads pass it only
     * to the library store. The cache is read before the null check's else branch dispatches on
     * the source string.
     */
    private static List<LibrarySong> getLibrarySongs(String storageSource, Context context, Filter filter) throws Exception {
        List<LibrarySong> songs = null;
        if (storageSource == null) {
            throw new IllegalArgumentException("Storage source passed as argument is null");
        } else {
            List<Pair<String, String>> fsnCache = getFsnCache(context);
            if (storageSource.equals(MCPStorageManager.SOURCE_TYPE)) {
                MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
                songs = mcpStorageManager.getLibrarySongs(fsnCache, filter);
            } else {
                LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
                try {
                    libraryStorageManager.open();
                    songs = libraryStorageManager.getLibrarySongs(fsnCache, filter);
                } catch (Exception e) {
                    throw e;
                } finally {
                    libraryStorageManager.close();
                }
            }
        }
        return songs;
    }

    /**
     * Collects an album's songs from each store the id names and passes them through
     * mergeOfflineOnlineSongs. MCP songs form the offline list and library songs the online list,
     * and an absent side is an empty list rather than null. With neither source, an empty list is
     * returned.
     */
    public static List<LibrarySong> getLibrarySongsByAlbum(StorageId storageId, Context context, Filter filter) throws Exception {
        StorageSource mcpStorageSource = null;
        StorageSource libraryStorageSource = null;
        List<LibrarySong> librarySongs;
        List<StorageSource> sources = storageId.getSources();
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                mcpStorageSource = sources.get(i);
            } else if (sources.get(i).getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
                libraryStorageSource = sources.get(i);
            }
        }
        if (mcpStorageSource == null && libraryStorageSource == null)
            return new ArrayList<LibrarySong>();
        else if (mcpStorageSource == null || libraryStorageSource != null) {
            if (mcpStorageSource == null && libraryStorageSource != null) {
                librarySongs = getLibrarySongsByAlbum(libraryStorageSource, context, filter);
                // Even with no MCP source, the library songs' FSNs are looked up in the MCP store
                // through the FSN cache, so matching MCP-store songs can still join the result.
                return mergeOfflineOnlineSongs(new ArrayList<LibrarySong>(), librarySongs, context);
            } else {
                Logger.verbose("getLibrarySongsByAlbum", "Case when it is a merged album");
                List<LibrarySong> mcpStorageSongs = getLibrarySongsByAlbum(mcpStorageSource, context, filter);
                List<LibrarySong> libraryStorageSongs = getLibrarySongsByAlbum(libraryStorageSource, context, filter);
                return mergeOfflineOnlineSongs(mcpStorageSongs, libraryStorageSongs, context);
            }
        } else {
            librarySongs = getLibrarySongsByAlbum(mcpStorageSource, context, filter);
            return mergeOfflineOnlineSongs(librarySongs, new ArrayList<LibrarySong>(), context);
        }
    }

    /**
     * The argument order differs per store: MCPStorageManager takes (source, cache, filter) and
     * LibraryStorageManager takes (source, filter, cache). The cache is read before dispatch, so
     * it is fetched even for an unknown source type, which then yields null.
     */
    private static List<LibrarySong> getLibrarySongsByAlbum(StorageSource storageSource, Context context, Filter filter) throws Exception {
        List<LibrarySong> songs = null;
        List<Pair<String, String>> fsnCache = getFsnCache(context);
        if (storageSource.getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            songs = mcpStorageManager.getLibrarySongsByAlbum(storageSource, fsnCache, filter);
        } else if (storageSource.getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            try {
                libraryStorageManager.open();
                songs = libraryStorageManager.getLibrarySongsByAlbum(storageSource, filter, fsnCache);
            } catch (Exception e) {
                throw e;
            } finally {
                libraryStorageManager.close();
            }
        }
        return songs;
    }

    /**
     * Same flow as getLibrarySongsByAlbum, with the four presence cases of the two sources written
     * as separate branches. Every non-empty branch goes through mergeOfflineOnlineSongs with MCP
     * songs as offline and library songs as online.
     */
    public static List<LibrarySong> getLibrarySongsByArtist(StorageId storageId, Context context, Filter filter) throws Exception {
        StorageSource mcpStorageSource = null;
        StorageSource libraryStorageSource = null;
        List<LibrarySong> librarySongs;
        List<StorageSource> sources = storageId.getSources();
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                mcpStorageSource = sources.get(i);
            } else if (sources.get(i).getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
                libraryStorageSource = sources.get(i);
            }
        }
        if (mcpStorageSource == null && libraryStorageSource == null)
            return new ArrayList<LibrarySong>();
        else if (mcpStorageSource != null && libraryStorageSource == null) {
            librarySongs = getLibrarySongsByArtist(mcpStorageSource, context, filter);
            return mergeOfflineOnlineSongs(librarySongs, new ArrayList<LibrarySong>(), context);
        } else if (mcpStorageSource == null && libraryStorageSource != null) {
            librarySongs = getLibrarySongsByArtist(libraryStorageSource, context, filter);
            return mergeOfflineOnlineSongs(new ArrayList<LibrarySong>(), librarySongs, context);
        } else {
            List<LibrarySong> mcpStorageSongs = getLibrarySongsByArtist(mcpStorageSource, context, filter);
            List<LibrarySong> libraryStorageSongs = getLibrarySongsByArtist(libraryStorageSource, context, filter);
            return mergeOfflineOnlineSongs(mcpStorageSongs, libraryStorageSongs, context);
        }
    }

    /**
     * Dispatches on source type, with the same per-store argument order as the album variant. An
     * unknown type returns null after the cache read.
     */
    private static List<LibrarySong> getLibrarySongsByArtist(StorageSource storageSource, Context context, Filter filter) throws Exception {
        List<LibrarySong> songs = null;
        List<Pair<String, String>> fsnCache = getFsnCache(context);
        if (storageSource.getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            songs = mcpStorageManager.getLibrarySongsByArtist(storageSource, fsnCache, filter);
        } else if (storageSource.getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            try {
                libraryStorageManager.open();
                songs = libraryStorageManager.getLibrarySongsByArtist(storageSource, filter, fsnCache);
            } catch (Exception e) {
                throw e;
            } finally {
                libraryStorageManager.close();
            }
        }
        return songs;
    }

    /**
     * Loads songs for all the file paths in one MCPStorageManager call, passing the FSN cache
     * along with them.
     */
    private static List<LibrarySong> getLibrarySongsByFilePath(List<String> filePaths, List<Pair<String, String>> fsnCache, Context context) {
        MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
        return mcpStorageManager.getLibrarySongsByFilePath(filePaths, fsnCache);
    }

    /**
     * Translates FSNs into file paths through the FSN cache, then loads the matching songs from
     * MCPStorageManager. FSNs without a cache entry are skipped, so the result can be shorter than
     * the input. Example: FSNs [x, y] with a cache holding only y produce one path and at most one
     * song.
     */
    private static List<LibrarySong> getLibrarySongsFromMCPStorageByFSN(List<String> fsns, Context context) {
        List<Pair<String, String>> fsnCache = getFsnCache(context);
        class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
            public int compare(Pair<String, String> s1, Pair<String, String> s2) {
                return s1.first.compareTo(s2.first);
            }
        }
        // The sort uses the same compareTo order that findFsnInFsnCache relies on, which its
        // binary search needs.
        Collections.sort(fsnCache, new FsnCacheElementComparator());
        List<String> filePaths = new ArrayList<String>();
        for (int i = 0; i < fsns.size(); i++) {
            int index = findFsnInFsnCache(fsnCache, fsns.get(i));
            if (index != -1)
                filePaths.add(fsnCache.get(index).second);
        }
        return getLibrarySongsByFilePath(filePaths, fsnCache, context);
    }

    /**
     * Reads the FSN cache first and then asks the library store for its not-downloaded pending
     * songs, passing the cache and the name filter. The store's list is returned directly.
     */
    public static List<PendingDownloadSong> getNotDownloadedPendingSongs(Context context, String nameFilter) throws Exception {
        List<PendingDownloadSong> pendingDownloadSongs = new ArrayList<PendingDownloadSong>();
        List<Pair<String, String>> fsnCache = getFsnCache(context);
        LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
        try {
            libraryStorageManager.open();
            return libraryStorageManager.getNotDownloadedPendingSongs(fsnCache, nameFilter);
        }
        finally {
            libraryStorageManager.close();
        }
    }

    /**
     * Returns the input FSNs that also appear in the FSN cache, found by sorting both and walking
     * them in step. The input is copied before sorting, so the caller's list keeps its order, but
     * the result comes back in sorted order. Example: FSNs [c, a, d] and cache FSNs [a, b, c]: a
     * matches, then b is skipped, then c matches, then the cache runs out, giving [a, c].
     */
    public static List<String> getOfflineLibrarySongs(List<String> fsns, Context context) {
        List<String> offlineLibrarySongs = new ArrayList<String>();
        List<String> fsnsSorted = new ArrayList<String>(fsns);
        Collections.sort(fsnsSorted);
        List<Pair<String, String>> fsnCache = getFsnCache(context);
        class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
            public int compare(Pair<String, String> s1, Pair<String, String> s2) {
                return s1.first.compareTo(s2.first);
            }
        }
        Collections.sort(fsnCache, new FsnCacheElementComparator());
        int i = 0, j = 0;
        // Advancing the side with the smaller FSN cannot skip a match, because both lists are
        // sorted. A match advances both sides, so each cache entry is matched at most once.
        while (i < fsnsSorted.size() && j < fsnCache.size()) {
            String s1 = fsnsSorted.get(i), s2 = fsnCache.get(j).first;
            if (s1.compareTo(s2) < 0)
                i++;
            else if (s1.compareTo(s2) > 0)
                j++;
            else {
                offlineLibrarySongs.add(s1);
                i++;
                j++;
            }
        }
        return offlineLibrarySongs;
    }

    /**
     * Returns the first source of MCPStorageManager.SOURCE_TYPE, or null. No store is queried.
     */
    public static StorageSource getOfflineStorageSource(StorageId storageId) {
        StorageSource storageSource = null;
        List<StorageSource> sources = storageId.getSources();
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                storageSource = sources.get(i);
                break;
            }
        }
        return storageSource;
    }

    /**
     * Passes the FSN list to the library store and returns its string list. Open and close bracket
     * the single call.
     */
    public static List<String> getOnlineLibrarySongs(List<String> fsns, Context context) {
        LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
        try {
            libraryStorageManager.open();
            return libraryStorageManager.getLibrarySongs(fsns);
        } finally {
            libraryStorageManager.close();
        }
    }

    /**
     * Uses the first source of LibraryStorageManager.SOURCE_TYPE rather than the MCP one. When the
     * id has no such source it returns null without opening the store.
     */
    public static PendingDownloadSong getPendingDownloadSong(StorageId storageId, String fsn, Context context) throws Exception {
        PendingDownloadSong pendingDownloadSong = null;
        List<StorageSource> sources = storageId.getSources();
        StorageSource source = null;
        for (int k = 0; k < sources.size(); k++) {
            if (sources.get(k).getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
                source = sources.get(k);
                break;
            }
        }
        if (source != null) {
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            try {
                libraryStorageManager.open();
                pendingDownloadSong = libraryStorageManager.getPendingDownloadSong(source, fsn);
            } finally {
                libraryStorageManager.close();
            }
        }
        return pendingDownloadSong;
    }

    /**
     * Collects the first library-store source of each id; ids without one contribute nothing. All
     * collected sources go to the store in a single query. When none are found the store is never
     * opened and an empty list is returned.
     */
    public static List<PendingDownloadSong> getPendingDownloadSongs(List<StorageId> fsnStorageIds, String fsnFilter, Context context) throws Exception {
        List<StorageSource> libraryStorageSources;
        List<PendingDownloadSong> pendingDownloadSongs = new ArrayList<PendingDownloadSong>();
        libraryStorageSources = new ArrayList<StorageSource>();
        for (StorageId storageId : fsnStorageIds) {
            List<StorageSource> sources = storageId.getSources();
            for (int k = 0; k < sources.size(); k++) {
                if (sources.get(k).getStorageSource().equals(LibraryStorageManager.SOURCE_TYPE)) {
                    libraryStorageSources.add(sources.get(k));
                    break;
                }
            }
        }
        if (!libraryStorageSources.isEmpty()) {
            LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
            try {
                libraryStorageManager.open();
                pendingDownloadSongs = libraryStorageManager.getPendingDownloadSongs(libraryStorageSources, fsnFilter);
            } finally {
                libraryStorageManager.close();
            }
        }
        return pendingDownloadSongs;
    }

    /**
     * Loads the player song for the first MCP source, or returns null when the id has none.
     */
    public static PlayerSong getPlayerSong(StorageId storageId, Context context) {
        StorageSource storageSource = null;
        PlayerSong playerSong = null;
        List<StorageSource> sources = storageId.getSources();
        for (int k = 0; k < sources.size(); k++) {
            if (sources.get(k).getStorageSource().equals(MCPStorageManager.SOURCE_TYPE)) {
                storageSource = sources.get(k);
                break;
            }
        }
        if (storageSource != null) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            playerSong = mcpStorageManager.getPlayerSong(storageSource);
        }
        return playerSong;
    }

    /**
     * Finds the first cache pair whose FSN equals the argument by a linear scan, then loads the
     * song by that pair's file path. It returns null when the FSN is not in the cache, and a null
     * fsn never matches because equals(null) is false.
     */
    public static PlayerSong getPlayerSongByFsn(String fsn, Context context) {
        PlayerSong playerSong = null;
        int index = -1;
        List<Pair<String, String>> fsnCache = getFsnCache(context);
        for (int i = 0; i < fsnCache.size(); i++) {
            if (fsnCache.get(i).first.equals(fsn)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
            playerSong = mcpStorageManager.getPlayerSongByFilePath(fsnCache.get(index).second);
        }
        return playerSong;
    }

    /**
     * Fetches songs for all the paths in one query, then restores the caller's order by
     * binary-searching each path. That search needs the fetched list sorted ascending by file
     * path. Paths with no song are left out of the result. The query receives a copy, while the
     * original list drives the reordering loop.
     */
    public static List<PlayerSong> getPlayerSongsByFilePath(List<String> filePaths, Context context) {
        List<String> filePathsCopy = new ArrayList<String>(filePaths);
        MCPStorageManager mcpStorageManager = new MCPStorageManager(context);
        List<PlayerSong> playerSongs = mcpStorageManager.getPlayerSongsByFilePaths(filePathsCopy);
        List<PlayerSong> arrangedPlayerSongs = new ArrayList<PlayerSong>();
        for (int i = 0; i < filePaths.size(); i++) {
            // Example: paths [/b, /a] and fetched songs ordered [/a, /b] give [song /b, song /a].
            int index = findFilePathInPlayerSongs(playerSongs, filePaths.get(i));
            if (index == -1) {
                continue;
            } else {
                arrangedPlayerSongs.add(playerSongs.get(index));
            }
        }
        return arrangedPlayerSongs;
    }

    /**
     * True when any cache pair carries this FSN, found by a linear scan over a fresh read of the
     * cache.
     */
    public static boolean isOfflineLibrarySong(String fsn, Context context) {
        List<Pair<String, String>> fsnCache = getFsnCache(context);
        for (Pair<String, String> pair : fsnCache) {
            if (pair.first.equals(fsn))
                return true;
        }
        return false;
    }

    /**
     * A single membership query against the library store, closed in finally.
     */
    public static boolean isOnlineLibrarySong(String fsn, Context context) {
        LibraryStorageManager libraryStorageManager = new LibraryStorageManager(context);
        try {
            libraryStorageManager.open();
            return libraryStorageManager.isLibrarySong(fsn);
        } finally {
            libraryStorageManager.close();
        }
    }

    /**
     * Builds a case-insensitive sorted union of two string lists. Both inputs are sorted in place,
     * and a matching pair keeps list1's spelling. Duplicates are removed only across the lists,
     * one per matching pair, while repeats inside one list stay. Example: [Bob, amy] and [AMY,
     * cat] sort to [amy, Bob] and [AMY, cat]; amy pairs with AMY, Bob precedes cat, and the result
     * is [amy, Bob, cat].
     */
    private static List<String> mergeAndRemoveDuplicates(List<String> list1, List<String> list2) {
        List<String> mergedList = new ArrayList<String>();
        class StringComparator implements Comparator<String> {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        }
        // Both input lists are reordered in place, so the caller sees them sorted afterwards.
        Collections.sort(list1, new StringComparator());
        Collections.sort(list2, new StringComparator());
        int i = 0, j = 0;
        while (i < list1.size() && j < list2.size()) {
            String song1 = list1.get(i), song2 = list2.get(j);
            if (song1.equalsIgnoreCase(song2)) {
                mergedList.add(song1);
                i++;
                j++;
            } else if (song1.compareToIgnoreCase(song2) < 0) {
                mergedList.add(song1);
                i++;
            } else {
                mergedList.add(song2);
                j++;
            }
        }
        // After the loop at most one list has items left, so only one tail is appended. Tail items
        // are not compared with each other.
        if (i < list1.size()) {
            while (i < list1.size()) {
                mergedList.add(list1.get(i));
                i++;
            }
        } else if (j < list2.size()) {
            while (j < list2.size()) {
                mergedList.add(list2.get(j));
                j++;
            }
        }
        return mergedList;
    }

    /**
     * Merges two album lists by title, ignoring case, after sorting both in place. Albums with
     * equal titles become one via mergeSameLibraryAlbums, which changes and returns the list1
     * album. Only one album per side pairs up for each title, so two same-titled albums in one
     * list stay separate. The result is in title order.
     */
    private static List<LibraryAlbum> mergeLibraryAlbums(List<LibraryAlbum> list1, List<LibraryAlbum> list2) {
        List<LibraryAlbum> mergedList;
        class LibraryAlbumComparator implements Comparator<LibraryAlbum> {
            public int compare(LibraryAlbum a1, LibraryAlbum a2) {
                return a1.getTitle().compareToIgnoreCase(a2.getTitle());
            }
        }
        Collections.sort(list1, new LibraryAlbumComparator());
        Collections.sort(list2, new LibraryAlbumComparator());
        mergedList = new ArrayList<LibraryAlbum>();
        int i = 0, j = 0;
        while (i < list1.size() && j < list2.size()) {
            LibraryAlbum a1, a2;
            a1 = list1.get(i);
            a2 = list2.get(j);
            if (a1.getTitle().equalsIgnoreCase(a2.getTitle())) {
                // The list1 album is both changed and added, so callers holding it see the merged
                // sources and artists.
                mergedList.add(mergeSameLibraryAlbums(a1, a2));
                i++;
                j++;
            } else if (a1.getTitle().compareToIgnoreCase(a2.getTitle()) < 0) {
                mergedList.add(a1);
                i++;
            } else {
                mergedList.add(a2);
                j++;
            }
        }
        if (i < list1.size()) {
            while (i < list1.size()) {
                mergedList.add(list1.get(i));
                i++;
            }
        } else if (j < list2.size()) {
            while (j < list2.size()) {
                mergedList.add(list2.get(j));
                j++;
            }
        }
        return mergedList;
    }

    /**
     * Same two-pointer merge as mergeLibraryAlbums, keyed on the artist name ignoring case. A
     * matching pair keeps the list1 artist with list2's sources appended.
     */
    private static List<LibraryArtist> mergeLibraryArtists(List<LibraryArtist> list1, List<LibraryArtist> list2) {
        List<LibraryArtist> mergedList;
        class LibraryArtistComparator implements Comparator<LibraryArtist> {
            public int compare(LibraryArtist a1, LibraryArtist a2) {
                return a1.getName().compareToIgnoreCase(a2.getName());
            }
        }
        Collections.sort(list1, new LibraryArtistComparator());
        Collections.sort(list2, new LibraryArtistComparator());
        mergedList = new ArrayList<LibraryArtist>();
        int i = 0, j = 0;
        while (i < list1.size() && j < list2.size()) {
            LibraryArtist a1, a2;
            a1 = list1.get(i);
            a2 = list2.get(j);
            if (a1.getName().equalsIgnoreCase(a2.getName())) {
                mergedList.add(mergeSameLibraryArtists(a1, a2));
                i++;
                j++;
            } else if (a1.getName().compareToIgnoreCase(a2.getName()) < 0) {
                mergedList.add(a1);
                i++;
            } else {
                mergedList.add(a2);
                j++;
            }
        }
        if (i < list1.size()) {
            while (i < list1.size()) {
                mergedList.add(list1.get(i));
                i++;
            }
        } else if (j < list2.size()) {
            while (j < list2.size()) {
                mergedList.add(list2.get(j));
                j++;
            }
        }
        return mergedList;
    }

    /**
     * Merges two song lists in two passes and returns them sorted by title, ignoring case. Pass
     * one sorts both lists by FSN and pairs songs with equal FSNs; every unpaired song, including
     * all null-FSN songs, goes to a remainder list for its side. Pass two sorts the remainders by
     * title and pairs songs whose title and album name both match, ignoring case. Each pair is
     * folded into the list1 song by mergeSameLibrarySongs.
     */
    private static List<LibrarySong> mergeLibrarySongs(List<LibrarySong> list1, List<LibrarySong> list2) {
        List<LibrarySong> mergedList;
        // Songs with an FSN come first, ordered by FSN; songs without one go last
        class LibrarySongFsnComparator implements Comparator<LibrarySong> {
            public int compare(LibrarySong s1, LibrarySong s2) {
                String fsn1 = s1.getFsn(), fsn2 = s2.getFsn();
                return fsn1 == null && fsn2 == null ? 0 : fsn1 == null && fsn2 != null ? 1 : fsn1 != null && fsn2 == null ? -1 : fsn1.compareTo(fsn2);
            }
        }
        // Both inputs are sorted in place, so the caller's lists end up in FSN order.
        Collections.sort(list1, new LibrarySongFsnComparator());
        Collections.sort(list2, new LibrarySongFsnComparator());
        mergedList = new ArrayList<LibrarySong>();
        List<LibrarySong> list1Remaining = new ArrayList<LibrarySong>();
        List<LibrarySong> list2Remaining = new ArrayList<LibrarySong>();
        int i = 0, j = 0;
        while (i < list1.size() && j < list2.size()) {
            LibrarySong s1, s2;
            s1 = list1.get(i);
            s2 = list2.get(j);
            // Two nulls cannot pair by FSN, so both go on to the title pass. Since nulls sort
            // last, only nulls remain on both sides from here on.
            if (s1.getFsn() == null && s2.getFsn() == null) {
                list1Remaining.add(s1);
                list2Remaining.add(s2);
                i++;
                j++;
            } else if (s1.getFsn() != null && s2.getFsn() == null) {
                list2Remaining.add(s2);
                j++;
            } else if (s1.getFsn() == null && s2.getFsn() != null) {
                list1Remaining.add(s1);
                i++;
            } else {
                // Equal FSNs pair up; otherwise the smaller FSN cannot match anything later on the
                // other side and moves to its remainder. Example: FSNs [a, c] and [b, c]: a goes
                // to list1Remaining, b goes to list2Remaining, then the two c songs are merged.
                int fsnCompareResult = s1.getFsn().compareTo(s2.getFsn());
                if (fsnCompareResult < 0) {
                    list1Remaining.add(s1);
                    i++;
                } else if (fsnCompareResult > 0) {
                    list2Remaining.add(s2);
                    j++;
                } else {
                    mergedList.add(mergeSameLibrarySongs(s1, s2));
                    i++;
                    j++;
                }
            }
        }
        // Leftovers of the longer list skip pairing and go to their side's remainder for the title
        // pass.
        if (i < list1.size()) {
            while (i < list1.size()) {
                list1Remaining.add(list1.get(i));
                i++;
            }
        } else if (j < list2.size()) {
            while (j < list2.size()) {
                list2Remaining.add(list2.get(j));
                j++;
            }
        }
        class LibrarySongNameComparator implements Comparator<LibrarySong> {
            public int compare(LibrarySong s1, LibrarySong s2) {
                return s1.getTitle().compareToIgnoreCase(s2.getTitle());
            }
        }
        Collections.sort(list1Remaining, new LibrarySongNameComparator());
        Collections.sort(list2Remaining, new LibrarySongNameComparator());
        i = 0;
        j = 0;
        while (i < list1Remaining.size() && j < list2Remaining.size()) {
            LibrarySong s1, s2;
            s1 = list1Remaining.get(i);
            s2 = list2Remaining.get(j);
            // Pairing needs both title and album name to match, but the next step is chosen by
            // title alone. A same-title pair with different albums falls to the else branch, so
            // the list2 song is added and list2 advances.
            if (s1.getTitle().equalsIgnoreCase(s2.getTitle()) && s1.getAlbumName().equalsIgnoreCase(s2.getAlbumName())) {
                mergedList.add(mergeSameLibrarySongs(s1, s2));
                i++;
                j++;
            } else if (s1.getTitle().compareToIgnoreCase(s2.getTitle()) < 0) {
                mergedList.add(s1);
                i++;
            } else {
                mergedList.add(s2);
                j++;
            }
        }
        if (i < list1Remaining.size()) {
            while (i < list1Remaining.size()) {
                mergedList.add(list1Remaining.get(i));
                i++;
            }
        } else if (j < list2Remaining.size()) {
            while (j < list2Remaining.size()) {
                mergedList.add(list2Remaining.get(j));
                j++;
            }
        }
        // The final sort interleaves the FSN-paired songs, which were added first, with the
        // title-pass output. Collections.sort is stable, so songs with equal titles keep their
        // order from before the sort.
        Collections.sort(mergedList, new LibrarySongNameComparator());
        return mergedList;
    }

    /**
     * Before merging, adds MCP-store songs, found through the FSN cache, for every online song
     * whose FSN is not already among the offline songs. The offline list is sorted by FSN and
     * binary-searched over its non-null prefix. When it has no FSN at all, every online FSN is
     * looked up. Both lists then go to mergeLibrarySongs, so online songs pair with the fetched
     * copies by FSN. The offline list passed in is sorted and extended in place.
     */
    private static List<LibrarySong> mergeOfflineOnlineSongs(List<LibrarySong> offlineSongs, List<LibrarySong> onlineSongs, Context context) {
        List<LibrarySong> mergedList;
        class LibrarySongFsnComparator implements Comparator<LibrarySong> {
            public int compare(LibrarySong s1, LibrarySong s2) {
                String fsn1 = s1.getFsn(), fsn2 = s2.getFsn();
                return fsn1 == null && fsn2 == null ? 0 : fsn1 == null && fsn2 != null ? 1 : fsn1 != null && fsn2 == null ? -1 : fsn1.compareTo(fsn2);
            }
        }
        Collections.sort(offlineSongs, new LibrarySongFsnComparator());
        int lastNonNullFsnIndex = findLastNonNullFsnInLibrarySongs(offlineSongs);
        if (lastNonNullFsnIndex != -1) {
            List<String> fsnsNotFound = new ArrayList<String>();
            for (int i = 0; i < onlineSongs.size(); i++) {
                // Example: offline FSNs [a, c, null] give lastNonNullFsnIndex 1, so the search
                // covers [a, c]. Online FSNs [a, b] then find a and miss b, and only b is fetched.
                int index = findFsnInLibrarySongs(offlineSongs.subList(0, lastNonNullFsnIndex + 1), onlineSongs.get(i).getFsn());
                if (index == -1) {
                    fsnsNotFound.add(onlineSongs.get(i).getFsn());
                }
            }
            // The fetched songs are appended after the sort, so offlineSongs is no longer in FSN
            // order. mergeLibrarySongs sorts it again.
            offlineSongs.addAll(getLibrarySongsFromMCPStorageByFSN(fsnsNotFound, context));
        } else {
            // With no usable FSN among the offline songs, nothing can be matched, so every online
            // FSN goes to the MCP-store lookup.
            List<String> allFsns = new ArrayList<String>();
            for (int i = 0; i < onlineSongs.size(); i++) {
                allFsns.add(onlineSongs.get(i).getFsn());
            }
            offlineSongs.addAll(getLibrarySongsFromMCPStorageByFSN(allFsns, context));
        }
        mergedList = mergeLibrarySongs(offlineSongs, onlineSongs);
        return mergedList;
    }

    /**
     * Folds a2 into a1 and returns a1. a2's sources are appended to the list a1's StorageId
     * returns. The image follows the precedence file, then URL, then none, and a1 wins ties. The
     * artists become the case-insensitive union of both lists. The release year is taken from a2
     * only when a1's is -1.
     */
    private static LibraryAlbum mergeSameLibraryAlbums(LibraryAlbum a1, LibraryAlbum a2) {
        // Sources are appended without a duplicate check, so merging the same pair twice lists
        // a2's sources twice.
        for (int i = 0; i < a2.getStorageId().getSources().size(); i++) {
            a1.getStorageId().getSources().add(a2.getStorageId().getSources().get(i));
        }
        if (a1.getImageType() == LibraryAlbum.TImageType.EImageTypeFile) {
            // A local image file is kept as is
        } else if (a1.getImageType() == LibraryAlbum.TImageType.EImageTypeUrl) {
            if (a2.getImageType() == LibraryAlbum.TImageType.EImageTypeFile)
                a1.setImageFilePath(a2.getImageLocation());
        } else if (a1.getImageType() == LibraryAlbum.TImageType.EImageTypeNone) {
            if (a2.getImageType() == LibraryAlbum.TImageType.EImageTypeFile)
                a1.setImageFilePath(a2.getImageLocation());
            else if (a2.getImageType() == LibraryAlbum.TImageType.EImageTypeUrl)
                a1.setImageUrl(a2.getImageLocation());
        }
        // The union is computed before clearArtists, then re-added one by one in sorted order.
        List<String> mergedArtists = mergeAndRemoveDuplicates(a1.getArtists(), a2.getArtists());
        a1.clearArtists();
        for (int i = 0; i < mergedArtists.size(); i++)
            a1.addArtist(mergedArtists.get(i));
        // A year of -1 in a1 is replaced by a2's year, even when a2's is also -1.
        if (a1.getReleaseYear() == -1)
            a1.setReleaseYear(a2.getReleaseYear());
        return a1;
    }

    /**
     * Combines only the storage sources. a1's name and other fields stay as they were, and a1 is
     * returned.
     */
    private static LibraryArtist mergeSameLibraryArtists(LibraryArtist a1, LibraryArtist a2) {
        for (int i = 0; i < a2.getStorageId().getSources().size(); i++) {
            a1.getStorageId().getSources().add(a2.getStorageId().getSources().get(i));
        }
        return a1;
    }

    /**
     * Folds s2 into s1 and returns s1. The playable, downloadable and download-pending flags each
     * become the OR of both songs. s1's FSN is filled from s2 only when s1 has none. s2's sources
     * are appended to s1's StorageId. Title, album and artists stay as in s1.
     */
    public static LibrarySong mergeSameLibrarySongs(LibrarySong s1, LibrarySong s2) {
        if (s1.isPlayable() || s2.isPlayable())
            s1.setIsPlayable(true);
        else
            s1.setIsPlayable(false);
        if (s1.isDownloadable() || s2.isDownloadable())
            s1.setIsDownloadable(true);
        else
            s1.setIsDownloadable(false);
        if (s1.isDownloadPending() || s2.isDownloadPending())
            s1.setIsDownloadPending(true);
        else
            s1.setIsDownloadPending(false);
        if (s1.getFsn() == null && s2.getFsn() != null)
            s1.setFsn(s2.getFsn());
        // Appending without a duplicate check means a source present in both songs appears twice
        // afterwards.
        for (int i = 0; i < s2.getStorageId().getSources().size(); i++) {
            s1.getStorageId().getSources().add(s2.getStorageId().getSources().get(i));
        }
        return s1;
    }
}
