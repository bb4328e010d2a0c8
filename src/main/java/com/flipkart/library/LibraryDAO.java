/*
 * Keeps the audio library in three SQLite tables, and keeps the album thumbnails held by Scanner
 * in step with them. Songs do not store artist, genre and composer as text; they store a
 * bar-joined list of entity row ids, and each entity row holds a count of the songs that reference
 * it. A scan marks songs as not found, then re-marks or inserts each scanned file through
 * addTrackToDbWithCondition. cleanup then lowers the counts for unfound songs and deletes those
 * songs, any entity at zero and any album no song points to. open must run before any other call,
 * and each query, insert, update and delete takes the shared lock from appSettings.
 */
package com.flipkart.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.flipkart.library.elements.Entity;
import com.flipkart.library.elements.Filter;
import com.flipkart.library.elements.FilterValue;
import com.flipkart.library.elements.LibraryAlbum;
import com.flipkart.library.elements.LibraryTrack;
import com.flipkart.miscellaneous.appSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class LibraryDAO {
	private LibraryDbHelper helper;
	private SQLiteDatabase db;
	private Scanner scanner;
	/**
	 * Running totals in milliseconds, summed by addTrack and addTrackToDB, of time spent looking
	 * up entities, creating them, inserting song rows, writing entity counts and reading ID3 data;
	 * nothing here resets them after construction.
	 */
	public int iAddTime;
	public int iUpdateSongTime;
	public int iUpdateEntitiesTime;
	public int iGetTime;
	public int iId3DataTime;
	public LibraryDAO(Context context){
		helper = new LibraryDbHelper(context);
		scanner = new Scanner(context);
		iAddTime = 0;
		iGetTime = 0;
		iUpdateEntitiesTime = 0;
		iUpdateSongTime = 0;
		iId3DataTime = 0;
	}
	public void open(){
		// getWritableDatabase may create or upgrade the schema through LibraryDbHelper, so it also
		// runs under the shared lock.
		synchronized(appSettings.instance.getDbLock()){
			db = helper.getWritableDatabase();
		}
	}
	public void close(){
		helper.close();
	}
	//@formatter:off
	private void cleanup(){
		// Removes every song whose found flag is 0, together with what only it referenced. Each
		// entity is read once into idEntities, and its count drops by one for each unfound song
		// that lists it; e.g. an artist with count 3 listed by two unfound songs is written back
		// as 1.
		Map<Integer, Entity> idEntities = new HashMap<Integer, Entity>();

		String where = "found" + "=?";
		String[] whereArgs = {String.valueOf(0)};
		
		Cursor cursor = null;
		
		synchronized(appSettings.instance.getDbLock()){
			cursor = db.query(LibraryDbHelper.SONG_TABLE_NAME, LibraryDbHelper.songColumns, where, whereArgs, null, null, "track");	
		}

		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			// Column 4 of songColumns is the stored entity id list, such as "|3|17|".
			List<Integer> entitiesInSong = convertToList(cursor.getString(4));
			for(int eId:entitiesInSong){
				if(!idEntities.containsKey(eId)){
					Entity e = null;
					
					try {
						e = getEntity(eId);
					} catch (Exception e1) {}
					
					// An id whose row is missing or fails to load is skipped, so no count changes
					// for it.
					if(e != null)
						idEntities.put(eId, e);
				}
				if(idEntities.containsKey(eId)){
					Entity e = idEntities.get(eId);
					e.setCount(e.getCount() - 1);
				}
			}
		}
		cursor.close();
		
		// Counts are written back before the deletes below, so an entity whose last song is
		// unfound reaches 0 and is removed there.
		for(Entity e:idEntities.values())
		{
			ContentValues cv = new ContentValues();
			cv.put("count", e.getCount());
			
			synchronized(appSettings.instance.getDbLock()){
				db.update(LibraryDbHelper.ENTITY_TABLE_NAME, cv, "id" + "=?", new String[]{String.valueOf(e.getId())});
			}
		}
		
		synchronized(appSettings.instance.getDbLock()){
			db.delete(LibraryDbHelper.ENTITY_TABLE_NAME, "count" + "=?", new String[]{String.valueOf(0)});
			db.delete(LibraryDbHelper.SONG_TABLE_NAME, "found" + "=?" , new String[]{String.valueOf(0)});
			
		}

		synchronized(appSettings.instance.getDbLock()){
			// EXCEPT yields album ids that no remaining song row points to, so this query must
			// follow the song delete above.
			cursor = db.rawQuery("SELECT DISTINCT id FROM " + LibraryDbHelper.ALBUM_TABLE_NAME + " EXCEPT SELECT DISTINCT " + "album" + " FROM " + LibraryDbHelper.SONG_TABLE_NAME, null);
		}

		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			int id = cursor.getInt(0);
			
			synchronized(appSettings.instance.getDbLock()){
				db.delete(LibraryDbHelper.ALBUM_TABLE_NAME, "id" + "=?", new String[]{String.valueOf(id)});
			}
			
			// The thumbnail is keyed by the album id as text, the same key addAlbum uses.
			scanner.removeThumb(String.valueOf(id));
		}
		
		cursor.close();
	}
	/**
	 * Inserts an entity with count 0 and reads it back by type and value to learn its generated
	 * id; the caller raises the count. If that lookup throws because of duplicates, null is
	 * returned.
	 */
	private Entity addEntity(String type, String value){
		Entity retEntity = null;
		ContentValues cv = new ContentValues();
		cv.put("entity", value);
		cv.put("type", type);
		cv.put("count", 0);		//Initialize count to 0.

		synchronized(appSettings.instance.getDbLock()){
			db.insert(LibraryDbHelper.ENTITY_TABLE_NAME, null, cv);	
		}
		
		try {
			retEntity = getEntity(type, value);
		} catch (Exception e) {
		}
		
		return retEntity;
	}
	/**
	 * Inserts an album row for the track's album name and returns the first row then found with
	 * that name. For the name "Unknown" the artist is left empty and no thumbnail is stored;
	 * otherwise the track's art is saved under the new album id.
	 */
	public LibraryAlbum addAlbum(LibraryTrack track){
		ContentValues cv = new ContentValues();

		String albumName = track.get("album");
		
		cv.put("album", albumName);
		cv.put("artist", (albumName.equals("Unknown")) ? "" : track.get("artist"));

		synchronized(appSettings.instance.getDbLock()){
			db.insert(LibraryDbHelper.ALBUM_TABLE_NAME, null, cv);
		}

		List<LibraryAlbum> albums = getAlbums("album" + "=" + DatabaseUtils.sqlEscapeString(albumName));
		
		LibraryAlbum insertedAlbum = albums.get(0);
		
		if(!albumName.equals("Unknown"))
			try {
				scanner.addThumb(track.getArt(), String.valueOf(insertedAlbum.getId()));
			} catch (IOException e) {
				/* 
				 * The image couldn't be added, so remove any image
				 * still stored for this album id.
				 */
				scanner.removeThumb(String.valueOf(insertedAlbum.getId()));
			}
		
		return insertedAlbum;
	}
	/**
	 * Builds an album from a row in albumColumns order (id, name, artist). Any failure loading the
	 * thumbnail, including running out of memory on a large image, leaves the art null instead of
	 * failing the whole query.
	 */
	private LibraryAlbum convertToAlbum(Cursor cursor){
		LibraryAlbum album = new LibraryAlbum(cursor.getString(1));
		album.setId(cursor.getInt(0));
		album.setArtist(cursor.getString(2));
		try{
			album.setArt(scanner.getThumb(String.valueOf(album.getId())));
		}catch(Exception | OutOfMemoryError e){
			album.setArt(null);
		}
		
		return album;
	}
	/**
	 * Parses a stored entity list back into ids, e.g. "|3|17|" gives [3, 17]. A token that is
	 * blank after trimming is skipped, and a non-numeric one throws NumberFormatException.
	 */
	private List<Integer> convertToList(String entities) {
		List<Integer> retList = new ArrayList<Integer>();		
		StringTokenizer st = new StringTokenizer(entities, "|");

		while(st.hasMoreTokens()){
			String token = st.nextToken().trim();
			if(!token.equals(""))
				retList.add(Integer.parseInt(token));
		}	

		return retList;
	}
	/**
	 * Inverse of convertToList: {3, 17} becomes "|3|17|", and an empty set becomes "|".
	 */
	private String convertToString(Set<Integer> idSet){
		StringBuilder idStr = new StringBuilder("|");
		for(int i:idSet){
			idStr.append(i);
			idStr.append("|");
		}
		return idStr.toString();
	}
	/**
	 * Builds a track from a song row in songColumns order: path and title from columns 1 and 2,
	 * album id from 3, fsn from 8. Each id in column 4 that still has an entity row becomes a
	 * property named by its type. songProps map to columns 5 to 7 by position. Album name and art
	 * are not set here.
	 */
	private LibraryTrack convertToTrack(Cursor cursor) throws Exception{
		LibraryTrack track = new LibraryTrack(cursor.getString(1) , cursor.getString(2));
		track.setAlbumId(cursor.getInt(3));
		track.setFsn(cursor.getString(8));

		List<Integer> entities = convertToList(cursor.getString(4));
		for(int i:entities){
			Entity e = getEntity(i);
			if(e != null)
				track.addProperty(e.getType(), e.getValue());
		}
		for(int i = 0; i < LibraryDbHelper.songProps.length; ++i)
			track.addProperty(LibraryDbHelper.songProps[i], cursor.getString(5 + i));

		return track;
	}
	/**
	 * Inserts one song row and raises the counts of the entities it uses; the track's album id
	 * must already be set. Each artist, genre and composer value is split into names, e.g. artist
	 * "A, B" gives two entities.
	 */
	public void addTrack(LibraryTrack track) throws Exception{
		ContentValues cv = new ContentValues();

		cv.put("fsn", track.getFsn());

		cv.put("path", track.getPath());
		cv.put("track", track.getTitle());

		cv.put("found", true);
		cv.put("album", track.getAlbumId());

		for(String prop:LibraryDbHelper.songProps)
			cv.put(prop, track.get(prop));

		/* 
		 * Splits all entities into individual names and stores them
		 * in this structure
		 * Map<id(of entity), EntityValue>
		 */
		Map<Integer, Entity> entityMap = new HashMap<Integer, Entity>();
		
		// If a name repeats within one track, getEntity reads the stored count again and the later
		// object replaces the earlier one in entityMap. The entity is therefore counted once per
		// song, which matches cleanup's single decrement per listed id.
		for(String entityType:LibraryDbHelper.songEntities){
			for(String e:splitByDelimiters(track.get(entityType))){
				long getTimeNow;
				getTimeNow = System.currentTimeMillis();
				Entity en = getEntity(entityType, e);
				iGetTime += (int)(System.currentTimeMillis() - getTimeNow);
				if(en == null){
					long tempAddTime;
					tempAddTime = System.currentTimeMillis();
					en = addEntity(entityType, e);
					iAddTime += (int)(System.currentTimeMillis() - tempAddTime);
				}
					
				en.setCount(en.getCount() + 1);
				
				entityMap.put(en.getId(), en);
			}
		}

		// Only ids are stored on the song; the names themselves live in the entity table.
		cv.put("entity", convertToString(entityMap.keySet()));

		long tempAddTime;
		tempAddTime = System.currentTimeMillis();
		synchronized(appSettings.instance.getDbLock()){
			db.insert(LibraryDbHelper.SONG_TABLE_NAME, null, cv);
		}
		iUpdateSongTime += (int)(System.currentTimeMillis() - tempAddTime);
		
		tempAddTime = System.currentTimeMillis();
		// Counts are written only after the song row exists, using the incremented values held in
		// entityMap.
		updateEntities(entityMap);
		iUpdateEntitiesTime += (int)(System.currentTimeMillis() - tempAddTime);
		
	}
	/**
	 * Re-marks an already stored path as found. Otherwise it reads the file's ID3 data, finds or
	 * creates its album by name and inserts the song. cleanup runs only after an insert, and only
	 * when the flag is set.
	 */
	public void addTrackToDB(LibraryTrack track, boolean cleanup, boolean isScannedWholeDB) throws Exception{
		List<LibraryTrack> matchedTracks = getTracks(String.format("%s=%s", "path", DatabaseUtils.sqlEscapeString(track.getPath())));

		if(matchedTracks.size() > 0)
		{
			/* Found file with same path. Set found to true. */
			ContentValues cv = new ContentValues();
			cv.put("found", true);
			
			synchronized(appSettings.instance.getDbLock()){
				// Every song row with this path is updated, not only the first match.
				db.update(LibraryDbHelper.SONG_TABLE_NAME, cv, "path" + "=?", new String[]{track.getPath()});
			}			
		} else {
			/* Value for this key not found. Add it. */
			
			long tempId3Time;
			tempId3Time = System.currentTimeMillis();
			// Tags are read only for paths not yet stored, so an existing row keeps its earlier
			// tag data.
			track = scanner.fillupId3Data(track, isScannedWholeDB);
			iId3DataTime += (int)(System.currentTimeMillis() - tempId3Time);
			
			List<LibraryAlbum> usedAlbum = getAlbums("album" + "=" + DatabaseUtils.sqlEscapeString(track.get("album")));

			LibraryAlbum matchedAlbum = null;
			if(usedAlbum == null || usedAlbum.size() == 0)
				matchedAlbum = addAlbum(track);
			else
				matchedAlbum = usedAlbum.get(0);
			
			track.setAlbumId(matchedAlbum.getId());
			
			addTrack(track);

			if(cleanup)
				cleanup();
		}
	}
	/**
	 * Works like addTrackToDB, except that a stored row counts as a match only if it also meets
	 * condition, and no ID3 time is recorded. The found flag is still set on all rows with the
	 * path, whether or not they meet condition.
	 */
	public void addTrackToDbWithCondition(LibraryTrack track, boolean cleanup, boolean isScannedWholeDB, LibraryDAOCondition condition) throws Exception{
		List<LibraryTrack> matchedTracks = getTracks(String.format("(%s) AND (%s)", 
				String.format("%s=%s", "path", DatabaseUtils.sqlEscapeString(track.getPath())),
				condition.prepareConditionStr()
				));

		if(matchedTracks.size() > 0)
		{
			/* Found file with same path. Set found to true. */
			ContentValues cv = new ContentValues();
			cv.put("found", true);
			synchronized(appSettings.instance.getDbLock()){
				db.update(LibraryDbHelper.SONG_TABLE_NAME, cv, "path" + "=?", new String[]{track.getPath()});
			}			
		} else {
			/* Value for this key not found. Add it. */
			
			track = scanner.fillupId3Data(track, isScannedWholeDB);

			List<LibraryAlbum> usedAlbum = getAlbums("album" + "=" + DatabaseUtils.sqlEscapeString(track.get("album")));

			LibraryAlbum matchedAlbum = null;
			if(usedAlbum == null || usedAlbum.size() == 0)
				matchedAlbum = addAlbum(track);
			else
				matchedAlbum = usedAlbum.get(0);
			
			track.setAlbumId(matchedAlbum.getId());
			
			addTrack(track);

			if(cleanup)
				cleanup();
		}
	}
	/**
	 * Lists each stored entity whose type equals the filter's column, with its id and song count,
	 * e.g. every genre name for a genre filter.
	 */
	public List<FilterValue> getValues(Filter filter){
		List<FilterValue> retList = new ArrayList<FilterValue>();

		for(Entity e:getEntities("type" + "=" + DatabaseUtils.sqlEscapeString(filter.getColumn()))){
			FilterValue fVal = new FilterValue(filter);
			fVal.setValue(e.getValue());
			fVal.setEntityId(e.getId());
			fVal.setCount(e.getCount());
			
			retList.add(fVal);
		}
		
		return retList;
	}
	/**
	 * Empties all three tables; thumbnails kept by Scanner are not removed here.
	 */
	public void clearAllTables(){
		synchronized(appSettings.instance.getDbLock()){
			db.delete(LibraryDbHelper.SONG_TABLE_NAME, null, null);
			db.delete(LibraryDbHelper.ALBUM_TABLE_NAME, null, null);
			db.delete(LibraryDbHelper.ENTITY_TABLE_NAME, null, null);
		}
	}
	/**
	 * Runs criteria as a raw WHERE clause on the entity table and maps rows in entityColumns order
	 * (id, value, type, count). Callers here escape text values with sqlEscapeString before
	 * building criteria.
	 */
	private List<Entity> getEntities(String criteria){
		String[] fields = LibraryDbHelper.entityColumns;

		Cursor cursor = null; 
		
		synchronized(appSettings.instance.getDbLock()){
			cursor = db.query(LibraryDbHelper.ENTITY_TABLE_NAME, fields, criteria, null, null, null, null);
		}
		
		List<Entity> entities = new ArrayList<Entity>();
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			Entity e = new Entity(cursor.getString(2), cursor.getString(1));
			e.setId(cursor.getInt(0));
			e.setCount(cursor.getInt(3));
			
			entities.add(e);
		}
		
		cursor.close();
		
		return entities;

	}
	/**
	 * Looks up one entity by exact type and value. No row gives null, and more than one throws,
	 * since each pair is expected to be unique.
	 */
	private Entity getEntity(String type, String value) throws Exception{
		String criteria = "type" + "=" + DatabaseUtils.sqlEscapeString(type) + " AND " + "entity" + "=" + DatabaseUtils.sqlEscapeString(value);
		
		List<Entity> list = getEntities(criteria);
		
		if(list == null || list.size() == 0)
			return null;
		
		if(list.size() > 1)
			throw new Exception("Multiple entities with value " + value + " of type " + type + " found! Inconsistent database!");
			
		return list.get(0);
	}
	/**
	 * Same contract as the type-and-value lookup, keyed on the row id.
	 */
	private Entity getEntity(int id) throws Exception{
		String criteria = "id" + "=" + id;

		List<Entity> list = getEntities(criteria);
		
		if(list == null || list.size() == 0)
			return null;
		
		if(list.size() > 1)
			throw new Exception("Multiple entities with id " + id + " found! Inconsistent database!");
			
		return list.get(0);
	}
	/**
	 * Marks songs matching condition as not found; cleanup then deletes them along with any
	 * entities and albums left unreferenced.
	 */
	public void deleteSongsFromDb(LibraryDAOCondition condition){
		preprocessDatabase(condition);
		cleanup();
	}
	/**
	 * Like getTracks, but skips the album lookup, so tracks carry only their album id, with no
	 * album name or art.
	 */
	public List<LibraryTrack> getTracksWithoutAlbumInfo(String condition) throws Exception{
		List<LibraryTrack> trackList = new ArrayList<LibraryTrack>();

		Cursor cursor = null;
		   
		synchronized(appSettings.instance.getDbLock()){
			cursor = db.query(LibraryDbHelper.SONG_TABLE_NAME, LibraryDbHelper.songColumns, condition, null, null, null, "track");	
		}
		
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			LibraryTrack t = convertToTrack(cursor);
			trackList.add(t);
		}
		cursor.close();
		
		return trackList;
	}
	/**
	 * Returns songs matching a raw WHERE clause, ordered by title, each joined with its album name
	 * and art. Albums are fetched once per distinct album id and cached in matchedAlbums. The code
	 * expects a row for every album id and throws if more than one row shares an id.
	 */
	public List<LibraryTrack> getTracks(String condition) throws Exception{
		List<LibraryTrack> trackList = new ArrayList<LibraryTrack>();

		Cursor cursor = null;
	   
		synchronized(appSettings.instance.getDbLock()){
			cursor = db.query(LibraryDbHelper.SONG_TABLE_NAME, LibraryDbHelper.songColumns, condition, null, null, null, "track");	
		}
		
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			LibraryTrack t = convertToTrack(cursor);
			trackList.add(t);
		}
		cursor.close();
		
		Map<Integer, LibraryAlbum> matchedAlbums = new HashMap<Integer, LibraryAlbum>();
		
		for(LibraryTrack t:trackList){
			if(!matchedAlbums.containsKey(t.getAlbumId()))
			{
				List<LibraryAlbum> albums = getAlbums("id=" + t.getAlbumId());
				if(albums.size() > 1)
					throw new Exception("Multiple albums found for album id " + t.getAlbumId() + ". Inconsistent database! Repopulate database.");
				else if(albums.size() == 1)
					matchedAlbums.put(t.getAlbumId(), albums.get(0));
			}
			t.setArt(matchedAlbums.get(t.getAlbumId()).getArt());
			t.addProperty("album", matchedAlbums.get(t.getAlbumId()).getName());
		}
		
		return trackList;
	}
	/**
	 * Splits a tag value on comma, slash, backslash and bar and trims each part, e.g. "Rock,
	 * Pop/Jazz" gives ["Rock", "Pop", "Jazz"].
	 */
	private List<String> splitByDelimiters(String str){
		List<String> retList = new ArrayList<String>();
		
		StringTokenizer st = new StringTokenizer(str, ",/\\|");
		while(st.hasMoreElements()){
			String e = st.nextToken().trim();
			retList.add(e);
		}
		
		return retList;
	}
	/**
	 * Writes each entry's value, type and count to the entity row with the same id.
	 */
	private void updateEntities(Map<Integer, Entity> entityMap){
		for(int id:entityMap.keySet()){
			Entity entity = entityMap.get(id);
			
			ContentValues cv = new ContentValues();
			cv.put("entity", entity.getValue());
			cv.put("type", entity.getType());
			cv.put("count", entity.getCount());
			
			synchronized(appSettings.instance.getDbLock()){
				db.update(LibraryDbHelper.ENTITY_TABLE_NAME, cv, "id=" + entity.getId(), null);
			}
		}
	}
	/**
	 * Treats condition as a raw WHERE clause and orders albums by name; each row also loads its
	 * thumbnail through convertToAlbum.
	 */
	public List<LibraryAlbum> getAlbums(String condition){
		List<LibraryAlbum> albumList = new ArrayList<LibraryAlbum>();

		Cursor cursor;
		
		synchronized(appSettings.instance.getDbLock()){
			cursor = db.query(LibraryDbHelper.ALBUM_TABLE_NAME, LibraryDbHelper.albumColumns, condition, null, null, null, "album");
		}
		
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			LibraryAlbum al = convertToAlbum(cursor);
			albumList.add(al);
		}
		
		cursor.close();
		
		return albumList;
	}
	/**
	 * Sets found to false only on songs matching condition, leaving other songs' flags untouched.
	 */
	private void preprocessDatabase(LibraryDAOCondition condition){
		ContentValues cv = new ContentValues();
		cv.put("found", false);
		
		synchronized(appSettings.instance.getDbLock()){
			db.update(LibraryDbHelper.SONG_TABLE_NAME, cv, condition.prepareConditionStr(), null);	
		}
	}
	/**
	 * Syncs stored songs in the condition's scope with a fresh scan: it clears their found flag,
	 * re-marks or inserts each scanned song, then lets cleanup delete those not seen. A song that
	 * fails to add, even with OutOfMemoryError, is skipped so the rest still load, and cleanup
	 * runs once at the end instead of after every track.
	 */
	public void refreshSongList(List<LibraryTrack> scannedSongs, LibraryDAOCondition condition) throws Exception
	{
		preprocessDatabase(condition);
		
		for(LibraryTrack s:scannedSongs){
			try{
				addTrackToDbWithCondition(s, false, true, condition);
			}catch(Exception | OutOfMemoryError e){
	
			}
		}
	
		cleanup();
	}
	//@formatter:on
}
