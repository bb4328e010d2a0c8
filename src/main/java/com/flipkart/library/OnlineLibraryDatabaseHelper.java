/*
 * Opens and migrates the "online_library" SQLite database at schema version 2, which holds a song
 * table and a table of file paths per fsn. The two enums map column identifiers to their SQL
 * column names, and those names build the CREATE and ALTER statements. SQLiteOpenHelper calls
 * onCreate for a new database and onUpgrade when the stored version is lower than 2. Both paths
 * end with the same song table columns.
 */
package com.flipkart.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.flipkart.commonlib.Logger;

public class OnlineLibraryDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Each constant holds its SQL column name, which can differ from the constant name; for
	 * example, imageUrl.value() returns "image_url" and duration.value() returns "time_duration".
	 */
	public enum TSongTable {
		fsn("fsn"), name("name"), album("album"), imageUrl("image_url"), artists(
				"artists"), downloadUrl("download_url"), downloadPending(
				"download_pending"), downloadTotal("download_total"), duration(
				"time_duration"), language("language"), label("label"), release_date(
				"release_date"), downloadBitrate("download_bitrate"), download_status(
				"download_status"), isFresh("is_fresh");

		final String code;

		TSongTable(String code) {
			this.code = code;
		}

		public String value() {
			return code;
		}
	}

	/**
	 * Columns of the path table; inFs is stored as an integer flag.
	 */
	public enum TFsnCacheTable {
		fsn("fsn"), filePath("path"), inFs("is_in_filesystem");

		final String code;

		TFsnCacheTable(String code) {
			this.code = code;
		}

		public String value() {
			return code;
		}
	}

	/**
	 * String values named for the download_status text column; this class only declares them.
	 */
	public static final String DOWNLOAD_STATUS_DOWNLOADING = "downloading",
			DOWNLOAD_STATUS_PAUSED = "paused",
			DOWNLOAD_STATUS_WAITING = "waiting",
			DOWNLOAD_STATUS_STARTING = "starting",
			DOWNLOAD_STATUS_RESUMING = "resuming",
			DOWNLOAD_STATUS_ERROR_AUTORESUME = "error_autoresume";
	// The name of the song table
	final public static String SONG_TABLE_NAME = "song_table";

	final public static String FSN_CACHE_TABLE_NAME = "fsn_cache_table";
	/**
	 * The fsn primary key allows one row per fsn. Inserts must supply name, artists, album,
	 * download_url and is_fresh because those columns are not null.
	 */
	private static final String CREATE_SONG_TABLE = "create table "
			+ SONG_TABLE_NAME + " ( " + TSongTable.fsn.value()
			+ " text primary key, " + TSongTable.name.value()
			+ " text not null, " + TSongTable.artists.value()
			+ " text not null, " + TSongTable.imageUrl.value() + " text, "
			+ TSongTable.album.value() + " text not null, "
			+ TSongTable.downloadUrl.value() + " text not null, "
			+ TSongTable.downloadPending.value() + " integer, \t\t "
			+ TSongTable.downloadTotal.value() + " integer, \t\t "
			+ TSongTable.duration.value() + " integer, "
			+ TSongTable.language.value() + " text, " + TSongTable.label.value()
			+ " text, " + TSongTable.release_date.value() + " text, "
			+ TSongTable.isFresh.value() + " integer not null, "
			+ TSongTable.downloadBitrate.value() + " text, "
			+ TSongTable.download_status.value() + " text );";

	/**
	 * The composite key (fsn, path) lets one fsn have several paths, but each pair can appear only
	 * once.
	 */
	private static final String CREATE_FSN_CACHE_TABLE = "create table "
			+ FSN_CACHE_TABLE_NAME + " ( " + TFsnCacheTable.fsn.value()
			+ " text not null, " + TFsnCacheTable.filePath.value()
			+ " text not null," + TFsnCacheTable.inFs.value()
			+ " integer not null,PRIMARY KEY (" + TFsnCacheTable.fsn.value()
			+ "," + TFsnCacheTable.filePath.value() + ") );";

	/**
	 * Date pattern for the release_date text column: day of week, month, day, time, zone and year.
	 */
	public final static String KSongTableReleaseDateFormat = "EEE MMM d HH:mm:ss zzz yyyy";

	public final static String DB_NAME = "online_library";

	/** ALTER SONG TABLE QUERIES */
	private static final String ALTER_SONG_TABLE_ADD_COLUMN_DOWNLOAD_BITRATE = "ALTER TABLE "
			+ SONG_TABLE_NAME
			+ " ADD "
			+ TSongTable.downloadBitrate.value()
			+ " text; ";

	/**
	 * The two ALTER statements add the columns that CREATE_SONG_TABLE already includes, so version
	 * 1 databases reach the same layout as new ones.
	 */
	private static final String ALTER_SONG_TABLE_ADD_COLUMN_DOWNLOAD_STATUS = "ALTER TABLE "
			+ SONG_TABLE_NAME
			+ " ADD "
			+ TSongTable.download_status.value() + " text; ";

	public String TAG = "OnlineLibraryDatabaseHelper";

	public Context iContext;

	public OnlineLibraryDatabaseHelper(Context context) {
		super(context, DB_NAME, null, 2);
		this.iContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SONG_TABLE);
		db.execSQL(CREATE_FSN_CACHE_TABLE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Logger.verbose(TAG, "onUpgrade::Pos 1");
		// Only version 1 is migrated; newVersion is not checked. SQLiteOpenHelper runs onUpgrade
		// inside a transaction, so if either ALTER fails, the version stays unchanged.
		if (oldVersion == 1) {
			db.execSQL(ALTER_SONG_TABLE_ADD_COLUMN_DOWNLOAD_BITRATE);
			db.execSQL(ALTER_SONG_TABLE_ADD_COLUMN_DOWNLOAD_STATUS);
		}
		Logger.verbose(TAG, "onUpgrade::Pos 2");
	}
}
