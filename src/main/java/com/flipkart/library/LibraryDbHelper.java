/*
 * Creates and upgrades the SQLite schema for the audio library: a song table, an album table, and
 * an entity table whose counts record how many songs reference each artist, genre or composer
 * name. The column arrays fix the index order in which LibraryDAO reads cursors, so reordering
 * them shifts every positional read there. On creation it also deletes all stored album
 * thumbnails, since the new album table holds no ids they could belong to.
 */
package com.flipkart.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LibraryDbHelper extends SQLiteOpenHelper {
	protected static final String SONG_TABLE_NAME = "song_list";
	protected static final String ALBUM_TABLE_NAME = "album_list";
	protected static final String ENTITY_TABLE_NAME = "entity_value_map";

	private static final String COL_ID = "id";
	private static final String COL_PATH = "path";
	private static final String COL_FOUND_IN_FS = "found";
	private static final String COL_TITLE = "track";
	private static final String COL_ALBUM = "album";
	private static final String COL_ARTIST = "artist";
	private static final String COL_GENRE = "genre";
	private static final String COL_COMPOSER = "composer";
	private static final String COL_YEAR = "year";
	private static final String COL_BITRATE = "bitrate";
	private static final String COL_DURATION = "duration";
	private static final String COL_ENTITY = "entity";
	private static final String COL_ENTITY_TYPE = "type";
	private static final String COL_ENTITY_COUNT = "count";
	private static final String COL_FSN = "fsn";

	protected static final String DB_NAME = "audio_library";

	/**
	 * Songs have no artist, genre or composer column; those values live in the entity table and
	 * are referenced from the entity column as a bar-separated id list. The found column holds the
	 * flag LibraryDAO clears before a scan and sets for each file it sees.
	 */
	private static final String CREATE_SONG_TABLE = "create table " + SONG_TABLE_NAME + " ( " +
			COL_ID + " integer primary key autoincrement, " +
			COL_PATH + " text not null, " +
			COL_FOUND_IN_FS + " integer, " +
			COL_TITLE + " text, " + 
			COL_ALBUM + " integer, " +
			COL_ENTITY + " text, " +
			COL_DURATION + " text, " +
			COL_BITRATE + " text, " +
			COL_YEAR + " text, " +
			COL_FSN + " text); ";

	private static final String CREATE_ALBUM_TABLE = "create table " + ALBUM_TABLE_NAME + " ( " + 
			COL_ID + " integer primary key autoincrement, " +
			COL_ALBUM + " text, " +
			COL_ARTIST + " text); ";

	private static final String CREATE_ENTITY_TABLE = "create table " + ENTITY_TABLE_NAME + " ( " + 
			COL_ID + " integer primary key autoincrement, " +
			COL_ENTITY + " text not null, " + 
			COL_ENTITY_TYPE + " text not null, " + 
			COL_ENTITY_COUNT + "\tinteger);";

	public final static String songColumns[] = {COL_ID, COL_PATH, COL_TITLE, COL_ALBUM, COL_ENTITY, COL_YEAR, COL_DURATION, COL_BITRATE, COL_FSN};
	/**
	 * Must stay in the same order as columns 5 to 7 of songColumns, because convertToTrack reads
	 * them by position.
	 */
	public final static String songProps[] = {COL_YEAR, COL_DURATION, COL_BITRATE};
	/**
	 * Tag names split into entities for each track; the same strings are stored as the entity
	 * type.
	 */
	public final static String songEntities[] = {COL_ARTIST, COL_GENRE, COL_COMPOSER};
	public final static String albumColumns[] = {COL_ID, COL_ALBUM, COL_ARTIST};
	public final static String entityColumns[] = {COL_ID, COL_ENTITY, COL_ENTITY_TYPE, COL_ENTITY_COUNT};

	private Context iContext;
	
	public LibraryDbHelper(Context context) {
		// 17 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade on existing
		// databases.
		super(context, DB_NAME, null, 17);
		iContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SONG_TABLE);
		db.execSQL(CREATE_ALBUM_TABLE);
		db.execSQL(CREATE_ENTITY_TABLE);
		
		new Scanner(iContext).removeAllThumbs();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A failing ALTER is ignored, so opening the database still succeeds and the stored
		// version still advances.
		if (oldVersion < 17) {
			// Databases older than version 17 lack the fsn column.
			String sql = String.format("alter table %s add %s text", SONG_TABLE_NAME, COL_FSN);
			try {
				db.execSQL(sql);
			} catch (Exception e) {
			}

		}
	}

}
