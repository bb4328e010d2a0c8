/*
 * Scans the device's external audio index, reads an identifier stored in each MP3's ID3v2 encoder
 * field as "FLYTE:value", and records path and value pairs in a cache table through
 * LibraryStorageManager. run prepares the table and upserts each value it finds. It then updates
 * the leftover cached rows whose files still exist, and finalizes the table only if not cancelled.
 * cancel sets a volatile flag that run checks between rows, and clears the observer so no
 * completion event is sent. insertFlyteFsnIntoMp3File writes a value back by saving a tagged copy
 * and renaming it over the original.
 */
package com.flipkart.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.external.mp3agic.InvalidDataExceptionOOM;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.commonlib.Logger;
import com.flipkart.listeners.FsnCacheUpdaterObserver;
import com.flipkart.storage.LibraryStorageManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FsnCacheUpdater implements Runnable{

	private static final String TAG = "FsnCacheUpdater";
	private static final String FLYTE = "Flyte";

	private Context iContext;
	private volatile FsnCacheUpdaterObserver iObserver;
	private volatile boolean iCancelled = false;

	public FsnCacheUpdater(Context aContext, FsnCacheUpdaterObserver aObserver){
		iContext = aContext;
		iObserver = aObserver;
	}

	/**
	 * Takes the text after the first colon of the encoder field when the text before it equals
	 * FLYTE; for example "Flyte:ABC:1" splits into three parts and yields "ABC". Returns null for
	 * non-.mp3 paths, a missing tag or encoder, and tag parse failures, which are logged instead
	 * of thrown.
	 */
	public static String getFlyteFsnFromMp3File(String aFilePath) 
			throws IOException {

		String fsn = null;
		String fileName = aFilePath;

		try{
			if (isFileOfMp3Extension(aFilePath)){
				//The file name is used when reporting out-of-memory errors
				String []fileNameArr = aFilePath.split("/");
				fileName = fileNameArr[fileNameArr.length-1];
				Mp3File mp3File = new Mp3File(aFilePath, false);
				// A null tag or encoder raises a NullPointerException here, which the first catch
				// absorbs, leaving fsn null.
				String []encoderArr = mp3File.getId3v2Tag().getEncoder().split(":");
				// An encoder without a colon splits into one element, so no value is taken.
				if (encoderArr.length >= 2){
					if (encoderArr[0].equals(FLYTE)){
						fsn = encoderArr[1];
					}
				}
			}
		} catch (NullPointerException exception){
			//No ID3v2 tag or encoder, so there is no FSN
		} catch (UnsupportedTagException unsupportedTagException) {
			Logger.warn(TAG, unsupportedTagException);
		} catch (InvalidDataExceptionOOM invalidDataExceptionOOM){
			Map<String, Object> dimensions = new HashMap<String, Object>();
			dimensions.put("File", fileName);
			ErrorReporter.logError(ErrorType.M3agic, dimensions, invalidDataExceptionOOM);
		} catch (InvalidDataException invalidDataException) {
			Logger.warn(TAG, invalidDataException);
		}

		return fsn;
	}

	/**
	 * Adds "Flyte:aFsn" to the encoder field unless a Flyte value is already present, so an
	 * existing value is never replaced. A null or empty aFsn, a non-.mp3 path or a file without an
	 * ID3v2 tag leaves the file unchanged.
	 */
	public static void insertFlyteFsnIntoMp3File(String aFsn, String aFilePath) 
			throws IOException, NotSupportedException{

		try{
			if (isFileOfMp3Extension(aFilePath)){
				Mp3File mp3File = new Mp3File(aFilePath);
				if (mp3File.hasId3v2Tag()){
					ID3v2 id3v2Tag = mp3File.getId3v2Tag();                    
					String id3v2TagEncoder = id3v2Tag.getEncoder();
					Logger.verbose("insertFsnFromOldDbIntoFiles", String.format("Existing encoder %s", 
							(id3v2TagEncoder != null) ? id3v2TagEncoder: "null"));

					// The pattern needs at least one character after the colon, so an encoder of
					// just "Flyte:" is treated as untagged and gets overwritten.
					if (id3v2TagEncoder != null && id3v2TagEncoder.matches("Flyte:..*")){
						//The id3 tag already has the FSN embedded
						Logger.verbose("insertFsnFromOldDbIntoFiles", 
								String.format("The file %s already has the FSN embedded %s", aFilePath, id3v2TagEncoder));
					} else {
						if (aFsn != null && aFsn.length() != 0){
							String id3v2TagEncoderNew = String.format("Flyte:%s", aFsn);
							id3v2Tag.setEncoder(id3v2TagEncoderNew);    
							// The tagged copy goes to a fixed temp.mp3 at the external storage
							// root and then replaces the original through a rename.
							String newFileName = String.format("%s/%s", 
									Environment.getExternalStorageDirectory().getAbsolutePath(), "temp.mp3");
							mp3File.save(newFileName);
							File newFile = new File(newFileName);
							File oldFile = new File(aFilePath);
							if (newFile.renameTo(oldFile)){
								Logger.verbose("insertFsnFromOldDbIntoFiles", String.format("FSN %s inserted into file %s", 
										id3v2TagEncoderNew, aFilePath));
							} else {
								// When the rename fails, the copy is removed and the original file
								// keeps its old tag.
								newFile.delete();
								Map<String, Object> dimensions = new HashMap<String, Object>();
								dimensions.put("FSN", aFsn);
								dimensions.put("File", aFilePath);
								dimensions.put("Message", "Unable to update FSN.");
								ErrorReporter.logError(ErrorType.M3agic, dimensions);
							}
						} else {
							Logger.verbose("insertFsnFromOldDbIntoFiles", 
									String.format("We don't have appropriate FSN for the file %s", aFilePath));
						}
					}
				} else {
					Map<String, Object> dimensions = new HashMap<String, Object>();
					dimensions.put("FSN", aFsn);
					dimensions.put("File", aFilePath);
					dimensions.put("Message", "File doesn't contain valid ID3v2 Tag.");
					ErrorReporter.logError(ErrorType.M3agic, dimensions);
				}
			}
		}catch (UnsupportedTagException unsupportedTagException) {
			Logger.warn(TAG, unsupportedTagException);
		} catch (InvalidDataException invalidDataException) {
			Map<String, Object> dimensions = new HashMap<String, Object>();
			dimensions.put("FSN", aFsn);
			dimensions.put("File", aFilePath);
			dimensions.put("Message", "Unable to update FSN.");
			ErrorReporter.logError(ErrorType.M3agic, dimensions, invalidDataException);
		}
	}

	/**
	 * Compares the last four characters case-insensitively, so "song.MP3" counts as an MP3.
	 */
	private static boolean isFileOfMp3Extension(String aFileName){
		boolean result = false;
		String extension = aFileName.substring(aFileName.length()-4);
		if (extension != null 
				&& extension.equalsIgnoreCase(".mp3")){
			result = true;
		}
		return result;
	}

	/**
	 * The current row finishes before the flag is seen. Because the observer is cleared, run ends
	 * without sending a completion event.
	 */
	public void cancel(){
		iCancelled = true;
		iObserver = null;
	}

	@Override
	public void run(){

		Cursor cursor = null;
		LibraryStorageManager libraryStorageManager = null;
		try{
			ContentResolver contentResolver = iContext.getContentResolver();
			String []projection = {MediaStore.Audio.Media.DATA};
			cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			libraryStorageManager = new LibraryStorageManager(iContext);
			libraryStorageManager.open();
			libraryStorageManager.prepareFsnCacheTableForUpdate();
			// Cancellation is checked only after moveToNext, once per media row.
			while (cursor.moveToNext() && !iCancelled){
				try{
					int dataColIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
					String filePath =  cursor.getString(dataColIndex);
					String fsn = getFlyteFsnFromMp3File(filePath);
					if (fsn != null){
						// A zero result from the update means no row was changed, so the row is
						// inserted instead.
						if (0 == libraryStorageManager.updateFsnCacheTableRow(fsn, filePath, true)){
							libraryStorageManager.insertFsnCacheTableRow(fsn, filePath, true);
						}
					}
				} catch(Exception exception){
					String errorString = null;
					if (exception != null && exception.toString() != null){
						errorString = exception.toString();
					} else {
						errorString = "Unknown Error";
					}
					String errorMessage = String
							.format("Error occured while trying to update a row in fsn cache table [%s]",
									errorString);
					Map<String, Object> dimensions = new HashMap<String, Object>();
					dimensions.put("Message", "Error while updating fsn cache table row");
					ErrorReporter.logError(ErrorType.Cache, dimensions, exception);
					Logger.error(TAG, errorMessage);
				}
			}
			//Cached rows missed by the media scan are updated again if their files still exist
			List fsnCacheRowPathsNotInFs = libraryStorageManager.getFsnCacheTableRowsNotInFs();
			for (int i=0; i < fsnCacheRowPathsNotInFs.size() && !iCancelled; i++){
				File file = new File((String)((Pair)fsnCacheRowPathsNotInFs.get(i)).second);
				if (file.exists()){
					libraryStorageManager.updateFsnCacheTableRow((String)((Pair)fsnCacheRowPathsNotInFs.get(i)).first, (String)((Pair)fsnCacheRowPathsNotInFs.get(i)).second, true);
				}
			}

			// On cancellation the finalize step is skipped, and the table stays as
			// prepareFsnCacheTableForUpdate left it.
			if (!iCancelled){
				libraryStorageManager.finalizeFsnCacheTableAfterUpdate();
			}
		} catch (Exception exception){
			String errorString = null;
			if (exception != null && exception.toString() != null){
				errorString = exception.toString();
			} else {
				errorString = "Unknown Error";
			}
			String errorMessage = String
					.format("Error occured while trying to update the fsn cache [%s]",
							errorString);
			Logger.error(TAG+"::run", errorMessage);
			Map<String, Object> dimensions = new HashMap<String, Object>();
			dimensions.put("Message", "Error while updating fsn cache");
			ErrorReporter.logError(ErrorType.Cache, dimensions, exception);
		} finally {
			// Both closes swallow any exception, which also covers a manager or cursor that was
			// never assigned because an earlier step failed.
			try{
				libraryStorageManager.close();
			}catch (Exception exception){
				//Just consume this exception
				//No need to log this exception
			}
			try{
				cursor.close();
			} catch(Exception exception){
				//Just consume this exception
				//Nothing else to do here
			}
		}

		// Reads the volatile field once, so a cancel that runs after the check cannot turn the
		// call into a null dereference.
		FsnCacheUpdaterObserver observer = iObserver;
		if (observer != null){
			observer.offerCacheUpdaterEvent(FsnCacheUpdaterObserver.TCacheUpdaterEvent.EEventComplete, "");
		}

	}

	/**
	 * Each call starts a new thread that runs this same instance and shares its cancel flag and
	 * observer.
	 */
	public void start(){
		Thread thread = new Thread(this);
		thread.start();
	}

}
