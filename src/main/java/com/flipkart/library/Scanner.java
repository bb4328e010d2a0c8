/*
 * Reads track metadata from local MP3 files and the platform media store, and keeps album-art
 * thumbnails as files under a thumbs folder of the preferred download path. Thumbnail paths are
 * built the same way in every thumbnail method, from the key plus a fixed extension, so a key
 * written by addThumb is found by getThumb and removeThumb. getSongListFromSdCard lists music
 * entries, and fillupId3Data fills title, tag properties, art, duration and bitrate for one track,
 * taking duration from the media store for SD-card tracks and from the MP3 decoder otherwise.
 */
package com.flipkart.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.flipkart.library.elements.LibraryTrack;
import com.flipkart.managers.FlytePreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Scanner {
	
	private Context iContext;
	/**
	 * Static, so the download path is read once when the class loads; later preference changes do
	 * not move the thumbnails.
	 */
	private static String saveDir = FlytePreferenceManager.instance.getPreferredDownloadPath();
	private static String thumbsPath = saveDir + File.separator + "thumbs";
	private static String thumbsExt = ".thb";
	
	public Scanner(Context aContext)
	{
		iContext = aContext;
	}
	
	/**
	 * Finds the media store row whose data path equals iPath, escaped as an SQL literal, and
	 * returns its duration in whole seconds, truncating the stored milliseconds (185900 gives
	 * 185); 0 when no row matches.
	 */
	private long getSongDuration(String iPath)
	{
		String WHERE = String.format("%s = %s", MediaStore.Audio.Media.DATA, DatabaseUtils.sqlEscapeString(iPath));
		String[] projection ={
		        MediaStore.Audio.Media.DURATION
		};
		ContentResolver musicResolver = iContext.getContentResolver();
			String orderBy = null;
			Cursor musicCursor = musicResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, WHERE, null, orderBy);
			long duration = 0;
			if(musicCursor.moveToNext())
			{ 
				duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
			}
			musicCursor.close();
			return duration/1000;
	}
	
	/**
	 * A null image writes nothing; an existing file for the key is deleted and recreated so its
	 * content is replaced, and mkdirs creates the thumbs folder on first use.
	 */
	public void addThumb(byte[] iImage, String iKey) throws IOException {
		if(iImage == null)
		{
			return;
		}
		
		File f = new File(thumbsPath + File.separator + iKey + thumbsExt);
		f.getParentFile().mkdirs();
		
		if(f.exists())
		{
			f.delete();
		}
		
		f.createNewFile();
		
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(iImage);
		} finally {
			out.close();
		}
	}
	
	
	/**
	 * ID3v2 is preferred over ID3v1, and only non-null fields are trimmed and copied, so the
	 * others keep their earlier values; art comes only from ID3v2. A tag, data or IO error returns
	 * null instead of the track, so callers must check for it.
	 */
	public LibraryTrack fillupId3Data(LibraryTrack iTrack, boolean iIsFromSdCard)
	{	
		try {
			Mp3File iSong = new Mp3File(iTrack.getPath(),!iIsFromSdCard);
			if (iSong.hasId3v2Tag()) {
				ID3v2 iId3v2 = iSong.getId3v2Tag();
				iTrack.setArt(iId3v2.getAlbumImage());
				
				if(iId3v2.getTitle()!=null)
				{
					iTrack.setTitle(iId3v2.getTitle().trim());
				}
				
				if(iId3v2.getAlbum()!=null)
				{
					iTrack.addProperty("album",iId3v2.getAlbum().trim());
				}
				
				if(iId3v2.getArtist()!=null)
				{
					iTrack.addProperty("artist",iId3v2.getArtist().trim());
				}
				
				if(iId3v2.getGenreDescription()!=null)
				{
					iTrack.addProperty("genre",iId3v2.getGenreDescription().trim());
				}
				
				if(iId3v2.getYear()!=null)
				{
					iTrack.addProperty("year",iId3v2.getYear().trim());
				}
				
				if(iId3v2.getComposer()!=null)
				{
					iTrack.addProperty("composer",iId3v2.getComposer().trim());
				}
	        }
			else if(iSong.hasId3v1Tag())
	        {
	            ID3v1Tag iId3v1 = (ID3v1Tag) iSong.getId3v1Tag();
	            
	            if(iId3v1.getTitle()!=null)
				{
					iTrack.setTitle(iId3v1.getTitle().trim());
				}
				
				if(iId3v1.getAlbum()!=null)
				{
					iTrack.addProperty("album",iId3v1.getAlbum().trim());
				}
				
				if(iId3v1.getArtist()!=null)
				{
					iTrack.addProperty("artist",iId3v1.getArtist().trim());
				}
				
				if(iId3v1.getGenreDescription()!=null)
				{
					iTrack.addProperty("genre",iId3v1.getGenreDescription().trim());
				}
				
				if(iId3v1.getYear()!=null)
				{
					iTrack.addProperty("year",iId3v1.getYear().trim());
				}
	        }
					
			String duration = "";
			
			// Despite its name, this value holds seconds.
			long mins = iIsFromSdCard?getSongDuration(iTrack.getPath()):iSong.getLengthInSeconds();
			
			// Under a minute gives "00:SS", for example 7 seconds becomes "00:07".
			if(mins <60)
			{
				duration += "00:" + (mins < 10 ? "0" + mins : mins);				
			}
			else
			{
				// Each pass takes the remainder by 60 as a two-digit field and prepends it: 3725
				// gives "05", then 62 gives "02:05", then 1 gives "01:02:05".
				while(mins>0)
				{
					int sec = (int)(mins%60);
					mins /= 60;
					duration = (sec < 10 ? "0" + sec : sec) + (duration.equals("") ? "" : ":" + duration);
				}
			}			
				
			iTrack.addProperty("duration", duration);
			iTrack.addProperty("bitrate",String.valueOf(iSong.getBitrate())+" Kbps");
		} catch (UnsupportedTagException | InvalidDataException | IOException e) {
			iTrack = null;
		}
		return iTrack;
	}
	
	/**
	 * iDir is inserted as a raw SQL condition ANDed with the music filter, not a folder path; null
	 * lists every music entry. Tracks are built from each row's data path and title in the media
	 * store's default order.
	 */
	public List<LibraryTrack> getSongListFromSdCard(String iDir) {
		List<LibraryTrack> nSongs = new ArrayList<LibraryTrack>();
		ContentResolver musicResolver = iContext.getContentResolver();
			String WHERE = "(" + MediaStore.Audio.Media.IS_MUSIC + " != 0)";
		if(iDir!=null)
		{
			WHERE = String.format("%s AND (%s)", WHERE,iDir);
		}
		
		String[] projection ={
		        MediaStore.Audio.Media.DATA,
		        MediaStore.Audio.Media.TITLE
		};
		
			    
			String orderBy = null;
			Cursor musicCursor = musicResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, WHERE, null, orderBy);
		
			while(musicCursor.moveToNext())
			{ 
					String path = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));	
					String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
					nSongs.add(new LibraryTrack(path, title));
			}
			musicCursor.close();	
		return nSongs;
	}

	/**
	 * Returns the whole file read in 16 KB chunks, or null when no thumbnail exists for the key.
	 */
	public byte[] getThumb(String iKey) throws IOException {
		File f = new File(thumbsPath + File.separator + iKey + thumbsExt);
		if(f.exists())
		{
			FileInputStream fis = new FileInputStream(f);
			try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buf = new byte[16384];
	        int n;

	        while(true)
	        {
	            n = fis.read(buf, 0, buf.length);
	
	            if(n==-1) {
	                break;
	            }
	
	            baos.write(buf,0,n);
	        }
	
	        baos.flush();
	        byte[] data = baos.toByteArray();
	        baos.close();
	        return data;
			} finally {
				fis.close();
			}
		}	
		return null;
	}
	
	/**
	 * Deletes every file in the thumbs folder and then the folder itself; addThumb recreates it on
	 * the next write.
	 */
	public void removeAllThumbs()
	{
		File f = new File(thumbsPath);
		if(f.exists())
		{
			// a directory can only be deleted once it is empty
			File[] thumbs = f.listFiles();
			if(thumbs != null)
			{
				for(File thumb : thumbs)
				{
					thumb.delete();
				}
			}
			f.delete();
		}
	}	
	
	/**
	 * A key with no thumbnail file is ignored.
	 */
	public void removeThumb(String iKey)
	{
		File f = new File(thumbsPath + File.separator + iKey + thumbsExt);
		if(f.exists())
		{
			f.delete();
		}
	}
}
