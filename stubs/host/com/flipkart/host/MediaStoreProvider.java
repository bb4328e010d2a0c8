/*
 * The phone's media store and media scanner, as a stand-in under Robolectric (which has neither):
 * audio files with their albums and artists in SQLite, served at the media store's content URIs,
 * and a scan that reads a file's ID3 tags and adds or updates its row. Changes notify observers.
 */
package com.flipkart.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The helper gets no database name, so the rows live in memory and are lost with the
		// process, unlike the phone's media store, which keeps them on disk.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
						+ " artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER, year INTEGER,"
						+ " date_added INTEGER, is_music INTEGER DEFAULT 1)");
				db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, MIN(artist) AS artist,"
						+ " NULL AS album_art, MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs"
						+ " FROM audio GROUP BY album_id");
				db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks"
						+ " FROM audio GROUP BY artist_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/**
	 * Any URI that names neither albums nor artists reads the audio table here, whatever volume or
	 * media type it names, while the real media store tells them apart.
	 */
	private static String table(Uri uri) {
		String path = uri.getPath();
		if (path.contains("/audio/albums"))
			return "albums";
		if (path.contains("/audio/artists"))
			return "artists";
		return "audio";
	}

	private static String byId(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+"))
			return selection;
		String id = "_id = " + last;
		return selection == null ? id : "(" + selection + ") AND " + id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = db.query(table(uri), projection, byId(uri, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String artist = row.getAsString(MediaStore.Audio.Media.ARTIST);
		String album = row.getAsString(MediaStore.Audio.Media.ALBUM);
		row.put(MediaStore.Audio.Media.ARTIST_ID, id("artist", artist == null ? "" : artist));
		row.put(MediaStore.Audio.Media.ALBUM_ID, id("album", album == null ? "" : album));
		if (!row.containsKey(MediaStore.Audio.Media.DATE_ADDED))
			row.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		long id = db.insertWithOnConflict("audio", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
	}

	/** Albums and artists are numbered by name, as the media store groups them. */
	private long id(String column, String name) {
		Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " = ? LIMIT 1", new String[] { name });
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		Cursor max = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null);
		try {
			max.moveToFirst();
			return max.getLong(0);
		} finally {
			max.close();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete("audio", byId(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("audio", values, byId(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives audio/mpeg in this stub, while the real media store gives cursor MIME
		// types, such as a directory type for its list URIs.
		return "audio/mpeg";
	}

	/** The media scanner: "scan_file" reads the file's tags into its row. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method))
			out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
		return out;
	}

	public Uri scan(File file) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		row.put(MediaStore.Audio.Media.TITLE, file.getName().replaceAll("\\.mp3$", ""));
		try {
			Mp3File mp3 = new Mp3File(file.getAbsolutePath());
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
			if (tag != null) {
				if (tag.getTitle() != null)
					row.put(MediaStore.Audio.Media.TITLE, tag.getTitle());
				row.put(MediaStore.Audio.Media.ARTIST, tag.getArtist());
				row.put(MediaStore.Audio.Media.ALBUM, tag.getAlbum());
				if (tag.getYear() != null && tag.getYear().matches("\\d+"))
					row.put("year", Integer.parseInt(tag.getYear()));
			}
			row.put(MediaStore.Audio.Media.DURATION, mp3.getLengthInMilliseconds());
		} catch (Exception e) {
			return null;
		}
		return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
	}
}
