package com.flipkart.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.provider.MediaStore;
import android.util.Pair;

import com.flipkart.library.OnlineLibraryDatabaseHelper;
import com.flipkart.storage.components.LibraryAlbum;
import com.flipkart.storage.components.LibraryArtist;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.storage.components.StorageSource;
import com.flipkart.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MCPStorageManager {
    /**
     * Used as the source type in every StorageSource built here; it is public and not final, so
     * any reassignment changes the tag on all ids created afterwards.
     */
    public static String SOURCE_TYPE = "mcp_storage";
    /**
     * Verticals stored next to SOURCE_TYPE: songs carry VERTICAL_SONG with the media _ID, albums
     * carry VERTICAL_ALBUM with the album _ID, and artists carry VERTICAL_ARTIST with the artist
     * name text itself, since artists get no numeric id here.
     */
    private static String VERTICAL_SONG = "song";
    private static String VERTICAL_ALBUM = "album";
    private static String VERTICAL_ARTIST = "artist";
    /**
     * Substituted when a title or album value read from a row is null or empty, so the model
     * constructors get a placeholder instead of an empty name.
     */
    private static String KUnknownSongTitle = "UNKNOWN";
    private static String KUnknownAlbumTitle = "UNKNOWN";
    private static String KUnknownArtist = "UNKNOWN";
    /**
     * Width of the recently-added window in hours. Each use multiplies it by 60 * 60, so 48
     * becomes 172800 seconds, which is compared against DATE_ADDED together with
     * System.currentTimeMillis() / 1000, also in seconds.
     */
    private int KRecentlyAddedDuration = 48;
    /**
     * Supplies a fresh ContentResolver to each query method and is handed to LibraryStorageManager
     * by the FILTER_SHOW_FLYTE_SONGS branches.
     */
    private Context iContext;

    /**
     * Constructor
     *
     * @param context The Application context used by this manager
     */
    public MCPStorageManager(Context context) {
        // Only stores the context; no query runs until a public method is called.
        iContext = context;
    }

    /**
     * Converts String of artists seperated by "/" to a list of artists
     *
     * @param artistCol Input String
     * @return List of artists
     */
    private List<String> convertArtistColToArtists(String artistCol) {
        // Splits on "/" and trims each part, dropping parts that are empty after trimming. For
        // "Foo / Bar/ /Baz" the split gives "Foo ", " Bar", " " and "Baz", and the result is [Foo,
        // Bar, Baz]. A null column yields an empty list, and repeated names are kept, which is why
        // callers pass the combined list through Utils.getUniqueValues.
        List<String> artistNameList = new ArrayList<String>();

        // split the strings seperated by "/“
        String[] artistNames = null;
        if (artistCol != null) {
            artistNames = artistCol.split("/");
        }

        // convert each artist name to a valid format and add it to the list
        if (artistNames != null) {
            for (String name : artistNames) {
                if (name != null) {

                    // Trimming happens before the length check, so a part made only of spaces is
                    // dropped rather than added as a blank name.
                    String validArtistName = name.trim(); // remove irrelevant spaces
                    if (validArtistName.length() != 0) {
                        artistNameList.add(validArtistName);
                    }
                }
            }
        }
        return artistNameList;
    }

    /**
     * Construct album from cursor
     *
     * @param cursor
     * @return album from cursor
     */
    private LibraryAlbum convertCursorToLibraryAlbum(Cursor cursor) {

        // Reads the row the cursor currently points at, so the caller must already have moved it
        // onto a row. That row's projection must include _ID, ALBUM, ALBUM_ART, ARTIST and the raw
        // column "minyear", as every album query in this class does.
        long storageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        String imageFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        String artistsCol = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        // "minyear" has no MediaStore constant here, so every album projection asks for it by
        // name; it becomes the album's release year.
        int minyear = cursor.getInt(cursor.getColumnIndex("minyear"));
        String[] artists = null;
        if (artistsCol != null) {
            // Unlike convertArtistColToArtists, the parts are neither trimmed nor filtered, so an
            // artist column of "A / B" adds "A " and " B" to the album exactly as they are.
            artists = artistsCol.split("/");
        }
        List<StorageSource> storageSources = new ArrayList<StorageSource>();
        // The album's StorageSource id is its _ID in decimal text, e.g. 42 becomes "42".
        // getLibraryAlbum and getLibrarySongsByAlbum take that same text back as their selection
        // argument.
        storageSources.add(new StorageSource(MCPStorageManager.SOURCE_TYPE, MCPStorageManager.VERTICAL_ALBUM, Long.toString(storageId)));
        StorageId albumStorageId = new StorageId(storageSources);

        // A null or empty album name falls back to KUnknownAlbumTitle.
        LibraryAlbum album = new LibraryAlbum((name != null && name.length() != 0) ? name : KUnknownAlbumTitle);
        if (artists != null) {
            for (int i = 0; i < artists.length; i++) {
                if (artists[i] != null) {
                    album.addArtist(artists[i]);
                }
            }
        }
        // ALBUM_ART is passed on as read, so the image path may be null when the row carries none.
        album.setImageFilePath(imageFilePath);
        album.setReleaseYear(minyear);
        album.setStorageId(albumStorageId);
        return album;
    }

    /**
     * Converts a cursor to a Library Song
     *
     * @param cursor The cursor object which is to be converted
     * @param apiSet Local cache of server information
     * @return The LibrarySong converted from the passed in Cursor Object
     */
    private LibrarySong convertCursorToLibrarySong(Cursor cursor, List<Pair<String, String>> apiSet) {
        // Reads the current row, which must expose _ID, TITLE, ARTIST, ALBUM and DATA; each
        // LibrarySong projection in this class lists exactly these five columns.
        long storageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String artistsCol = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        String[] artists = null;
        if (artistsCol != null) {
            artists = artistsCol.split("/");
        }
        // albumKey holds the ALBUM column text, which becomes the song's album name below.
        String albumKey = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        String fsn = null;
        //matching file path with apiSet
        if (apiSet != null && apiSet.size() != 0 && filePath != null && filePath.length() != 0) {
            int rowNum = findFilePathInFsnCache(apiSet, filePath);
            if (rowNum != -1) {
                // The matched pair's first value is the fsn. With no match fsn stays null, and the
                // FILTER_SHOW_FLYTE_SONGS callers use that to drop the song.
                fsn = apiSet.get(rowNum).first;
            }
        }
        List<StorageSource> storageSources = new ArrayList<StorageSource>();
        // Song ids are the media _ID in decimal text, the same form that getPlayerSong,
        // getFilePath and deleteSong bind as their _ID selection argument.
        storageSources.add(new StorageSource(MCPStorageManager.SOURCE_TYPE, MCPStorageManager.VERTICAL_SONG, Long.toString(storageId)));
        StorageId storageid = new StorageId(storageSources);
        // Null or empty titles become KUnknownSongTitle, and null or empty album names become
        // KUnknownAlbumTitle.
        LibrarySong song = new LibrarySong((name != null && name.length() != 0) ? name : KUnknownSongTitle);
        song.setAlbumName((albumKey != null && albumKey.length() != 0) ? albumKey : KUnknownAlbumTitle);
        if (artists != null) {
            for (int i = 0; i < artists.length; i++) {
                if (artists[i] != null) {
                    song.addArtist(artists[i]);
                }
            }
        }
        song.setStorageId(storageid);
        // Every song built from this store is marked playable and not downloadable.
        song.setIsPlayable(true);
        song.setIsDownloadable(false);
        song.setFsn(fsn);
        return song;
    }

    /**
     * Builds a PlayerSong from the current media row, which must expose _ID, TITLE, ARTIST, ALBUM,
     * DURATION and DATA. Unlike the LibrarySong conversion, it records the duration and the file
     * path and looks up no fsn.
     */
    private PlayerSong convertCursorToPlayerSong(Cursor cursor) {
        long storageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String artistsCol = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        String[] artistNames = null;
        if (artistsCol != null) {
            artistNames = artistsCol.split("/");
        }
        String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        // DURATION is stored as MediaStore reports it, in milliseconds.
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

        // Same title and album fallbacks as the LibrarySong conversion.
        PlayerSong song = new PlayerSong((name != null && name.length() != 0) ? name : KUnknownSongTitle);
        song.setAlbumName((albumName != null && albumName.length() != 0) ? albumName : KUnknownAlbumTitle);
        // The null check on artistNames sits in the loop condition, so a null ARTIST column adds
        // no artists; parts are added untrimmed, as in the album conversion.
        for (int i = 0; artistNames != null && i < artistNames.length; i++) {
            if (artistNames[i] != null) {
                song.addArtist(artistNames[i]);
            }
        }
        song.setDuration(duration);
        song.setFilePath(filePath);

        List<StorageSource> storageSources = new ArrayList<StorageSource>();
        // Same song-id shape as in convertCursorToLibrarySong, so ids from either conversion can
        // be handed back to the single-song lookups.
        storageSources.add(new StorageSource(MCPStorageManager.SOURCE_TYPE, MCPStorageManager.VERTICAL_SONG, Long.toString(storageId)));

        StorageId songStorageId = new StorageId(storageSources);
        song.setStorageId(songStorageId);
        return song;
    }


    /**
     * Converts a list of string to a list of LibraryArtist objects
     *
     * @param artistNames The list of Strings to be converted
     * @return The list of LibraryArtist objects
     */
    private List<LibraryArtist> convertStringListToLibraryArtist(List<String> artistNames) {
        // Keeps the input order and does no deduplication of its own. Each artist's StorageSource
        // id is its name, so getLibraryArtist, getLibraryAlbumsByArtist and
        // getLibrarySongsByArtist later search by that text.
        List<LibraryArtist> libraryArtists = new ArrayList<LibraryArtist>();
        for (String artistName : artistNames) {
            LibraryArtist artist = new LibraryArtist(artistName);
            List<StorageSource> storageSources = new ArrayList<StorageSource>();
            storageSources.add(new StorageSource(MCPStorageManager.SOURCE_TYPE, MCPStorageManager.VERTICAL_ARTIST, artistName));
            StorageId storageId = new StorageId(storageSources);
            artist.setStorageId(storageId);
            libraryArtists.add(artist);
        }
        return libraryArtists;
    }

    /**
     * Finds a file path in the Local Filepath Cache
     *
     * @param filepathCache The local filepath cache
     * @param filepath      The filepath that must be matched
     * @return The position of fsn corresponding to the passed in filepath
     */
    private int findFilePathInFsnCache(List<Pair<String, String>> filepathCache, String filepath) {
        // Binary search that requires filepathCache to be sorted ascending by second with
        // String.compareTo, the order the FsnCacheElementComparator classes produce. It returns -1
        // for an empty list or a path that is not present.
        if (filepathCache.size() == 0) {
            return -1;
        }

        // Needed because the loop below can never leave start on the final index: end starts there
        // and only shrinks, and start always stays below end, so a match in the last slot would
        // otherwise be missed.
        if (filepathCache.get(filepathCache.size() - 1).second.equals(filepath)) {
            return filepathCache.size() - 1;
        }

        int start = 0;
        int end = filepathCache.size() - 1;

        // The loop keeps start on an element not greater than the target (or on 0) and end on an
        // element greater than it (or on the last slot). For paths [a, c, e, g] and target e, mid
        // 1 (c) sets start to 1, mid 2 (e) sets start to 2, and the loop stops with end at 3.
        while (end - start > 1) {
            int mid = start + (end - start) / 2;
            if (filepath.compareTo(filepathCache.get(mid).second) < 0) {
                // filepath is lesser than middle element
                end = mid;
            } else {
                // filepath is greater than or equal to middle element
                start = mid;
            }
        }

        // Once the loop ends, only start can hold the match. For target b in [a, c, e, g], mid 1
        // (c) sets end to 1 and start stays 0; since "a" does not equal "b", -1 is returned. When
        // a path is repeated, the copy with the highest index is returned.
        if (filepathCache.get(start).second.equals(filepath)) {
            return start;
        } else {
            return -1;
        }

    }

    /**
     * Gets the bitmap path of a given album id
     *
     * @param albumId The album id for which the corresponding bitmap path corresponding
     *                to it is to be found
     * @return The path to the Bitmap if found, otherwise null
     */
    private String getBitmapPathByAlbumId(long albumId) {

        // Looks up one album by _ID and returns its ALBUM_ART path, or null when no row matches or
        // the column is null.
        ContentResolver cr = iContext.getContentResolver();

        final String[] projection = {
                MediaStore.Audio.Albums.ALBUM_ART
        };

        String selection = String.format("%s=?", MediaStore.Audio.Albums._ID);

        Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection, selection, new String[]{Long.toString(albumId)}, null);

        String bitmapPath = null;

        // Only the first row is read, since the _ID selection targets a single album row.
        if (cursor.moveToFirst()) {
            bitmapPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        }

        cursor.close();

        return bitmapPath;
    }

    /**
     * Deletes the song with the given storage id from the storage
     *
     * @param source The source for storage id of the song to be deleted
     * @return true if exactly one song was deleted, otherwise false
     */
    public boolean deleteSong(StorageSource source) {
        // The id is bound as a selection argument, so it is matched as a value rather than spliced
        // into the SQL text.
        ContentResolver cr = iContext.getContentResolver();

        String where = String.format("%s = ?", MediaStore.Audio.Media._ID);

        String[] params = new String[]{source.getId()};

        int ret = cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, params);

        // Any count other than one, including zero when no row had that id, reports false.
        return ret == 1;
    }

    /**
     * Gets the path to bitmap of a player song from its storage id
     *
     * @param source The storage id used for looking up the bitmap path
     * @return The bitmap path string if found, otherwise null
     */
    public String getBitmapPathByPlayerSong(StorageSource source) {

        // Resolves artwork in two queries: the song's ALBUM_ID is read from the media table, then
        // getBitmapPathByAlbumId reads that album's ALBUM_ART.
        ContentResolver cr = iContext.getContentResolver();

        // Only ALBUM_ID is needed from the song row, because the art path lives on the album row.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID};

        String selection = String.format("%s=?", MediaStore.Audio.Media._ID);

        String[] selectionArgs = {source.getId()};

        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);

        // -1 marks that no song was found, so a missing song returns null without running the
        // second query.
        long albumId = -1;

        if (cursor.moveToFirst()) {
            albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        }

        cursor.close();

        if (albumId != -1) {
            return getBitmapPathByAlbumId(albumId);
        } else {
            return null;
        }

    }

    /**
     * Gets the file path corresponding to a storage id on the storage
     *
     * @param source The storage id used for looking up the file path
     * @return The file path corresponding to the passed in storage id
     */
    public String getFilePath(StorageSource source) {

        // Returns the DATA column, which is the song's file path, for the media row whose _ID
        // equals the source id. A null cursor or no matching row gives null.
        String filePath = null;
        ContentResolver cr = iContext.getContentResolver();

        String[] projection = {
                MediaStore.Audio.Media.DATA
        };

        String selection = String.format("%s = ?", MediaStore.Audio.Media._ID);

        String[] selectionArgs = new String[]{source.getId()};

        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            }
            cursor.close();
        }

        return filePath;
    }

    /**
     * Gets an fsn corresponding to the given storage id
     *
     * @param source  The storage id used for looking up the fsn
     * @param apiSet Local cache of server information
     * @return The fsn corresponding to the passed in storage id
     */
    public String getFsnByStorageId(StorageSource source, List<Pair<String, String>> apiSet) {
        // Maps a storage id to an fsn by first reading the song's file path and then scanning
        // apiSet for a pair whose second equals it. The scan is linear, so unlike the LibrarySong
        // methods this method does not need apiSet sorted and does not reorder it.
        String fsn = null;

        ContentResolver cr = iContext.getContentResolver();

        final String[] projection = {MediaStore.Audio.Media.DATA};

        String selection = String.format("%s=?", MediaStore.Audio.Media._ID);

        String[] selectionArgs = new String[]{source.getId()};

        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);

        String filePath = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            }

            cursor.close();
        }

        if (filePath != null) {
            // The first matching pair wins; a null path, an empty apiSet or no match leaves fsn
            // null.
            for (Pair element : apiSet) {
                if (((String) element.second).equals(filePath)) {
                    fsn = (String) element.first;
                    break;
                }
            }
        }


        return fsn;
    }

    /**
     * Get the library album corresponding to the passed in storage id
     *
     * @param source The storage id used for looking up the album
     * @return The library album corresponding to the passed in storage Id
     */
    public LibraryAlbum getLibraryAlbum(StorageSource source) {

        // A fresh cursor sits before its first row, so the moveToNext below lands on the first
        // match. Only that row is converted, and null is returned when there is none.
        ContentResolver cr = iContext.getContentResolver();

        final String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST,
                "minyear"
        };

        String selection = String.format("%s=?", MediaStore.Audio.Albums._ID);

        Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                selection, new String[]{source.getId()}, null);

        LibraryAlbum album = null;
        if (cursor.moveToNext()) {
            album = convertCursorToLibraryAlbum(cursor);
        }
        cursor.close();
        return album;
    }

    /**
     * Get LibraryAlbums with given filter
     *
     * @param filter The given filter
     * @return The list of library albums matching the given filter
     */
    public List<LibraryAlbum> getLibraryAlbums(StorageManager.Filter filter) {
        // FILTER_SHOW_NOT_DOWNLOADED and any filter not listed in the switch return the empty list
        // rather than throwing, unlike getLibraryArtists and the LibrarySong methods.
        List<LibraryAlbum> albums = new ArrayList<LibraryAlbum>();

        ContentResolver cr = iContext.getContentResolver();

        switch (filter) {
            case FILTER_SHOW_FLYTE_SONGS: {
                // LibraryStorageManager must be opened before getFilePathCursor is called, and it
                // is closed only after the join has finished reading that cursor.
                LibraryStorageManager libraryManager = new LibraryStorageManager(iContext);
                libraryManager.open();

                Cursor fsnCursor = libraryManager.getFilePathCursor();
                // The cache side of the join is keyed on its filePath column.
                String[] fsnCursorProjection = {OnlineLibraryDatabaseHelper.TFsnCacheTable.filePath.value()};

                String[] audioCursorProjection = {
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA
                };
                // The media side is keyed on DATA. CursorJoiner expects both cursors sorted
                // ascending on their keys, hence the DATA sort order in the query below.
                String[] cursorJoinerProjection = new String[]{MediaStore.Audio.Media.DATA};

                Cursor audioCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        audioCursorProjection, null, null, MediaStore.Audio.Media.DATA);

                List<Long> albumIds = new ArrayList<Long>();
                for (CursorJoiner.Result joinerResult : new CursorJoiner(audioCursor, cursorJoinerProjection,
                        fsnCursor, fsnCursorProjection)) {

                    switch (joinerResult) {
                        case BOTH: {
                            // BOTH means a device file path also appears in the cache. The song's
                            // ALBUM_ID is collected once per matching song, so an album with three
                            // cached songs appears three times; LEFT and RIGHT rows are ignored.
                            albumIds.add(audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Sorted so it can be walked in step with the album cursor, which the query below
                // orders by _ID.
                Collections.sort(albumIds);

                // Closed only now because the joiner reads both cursors while the loop iterates.
                fsnCursor.close();
                libraryManager.close();
                audioCursor.close();

                final String[] projection = {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ALBUM_ART,
                        MediaStore.Audio.Albums.ARTIST,
                        "minyear"
                };
                Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Audio.Albums._ID);

                // On an empty album cursor isAfterLast() is true at once, so the merge loop does
                // not run.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);

                int index = 0;
                // Merges two ascending id sequences: the smaller side advances, and a match
                // converts the album and advances both. Duplicate ids drop out because the cursor
                // has already moved past that album. For albumIds [5, 5, 7] and album ids [3, 5,
                // 7], 3 is skipped, 5 is added, the second 5 is passed over when 7 is above it,
                // and 7 is added, giving albums 5 and 7 once each in id order.
                while (!cursor.isAfterLast() && index < albumIds.size()) {
                    if (cursor.getLong(columnIndex) < albumIds.get(index)) {
                        cursor.moveToNext();
                    } else if (cursor.getLong(columnIndex) > albumIds.get(index)) {
                        ++index;
                    } else {
                        albums.add(convertCursorToLibraryAlbum(cursor));
                        cursor.moveToNext();
                        ++index;
                    }
                }
                cursor.close();

                break;
            }
            case FILTER_SHOW_ALL:
            case FILTER_SHOW_ON_DEVICE: {
                final String[] projection = {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ALBUM_ART,
                        MediaStore.Audio.Albums.ARTIST,
                        "minyear"
                };
                Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                        null, null, null);

                // Every album row is converted in provider order; a null cursor leaves the list
                // empty.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        albums.add(convertCursorToLibraryAlbum(cursor));
                    }
                    cursor.close();
                }
                break;
            }
            case FILTER_SHOW_NOT_DOWNLOADED:
                break;

            case FILTER_SHOW_RECENTLY_ADDED: {
                // 48 * 60 * 60 = 172800 seconds. With curTimeStamp in seconds, for example
                // 1000000, the query keeps DATE_ADDED strictly between 827200 and 1000000.
                long minAge = KRecentlyAddedDuration * 60 * 60;
                long curTimeStamp = System.currentTimeMillis() / 1000;

                String[] projection = {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ALBUM_ART,
                        MediaStore.Audio.Albums.ARTIST,
                        "minyear"
                };

                // Album rows are sorted by _ID to form one side of the merge below.
                Cursor albumCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Audio.Albums._ID);

                String[] projectionMedia = {
                        MediaStore.Audio.Media.ALBUM_ID
                };

                String selection = String.format("%s > ? AND %s < ?",
                        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_ADDED);

                String[] selectionArgs = {

                        Long.toString(curTimeStamp - minAge),
                        Long.toString(curTimeStamp)
                };

                // Songs added inside the window, sorted by ALBUM_ID so they line up with the album
                // cursor.
                Cursor mediaCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projectionMedia, selection, selectionArgs, MediaStore.Audio.Media.ALBUM_ID);

                if (mediaCursor != null && albumCursor != null) {
                    // Both cursors start on their first rows; an empty one ends the loop at once.
                    mediaCursor.moveToFirst();
                    albumCursor.moveToFirst();
                    int mediaAlbumIdIndex = mediaCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    // Media._ID and Albums._ID both name the _id column, so this index finds the
                    // album id.
                    int albumIdIndex = albumCursor.getColumnIndex(MediaStore.Audio.Media._ID);

                    // Same step-wise merge as in the FILTER_SHOW_FLYTE_SONGS branch. Several
                    // recent songs of one album give repeated ALBUM_IDs, yet each album is added
                    // once. For media [4, 4, 9] and albums [4, 9], the first 4 matches and both
                    // sides advance, the second 4 is below 9 and is skipped, and then 9 matches.
                    while (!mediaCursor.isAfterLast() && !albumCursor.isAfterLast()) {
                        long mediaAlbumId = mediaCursor.getLong(mediaAlbumIdIndex);
                        long albumId = albumCursor.getLong(albumIdIndex);
                        if (mediaAlbumId < albumId) {
                            mediaCursor.moveToNext();
                        } else if (mediaAlbumId > albumId) {
                            albumCursor.moveToNext();
                        } else {
                            albums.add(convertCursorToLibraryAlbum(albumCursor));
                            mediaCursor.moveToNext();
                            albumCursor.moveToNext();
                        }
                    }
                }

                // Each cursor is closed on its own because either query may have returned null.
                if (mediaCursor != null) {
                    mediaCursor.close();
                }
                if (albumCursor != null) {
                    albumCursor.close();
                }
                break;
            }
            default:
                break;
        }

        return albums;
    }

    /**
     * Gets the library albums matching a particular artist
     *
     * @param source The storage source used for looking up albums
     * @return The list of library albums corresponding to the given artist
     */
    public List<LibraryAlbum> getLibraryAlbumsByArtist(StorageSource source) {

        List<LibraryAlbum> albums = new ArrayList<LibraryAlbum>();

        ContentResolver cr = iContext.getContentResolver();
        final String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST,
                "minyear"
        };

        String selection = null;
        String[] artistNames = null;

        // An empty id stands for albums whose ARTIST is exactly empty. Any other id is matched
        // with LIKE as a substring, so an album credited "A/B" is found for "B", and SQLite's LIKE
        // ignores ASCII case.
        if (source.getId().length() == 0) {
            // unknown artist
            selection = String.format("%s = ?", MediaStore.Audio.Albums.ARTIST);
            artistNames = new String[]{""};
        } else {
            selection = String.format("%s like ?", MediaStore.Audio.Albums.ARTIST);
            // "%%%s%%" formats to the id wrapped in percent signs, so "Queen" becomes "%Queen%";
            // any % or _ inside the id also act as LIKE wildcards.
            artistNames = new String[]{String.format("%%%s%%", source.getId())};
        }
        Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                selection, artistNames, null);
        // Every matching album row is converted; the result is empty when none match.
        while (cursor.moveToNext()) {
            albums.add(convertCursorToLibraryAlbum(cursor));
        }
        cursor.close();

        return albums;
    }

    /**
     * Gets the first album matching the given album name
     *
     * @param albumName The name of the album to be used for searching
     * @return The library album corresponding to the given album name
     */
    public LibraryAlbum getLibraryAlbumsByName(String albumName) {

        ContentResolver cr = iContext.getContentResolver();
        final String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST,
                "minyear"
        };

        // Equality match on the ALBUM column; only the first matching row becomes the result, and
        // null is returned when there is none.
        String selection = String.format("%s=?", MediaStore.Audio.Albums.ALBUM);
        Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                selection, new String[]{albumName}, null);
        LibraryAlbum album = null;
        if (cursor.moveToNext()) {
            album = convertCursorToLibraryAlbum(cursor);
        }
        cursor.close();

        return album;
    }

    /**
     * Get LibraryArtist by given StorageSource
     *
     * @param source the given storageSource
     * @return The library artist
     */
    public LibraryArtist getLibraryArtist(StorageSource source) {
        // Finds one artist by name in two stages. SQL first narrows the Artists rows with the same
        // empty-or-LIKE rule as the album lookup. The code then splits each ARTIST value on "/",
        // passes the names through Utils.getUniqueValues, and returns the first entry whose name
        // equals the id ignoring case, or null.
        ContentResolver cr = iContext.getContentResolver();
        final String[] projection = {
                MediaStore.Audio.Artists.ARTIST
        };

        String selection = null;
        String[] artistNames = null;
        if (source.getId().length() == 0) {
            // unknown artist
            selection = String.format("%s = ?", MediaStore.Audio.Albums.ARTIST);
            artistNames = new String[]{""};
        } else {
            selection = String.format("%s like ?", MediaStore.Audio.Albums.ARTIST);
            artistNames = new String[]{String.format("%%%s%%", source.getId())};
        }

        Cursor cursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                selection, artistNames, null);
        List<String> artistNameList = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String artistCol = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                artistNameList.addAll(convertArtistColToArtists(artistCol));
            }
            cursor.close();
        }
        artistNameList = Utils.getUniqueValues(artistNameList);
        List<LibraryArtist> libraryArtistList = convertStringListToLibraryArtist(artistNameList);
        for (int i = 0; i < libraryArtistList.size(); i++) {
            // LIKE alone also admits longer names, so this check picks the exact one. For id
            // "Bar", a row "Foo/Bar Baz/bar" passes the query and splits into Foo, Bar Baz and
            // bar; only "bar" equals the id ignoring case.
            if (libraryArtistList.get(i).getName() != null && libraryArtistList.get(i).getName().equalsIgnoreCase(source.getId())) {
                return (libraryArtistList.get(i));
            }
        }
        return (null);
    }

    /**
     * Get LibraryArtists depending on the filter type
     *
     * @param filter The filter to be used while getting the artists
     * @return The list of LibraryArtists depending on the filter
     */
    public List<LibraryArtist> getLibraryArtists(StorageManager.Filter filter) {

        // Artist lists are built from names, not rows. Each ARTIST value is split on "/" into
        // separate names, the names go through Utils.getUniqueValues, and each becomes a
        // LibraryArtist whose id is the name. Filters whose branch builds nothing return an empty
        // list, and filters not listed throw IllegalArgumentException.
        ContentResolver cr = iContext.getContentResolver();
        Cursor cursor;
        List<LibraryArtist> libraryArtistList = null;

        switch (filter) {
            case FILTER_SHOW_ALL:
            case FILTER_SHOW_ON_DEVICE: {
                final String[] projection = {
                        MediaStore.Audio.Artists.ARTIST
                };
                // Every Artists row is read and split into names.
                cursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                        null, null, null);

                if (cursor != null) {
                    List<String> artistNameList = new ArrayList<String>();
                    while (cursor.moveToNext()) {
                        String artistCol = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                        artistNameList.addAll(convertArtistColToArtists(artistCol));
                    }

                    cursor.close();

                    artistNameList = Utils.getUniqueValues(artistNameList);
                    libraryArtistList = convertStringListToLibraryArtist(artistNameList);
                }
                break;
            }

            case FILTER_SHOW_FLYTE_SONGS: {
                LibraryStorageManager libraryManager = new LibraryStorageManager(iContext);
                libraryManager.open();

                Cursor fsnCursor = libraryManager.getFilePathCursor();
                String[] fsnCursorProjection = {OnlineLibraryDatabaseHelper.TFsnCacheTable.filePath.value()};

                String[] audioCursorProjection = {
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.DATA
                };
                String[] cursorJoinerProjection = new String[]{MediaStore.Audio.Media.DATA};

                Cursor audioCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        audioCursorProjection, null, null, MediaStore.Audio.Media.DATA);

                // Collects the ARTIST_ID of each device song whose path appears in the cache. As
                // with albums, the media cursor is sorted by DATA so CursorJoiner can pair rows,
                // and an id repeats when an artist has several cached songs.
                List<Long> artistIds = new ArrayList<Long>();
                for (CursorJoiner.Result joinerResult : new CursorJoiner(audioCursor, cursorJoinerProjection,
                        fsnCursor, fsnCursorProjection)) {

                    switch (joinerResult) {
                        case BOTH: {
                            artistIds.add(audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                            break;
                        }
                        default:
                            break;
                    }
                }

                fsnCursor.close();
                libraryManager.close();
                audioCursor.close();

                // Sorted to line up with the artists cursor, which the query below orders by _ID.
                Collections.sort(artistIds);

                final String[] projection = {
                        MediaStore.Audio.Artists._ID,
                        MediaStore.Audio.Artists.ARTIST
                };
                cursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Audio.Artists._ID);

                List<String> artistNameList = new ArrayList<String>();

                // On an empty artists cursor isAfterLast() is true at once and the loop is
                // skipped.
                cursor.moveToFirst();
                final int cursorJoinerColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                final int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);

                int artistIdIndex = 0;
                // Same merge as in getLibraryAlbums: a matched artist row is split into names and
                // both sides advance, so repeated ARTIST_IDs are passed over once the cursor has
                // moved on. For artistIds [2, 2, 6] against artist ids [2, 6], rows 2 and 6 are
                // each collected once.
                while (!cursor.isAfterLast() && artistIdIndex < artistIds.size()) {
                    if (cursor.getLong(cursorJoinerColumnIndex) < artistIds.get(artistIdIndex)) {
                        cursor.moveToNext();
                    } else if (cursor.getLong(cursorJoinerColumnIndex) > artistIds.get(artistIdIndex)) {
                        ++artistIdIndex;
                    } else {
                        artistNameList.addAll(convertArtistColToArtists(cursor.getString(artistColumnIndex)));
                        cursor.moveToNext();
                        ++artistIdIndex;
                    }
                }

                cursor.close();

                // Names from different artist rows can repeat, for example "A" alone and "A/B", so
                // the combined list goes through Utils.getUniqueValues before wrapping.
                libraryArtistList = convertStringListToLibraryArtist(Utils.getUniqueValues(artistNameList));
                break;
            }

            case FILTER_SHOW_RECENTLY_ADDED: {

                // Same 172800-second window as the album and song filters.
                long minAge = KRecentlyAddedDuration * 60 * 60;
                long curTimeStamp = System.currentTimeMillis() / 1000;

                String[] projection = {
                        MediaStore.Audio.Artists._ID,
                        MediaStore.Audio.Artists.ARTIST
                };

                Cursor artistCursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Audio.Artists._ID);

                String[] projectionMedia = {
                        MediaStore.Audio.Media.ARTIST_ID
                };

                String selection = String.format("%s > ? AND %s < ?",
                        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_ADDED);

                String[] selectionArgs = {

                        Long.toString(curTimeStamp - minAge),
                        Long.toString(curTimeStamp)
                };

                // Songs in the window are sorted by ARTIST_ID to line up with the artist cursor,
                // which is sorted by _ID, for the merge below.
                Cursor mediaCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projectionMedia, selection, selectionArgs, MediaStore.Audio.Media.ARTIST_ID);

                if (mediaCursor != null && artistCursor != null) {
                    mediaCursor.moveToFirst();
                    artistCursor.moveToFirst();
                    int mediaArtistIdIndex = mediaCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                    int artistIdIndex = artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                    List<String> artistNameList = new ArrayList<String>();
                    // Merges as in the album branch. For media ARTIST_IDs [3, 3, 8] and artist ids
                    // [3, 5, 8], 3 matches; the second 3 is skipped because it is below 5; 5 is
                    // skipped when 8 is above it; and 8 matches.
                    while (!mediaCursor.isAfterLast() && !artistCursor.isAfterLast()) {
                        long mediaArtistId = mediaCursor.getLong(mediaArtistIdIndex);
                        long artistId = artistCursor.getLong(artistIdIndex);
                        if (mediaArtistId < artistId) {
                            mediaCursor.moveToNext();
                        } else if (mediaArtistId > artistId) {
                            artistCursor.moveToNext();
                        } else {
                            // Splitting and trimming are done inline with the same result as
                            // convertArtistColToArtists: the "/"-separated parts are trimmed, and
                            // empty ones are dropped.
                            String artistCol = artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                            String[] artistNames = null;
                            if (artistCol != null) {
                                artistNames = artistCol.split("/");
                            }
                            if (artistNames != null) {
                                for (String artistName : artistNames) {
                                    if (artistName.trim().length() != 0) {
                                        artistNameList.add(artistName.trim());
                                    }
                                }
                            }
                            mediaCursor.moveToNext();
                            artistCursor.moveToNext();
                        }
                    }
                    artistNameList = Utils.getUniqueValues(artistNameList);
                    libraryArtistList = new ArrayList<LibraryArtist>();
                    for (String artistName : artistNameList) {
                        // Each artist is wrapped the same way as in
                        // convertStringListToLibraryArtist, with the name as its StorageSource id.
                        LibraryArtist artist = new LibraryArtist((artistName.length() != 0) ? artistName : KUnknownArtist);
                        List<StorageSource> storageSources = new ArrayList<StorageSource>();
                        storageSources.add(new StorageSource(MCPStorageManager.SOURCE_TYPE, MCPStorageManager.VERTICAL_ARTIST, artistName));
                        StorageId storageId = new StorageId(storageSources);
                        artist.setStorageId(storageId);
                        libraryArtistList.add(artist);
                    }
                }
                // Closed separately because either query may have returned null.
                if (artistCursor != null) {
                    artistCursor.close();
                }
                if (mediaCursor != null) {
                    mediaCursor.close();
                }

                break;
            }

            // These filters yield the empty list through the null check below.
            case FILTER_SHOW_DOWNLOADING_SONGS:
            case FILTER_SHOW_NOT_DOWNLOADED:
                break;

            default:
                throw new IllegalArgumentException("Unsupported filter type");
        }

        // The list is still null when a branch built nothing, for example after a null cursor in
        // FILTER_SHOW_ALL or for one of the two filters above. Replacing it with an empty list
        // means callers never receive null.
        if (libraryArtistList == null) {
            libraryArtistList = new ArrayList<LibraryArtist>();
        }
        return libraryArtistList;
    }

    /**
     * Gets library songs depending on the current filter set
     *
     * @param apiSet Local cache of server information
     * @param filter The filter to be used in while getting the song
     * @return The list of LibrarySong depending on the give filters
     */
    public List<LibrarySong> getLibrarySongs(List<Pair<String, String>> apiSet, StorageManager.Filter filter) {

        List<LibrarySong> songList = new ArrayList<LibrarySong>();

        // Orders pairs by file path (second) with String.compareTo, exactly the order
        // findFilePathInFsnCache's binary search assumes; changing one without the other breaks
        // fsn matching.
        final class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
            @Override
            public int compare(Pair<String, String> object1, Pair<String, String> object2) {
                return object1.second.compareTo(object2.second);
            }
        }
        // Sorts the caller's list in place, so apiSet must be modifiable and its order changes for
        // the caller. It must be sorted before the loop below converts any row.
        Collections.sort(apiSet, new FsnCacheElementComparator());

        Cursor cursor = null;
        ContentResolver cr = iContext.getContentResolver();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA
        };

        switch (filter) {
            case FILTER_SHOW_ALL:
            case FILTER_SHOW_ON_DEVICE:
            // FILTER_SHOW_FLYTE_SONGS reads the same rows as FILTER_SHOW_ALL; the cache match is
            // applied per song after conversion.
            case FILTER_SHOW_FLYTE_SONGS: {
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, null);
                break;
            }

            case FILTER_SHOW_RECENTLY_ADDED: {
                // Window covering the last KRecentlyAddedDuration hours, in seconds, with
                // DATE_ADDED required to fall strictly inside it.
                long minAge = KRecentlyAddedDuration * 60 * 60;
                long curTimeStamp = System.currentTimeMillis() / 1000;

                String selection = String.format("%s > ? AND %s < ?",
                        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_ADDED);
                String[] selectionArgs = {

                        Long.toString(curTimeStamp - minAge),
                        Long.toString(curTimeStamp)
                };

                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs, null);
                break;
            }

            // These two filters leave cursor null and so return an empty list; any other unlisted
            // filter throws.
            case FILTER_SHOW_DOWNLOADING_SONGS:
            case FILTER_SHOW_NOT_DOWNLOADED:
                break;

            default:
                throw new IllegalArgumentException();
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {

                LibrarySong song = convertCursorToLibrarySong(cursor, apiSet);

                // A null fsn means the song's path matched nothing in apiSet, so
                // FILTER_SHOW_FLYTE_SONGS keeps only songs found in the cache.
                if (filter == StorageManager.Filter.FILTER_SHOW_FLYTE_SONGS && song.getFsn() == null) {
                    continue;
                }

                songList.add(song);

            }
            cursor.close();
        }

        return songList;
    }

    /**
     * Gets library songs corresponding to a particular album id
     *
     * @param source The source holding the album id
     * @param apiSet Local cache of server information
     * @param filter The filter to be used in while getting the songs
     * @return The list of Library Songs depending on the given album id
     */
    public List<LibrarySong> getLibrarySongsByAlbum(StorageSource source, List<Pair<String, String>> apiSet, StorageManager.Filter filter) {

        List<LibrarySong> songList = new ArrayList<LibrarySong>();

        // Same path ordering as in getLibrarySongs, required by the binary search in
        // convertCursorToLibrarySong.
        final class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
            @Override
            public int compare(Pair<String, String> object1, Pair<String, String> object2) {
                return object1.second.compareTo(object2.second);
            }
        }
        // Reorders the caller's apiSet in place before any row is converted.
        Collections.sort(apiSet, new FsnCacheElementComparator());

        Cursor cursor = null;
        ContentResolver cr = iContext.getContentResolver();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
        };

        switch (filter) {
            case FILTER_SHOW_ALL:
            case FILTER_SHOW_ON_DEVICE:
            case FILTER_SHOW_FLYTE_SONGS: {
                // The source id is the album _ID text produced by convertCursorToLibraryAlbum,
                // matched here against each song's ALBUM_ID.
                String selection = String.format("%s=?", MediaStore.Audio.Media.ALBUM_ID);

                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, new String[]{source.getId()}, null);
                break;
            }

            case FILTER_SHOW_RECENTLY_ADDED: {
                long minAge = KRecentlyAddedDuration * 60 * 60;
                long curTimeStamp = System.currentTimeMillis() / 1000;

                // Combines the album match with the recent window; the arguments below follow the
                // three placeholders in order: album id, window start, window end.
                String selection = String.format("%s=? AND %s > ? AND %s < ?", MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_ADDED);

                String[] selectionArgs = {
                        source.getId(),
                        Long.toString(curTimeStamp - minAge),
                        Long.toString(curTimeStamp)
                };

                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs, null);
                break;
            }

            case FILTER_SHOW_DOWNLOADING_SONGS:
            case FILTER_SHOW_NOT_DOWNLOADED:
                break;
            default:
                throw new IllegalArgumentException();
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {

                LibrarySong song = convertCursorToLibrarySong(cursor, apiSet);

                // Same cache check as in getLibrarySongs.
                if (filter == StorageManager.Filter.FILTER_SHOW_FLYTE_SONGS && song.getFsn() == null) {
                    continue;
                }

                songList.add(song);
            }

            cursor.close();
        }
        return songList;
    }

    /**
     * @param source The source corresponding to the artist name
     * @param apiSet Local cache of server information
     * @param filter The filter to be used in getting the songs
     * @return The list of song corresponding to a particular artist
     */
    public List<LibrarySong> getLibrarySongsByArtist(StorageSource source, List<Pair<String, String>> apiSet, StorageManager.Filter filter) {

        List<LibrarySong> songList = new ArrayList<LibrarySong>();

        // Same path ordering requirement as in getLibrarySongs.
        final class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
            @Override
            public int compare(Pair<String, String> object1, Pair<String, String> object2) {
                return object1.second.compareTo(object2.second);
            }
        }
        // Reorders the caller's apiSet in place before conversion.
        Collections.sort(apiSet, new FsnCacheElementComparator());

        Cursor cursor = null;
        ContentResolver cr = iContext.getContentResolver();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
        };

        switch (filter) {
            case FILTER_SHOW_ALL:
            case FILTER_SHOW_ON_DEVICE:
            case FILTER_SHOW_FLYTE_SONGS: {
                String selection;
                String[] selectionArgs;
                // An empty id, as used for the unknown artist, matches songs whose ARTIST is
                // exactly empty. Any other id is a LIKE substring match, so songs whose ARTIST
                // column merely contains the name, such as "A/B" for "B", are included.
                if (source.getId().length() == 0) {
                    // unknown artist name
                    selection = String.format("%s = ?", MediaStore.Audio.Media.ARTIST);
                    selectionArgs = new String[]{""};
                } else {
                    selection = String.format("%s like ?", MediaStore.Audio.Media.ARTIST);
                    selectionArgs = new String[]{String.format("%%%s%%", source.getId())};
                }

                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs, null);
                break;
            }

            case FILTER_SHOW_RECENTLY_ADDED: {
                long minAge = KRecentlyAddedDuration * 60 * 60;
                long curTimeStamp = System.currentTimeMillis() / 1000;

                String selection, selectionArgs[];

                // The same empty-or-LIKE choice combined with the recently-added window; the
                // argument array puts the artist value first to match the placeholder order.
                if (source.getId().length() == 0) {
                    // unknown artist name
                    selection = String.format("%s = ? AND %s > ? AND %s < ?",
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_ADDED);

                    selectionArgs = new String[]{
                            "",
                            Long.toString(curTimeStamp - minAge),
                            Long.toString(curTimeStamp)
                    };
                } else {
                    selection = String.format("%s like ? AND %s > ? AND %s < ?",
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_ADDED);

                    selectionArgs = new String[]{
                            String.format("%%%s%%", source.getId()),
                            Long.toString(curTimeStamp - minAge),
                            Long.toString(curTimeStamp)
                    };
                }

                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs, null);
                break;
            }
            case FILTER_SHOW_DOWNLOADING_SONGS:
            case FILTER_SHOW_NOT_DOWNLOADED:
                break;
            default:
                throw new IllegalArgumentException("Unsupported filter type");
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                LibrarySong song = convertCursorToLibrarySong(cursor, apiSet);

                // Same cache check as in getLibrarySongs.
                if (filter == StorageManager.Filter.FILTER_SHOW_FLYTE_SONGS && song.getFsn() == null) {
                    continue;
                }
                songList.add(song);
            }
            cursor.close();
        }
        return songList;
    }

    /**
     * Gets the library songs matching the filepath in the given list
     *
     * @param filepathlist The list of file path to be used in searching
     * @param apiSet       Local cache of server information
     * @return list of LibrarySong matching the file paths in filepathlist
     */
    public List<LibrarySong> getLibrarySongsByFilePath(List<String> filepathlist, List<Pair<String, String>> apiSet) {
        // Intersects the requested paths with device songs by walking both in ascending path
        // order, so results come back in sorted path order rather than the caller's order. Both
        // the caller's filepathlist and apiSet are sorted in place.
        List<LibrarySong> songlist = new ArrayList<LibrarySong>();
        ContentResolver cr = iContext.getContentResolver();

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
        };

        // Media rows are ordered by DATA to form one side of the merge.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.DATA);

        final class StringComparator implements Comparator<String> {
            @Override
            public int compare(String object1, String object2) {
                return object1.compareTo(object2);
            }
        }
        // filepathlist is sorted with String.compareTo so it lines up with the cursor's DATA
        // order.
        Collections.sort(filepathlist, new StringComparator());

        final class FsnCacheElementComparator implements Comparator<Pair<String, String>> {
            @Override
            public int compare(Pair<String, String> object1, Pair<String, String> object2) {
                return object1.second.compareTo(object2.second);
            }
        }
        // apiSet is sorted by path for the fsn binary search in convertCursorToLibrarySong.
        Collections.sort(apiSet, new FsnCacheElementComparator());

        int pathlistLength = filepathlist.size();
        // The cursor is moved onto its first path; on an empty result isAfterLast() is true and
        // the loop is skipped.
        cursor.moveToFirst();
        int count = 0;
        // Whichever side is smaller advances, and a match converts the row and advances both.
        // Requested [/m/b, /m/a] sorts to [/m/a, /m/b]; against cursor paths [/m/a, /m/c], /m/a
        // matches, /m/b is below /m/c and is skipped, and the result holds one song. A path listed
        // twice yields one song, because the cursor has already moved past it.
        while (count < pathlistLength && !cursor.isAfterLast()) {
            String filePath = filepathlist.get(count);
            String cursorFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

            if (filePath.equals(cursorFilePath)) {
                songlist.add(convertCursorToLibrarySong(cursor, apiSet));
                cursor.moveToNext();
                ++count;
            } else if (filePath.compareTo(cursorFilePath) < 0) {
                ++count;
            } else {
                cursor.moveToNext();
            }
        }
        cursor.close();
        return songlist;
    }

    /**
     * @param source The storage source used for searching the song
     * @return The PlayerSong corresponding to the given source
     */
    public PlayerSong getPlayerSong(StorageSource source) {

        // Looks up one song by _ID and converts it to a PlayerSong, or returns null when no row
        // matches.
        ContentResolver cr = iContext.getContentResolver();

        final String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };

        String selection = String.format("%s=?", MediaStore.Audio.Media._ID);

        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, new String[]{source.getId()}, null);

        PlayerSong song = null;
        // A fresh cursor sits before its first row, so moveToNext reaches the first match.
        if (cursor.moveToNext()) {
            song = convertCursorToPlayerSong(cursor);
        }
        cursor.close();

        return song;
    }

    /**
     * @param filePath The string corresponding to the file path
     * @return The PlayerSong obtained using the file path
     */
    public PlayerSong getPlayerSongByFilePath(String filePath) {

        PlayerSong song = null;

        ContentResolver cr = iContext.getContentResolver();

        final String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Exact match on DATA, the full file path string; a null cursor or no matching row gives
        // null.
        String selection = String.format("%s=?", MediaStore.Audio.Media.DATA);

        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, new String[]{filePath}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                song = convertCursorToPlayerSong(cursor);
            }
            cursor.close();
        }

        return song;
    }

    /**
     * @param filepathlist This is a list containing file paths
     * @return list of PlayerSong which match the given file path
     */
    public List<PlayerSong> getPlayerSongsByFilePaths(List<String> filepathlist) {
        // Same sorted merge as getLibrarySongsByFilePath, producing PlayerSongs in ascending path
        // order; the caller's filepathlist is sorted in place.
        List<PlayerSong> songlist = new ArrayList<PlayerSong>();
        ContentResolver cr = iContext.getContentResolver();

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };

        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.DATA);

        final class StringComparator implements Comparator<String> {
            @Override
            public int compare(String object1, String object2) {
                return object1.compareTo(object2);
            }
        }
        Collections.sort(filepathlist, new StringComparator());

        // On an empty result isAfterLast() is true after moveToFirst, so the loop does not run.
        cursor.moveToFirst();
        int pathlistLength = filepathlist.size();
        int count = 0;
        // The smaller side advances, and a match converts the row and advances both. Repeated
        // requested paths produce one song, and paths not on the device are skipped.
        while (count < pathlistLength && !cursor.isAfterLast()) {
            String filePath = filepathlist.get(count);
            String cursorFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

            if (filePath.equals(cursorFilePath)) {
                PlayerSong song = convertCursorToPlayerSong(cursor);
                songlist.add(song);
                cursor.moveToNext();
                ++count;
            } else if (filePath.compareTo(cursorFilePath) < 0) {
                ++count;
            } else {
                cursor.moveToNext();
            }
        }
        cursor.close();
        return songlist;
    }

    /**
     * @param sourceList list of StorageSource
     * @return list of PlayerSong corresponding to storage sources is sourceList
     */
    public List<PlayerSong> getPlayerSongsByStorageSources(List<StorageSource> sourceList) {
        // Ids are parsed to long so they sort numerically, the same order the query's _ID sort
        // produces; sorted as strings, "10" would come before "9" and the two sides would fall out
        // of step. A non-numeric id makes Long.parseLong throw NumberFormatException.
        List<Long> sourceIdList = new ArrayList<Long>();
        for (int i = 0; i < sourceList.size(); ++i) {
            sourceIdList.add(Long.parseLong(sourceList.get(i).getId()));
        }
        final class LongComparator implements java.util.Comparator<Long> {
            @Override
            public int compare(Long object1, Long object2) {
                // Numeric comparison that returns -1, 1 or 0 as the first id is smaller than,
                // larger than or equal to the second.
                return (object1 < object2) ? -1 : ((object1 > object2) ? 1 : 0);
            }
        }
        Collections.sort(sourceIdList, new LongComparator());

        List<PlayerSong> playerSongList = new ArrayList<PlayerSong>();

        ContentResolver cr = iContext.getContentResolver();

        final String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Media rows are ordered by _ID; a null cursor returns an empty list.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media._ID);
        if (cursor != null) {
            // On an empty cursor isAfterLast() is true right after moveToFirst, so nothing is
            // matched.
            cursor.moveToFirst();
            int count = 0;
            // Merges by id, so results come out in ascending id order, not in the order of
            // sourceList, and a duplicate id yields one song. For ids [9, 10, 10] and cursor ids
            // [9, 10, 12], 9 and 10 match, and the second 10 is skipped because it is below 12.
            while (count < sourceIdList.size() && !cursor.isAfterLast()) {
                long sourceId = sourceIdList.get(count);
                long cursorSourceId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                if (sourceId == cursorSourceId) {
                    PlayerSong song = convertCursorToPlayerSong(cursor);
                    playerSongList.add(song);
                    ++count;
                    cursor.moveToNext();
                } else if (sourceId < cursorSourceId) {
                    ++count;
                } else {
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return playerSongList;
    }
}
