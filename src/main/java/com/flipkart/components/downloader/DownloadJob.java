/*
 * Downloads one pending song over HTTP on a background thread, resuming from a partial temp file
 * when one exists. run calls innerRun, which deletes temp files left from other bitrates and
 * fetches and decrypts a download URL from the API. It then connects, asking for a byte range when
 * resuming, and streams bytes into a locked temp file. When the byte count reaches the expected
 * length, it renames the file to a free final name, tags it, caches it, starts a media scan and
 * calls a callback URL. Every failure goes through handleError. The job also observes its song:
 * when the song turns PAUSED, update aborts the URL request or the connection, depending on
 * iJobState, through volatile fields shared with the download thread.
 */
package com.flipkart.components.downloader;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.response.FkApiResponseSampleUrl;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.error.exceptions.BadResponseFromServerException;
import com.flipkart.error.exceptions.DownloadQuotaExceededException;
import com.flipkart.error.exceptions.IpRestrictionException;
import com.flipkart.error.exceptions.NullResponseFromServerException;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.downloader.RemoveDownloadJobEvent;
import com.flipkart.library.FsnCacheUpdateService;
import com.flipkart.library.FsnCacheUpdater;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.storage.LibraryStorageManager;
import com.flipkart.utils.Base64;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.client.methods.HttpGet;

public class DownloadJob implements Runnable, Observer {
	/**
	 * Phases of a run, set in order by the download thread; update reads the current phase from
	 * another thread to pick what to abort.
	 */
	public enum TJobState {
		EStateInitializing,
		EStateFetchingDownloadUrl,
		EStatePreparingDownloadPath,
		EStateCreatingDownloadConnection,
		EStateDownloadLoopStarted,
		EStatePostProcessingDownloadData,
		EStateDownloadError,
		EStateIdle
	}
	
	
	/**
	 * Written by the download thread and read by update on the notifying thread, hence volatile.
	 */
	volatile TJobState        		iJobState;
	/**
	 * Set only by update when a pause arrives; readFromStream and getDecryptedUrl check it to
	 * treat a failed read or a null response as a requested stop rather than an error.
	 */
	volatile boolean          		iCancelled;
	/**
	 * Held so that update can abort the URL request while it is in flight.
	 */
	volatile HttpGet              	iDlUrlReqHandler;
	private static final String		TAG			  		= "DownloadJob";
	/**
	 * decryptUrl needs input longer than this: 16 leading and 16 trailing characters around at
	 * least one payload character.
	 */
	private static final int KEYLENGTH = 32;
	private static final String HASH_ALGO = "MD5";
	/**
	 * Set only while connected so update can disconnect it; innerRun clears it in a finally block.
	 */
	volatile HttpURLConnection 		iDownloadConn;
	Object        					iJobStateLock = new Object();
	private PendingDownloadSong     song;
	private Context iContext;
	private File                    outputFile;
	/**
	 * Bytes already on disk when resuming; it is both the Range start offset and the starting
	 * total in readFromStream, and is reset to 0 when the server ignores the range.
	 */
	private int                     downloaded;
	/**
	 * Expected full file size, taken from the Content-Range total when resuming or from
	 * Content-Length otherwise; completion is judged by comparing the running total to it.
	 */
	private int                     contentLength;
	private FileLock                lock;
	/**
	 * Filled from the URL response in getEncryptedDownloadUrl and used by sendCallback after a
	 * completed download.
	 */
	private String					callBackUrl;
	
	
	public DownloadJob(PendingDownloadSong song, Context context){
		this.song = song;
		this.iContext = context;
		this.iJobState = TJobState.EStateIdle;
		this.iCancelled = false;
	}
	
	/**
	 * Deletes this song's temp files whose suffix after the last dot differs from the current
	 * bitrate, so a partial file from another bitrate is never resumed. Example: for file name
	 * "a.mp3" at bitrate "128", "a.mp3.tmp.320" is deleted and "a.mp3.tmp.128" is kept for
	 * resuming.
	 */
	private void cleanupTempDownloads() {
		String path = FlytePreferenceManager.instance.getPreferredDownloadPath();
		File currentDownloadsFolder = new File(path);
		// Create folder if it doesn't exists
    	currentDownloadsFolder.mkdirs();
    	File[] tempFiles = currentDownloadsFolder.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.startsWith(song.getFileName() + ".tmp")){
					return true;
				}
				return false;
			}			
		});
    	if(tempFiles != null && tempFiles.length > 0){
    		for(File file : tempFiles){
    			String fileBitrate = file.getName().substring(file.getName().lastIndexOf(".") + 1);
    			if(!song.getBitrate().equalsIgnoreCase(fileBitrate)){
    				file.delete();
    			}
    		}
    	}
		
	}
	
		
	/**
	 * Returns null on a malformed URL without reporting it; on an I/O failure it reports through
	 * handleError and returns null. innerRun skips the download whenever the result is null.
	 */
	private HttpURLConnection createConnection(String url, boolean shouldRequestRange) {
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
		
		
		
		HttpURLConnection connection = null;
		try {
			
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");

			if (shouldRequestRange) {
				// An open-ended range asks for everything from the current offset, e.g. downloaded
				// = 500000 sends "bytes=500000-".
				connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
			} 
			connection.connect();

		} catch (IOException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_IO, errMsg);
			connection = null;
		}
		
		return connection;
	}

	
	/**
	 * Takes an encrypted URL and returns the decrypted version.
	 * 
	 * The last 16 characters followed by the first 16 characters are MD5-hashed;
	 * the hex form of that hash is the key that is XORed over the Base64-decoded
	 * middle part of the string.
	 * 
	 * @param encDlUrl
	 * @return NULL if the string provided is invalid, else the decrypted URL.
	 */
	private String decryptUrl(String encDlUrl){
		byte[] decDlUrl = null;
		
		if(encDlUrl != null && encDlUrl.length() > KEYLENGTH) {
			String iv = encDlUrl.substring(encDlUrl.length() - 16); /* Last 16 bytes */
			String key = encDlUrl.substring(0, 16); /* first 16 bytes */
			String idata = iv  + key;
			MessageDigest md = null;

			try {
				md = MessageDigest.getInstance(HASH_ALGO);
			} catch (NoSuchAlgorithmException e) {
				ErrorReporter.logError(e);
			}
			md.update(idata.getBytes());
			byte[] hash = md.digest();
			StringBuffer hexString = new StringBuffer();
			for(int i=0;i<hash.length;i++){
				// Adding 256 and then dropping the first digit gives exactly two lowercase hex
				// digits per byte: 0x0a becomes 266, "10a", then "0a".
				hexString.append(Integer.toString((hash[i] & 0xff) + 256, 16).substring(1));
			}
			String actualKey = hexString.toString();
			// A 16-byte MD5 digest gives 32 hex characters; this key is then used as ASCII bytes.
			if(actualKey != null && actualKey.length() == 32) {
				// The payload is whatever lies between the two 16-character ends.
				String encPayload = encDlUrl.substring(16, encDlUrl.length() - 16);
				
				try {
					decDlUrl = Base64.decode(encPayload);
				} catch (IOException e) {
					ErrorReporter.logError(e);
				}
				
				byte[] actualKey_arr = actualKey.getBytes();
				
				// The 32-byte key repeats cyclically: byte i is XORed with key byte i mod 32.
				for(int i_moo = 0, i_moo_limit = decDlUrl.length, actualKeylen = actualKey_arr.length; i_moo < i_moo_limit; ++i_moo)
					decDlUrl[i_moo] = (byte)(decDlUrl[i_moo] ^ actualKey_arr[i_moo % actualKeylen]);
				
				// Built with the platform default charset.
				String decUrl = new String(decDlUrl);

				return decUrl;
			}					
		}
		return null;		
	}	
	
	


	/**
	 * Opens the response stream, opens the temp file in append mode when resuming, takes an
	 * exclusive lock and hands off to downloadLockedFile. Returns that method's result. Returns
	 * false on exceptions after reporting them through handleError. Returns false, with only a log
	 * line, when a lock is already held or cannot be taken.
	 */
	private boolean downloadFile(HttpURLConnection connection, File dir, boolean shouldRequestRange) {
		boolean shouldResume = false;
		// get a stream to download it
		InputStream urlStream = null;
		try {
			urlStream = new BufferedInputStream(connection.getInputStream());
		} catch (IOException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_IO, errMsg);
			return false;
		}
		
		// write the file
		try {
			// open the file for writing and get a channel
			// Has to be a java.io.FileOutputStream for getChannel() to be
			// available
			FileOutputStream fos = null;

			// Append mode when resuming, so new bytes follow the existing ones; otherwise the file
			// is truncated.
			fos = new FileOutputStream(outputFile, shouldRequestRange);
			if(this.lock != null) {
				Logger.warn(TAG, "lock is not null");
				try { fos.close(); } catch (Exception e) { /* Don't do anything */ }
				return false;
			}
			// get a lock on it (needs to be released)
			this.lock  = fos.getChannel().tryLock();
			if(this.lock == null || !this.lock.isValid()){
				Logger.warn(TAG, "could not acquire lock");
				try { fos.close(); } catch (Exception e) { /* Don't do anything */ }
				return false;
			}
			
			try {
				shouldResume = downloadLockedFile(urlStream, fos, dir);
			} finally {
				// close the channel
				try {
					fos.close();
				} catch (Exception e) {
					// Don't do anything
				}
			}

		} catch (OverlappingFileLockException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_FILELOCK, errMsg);
			return false;
		} catch (IOException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_IO, errMsg);
			return false;
		} finally {
			// close the stream
			try {
				// The response stream is closed on every path once it has been opened.
				urlStream.close();
			} catch (IOException e) {
				// Don't do anything
			}
		}
		return shouldResume;
	}

	/**
	 * Runs the read loop, then marks the song PAUSED. Only when the total equals contentLength
	 * does it finalize the file and return true. Otherwise it fires RemoveDownloadJobEvent, leaves
	 * the temp file for a later resume and returns false.
	 */
	private boolean downloadLockedFile(InputStream urlStream, FileOutputStream fos, File dir) {
		
		boolean shouldResume = false;
		
		try {
			// read the data in 8KB chunks and write to the output stream
			iJobState = TJobState.EStateDownloadLoopStarted;
			int totalRead = readFromStream(urlStream, fos);
			iJobState = TJobState.EStatePostProcessingDownloadData;
			// release the lock
			lock.release();
			this.lock = null;

			// close the channel
			fos.close();
			// PAUSED is stored after every loop end, including a full download, which is upgraded
			// to DONE below.
			song.setStatus(PendingDownloadSong.Status.PAUSED);
			song.notifyObservers();
			LibraryStorageManager.updateDownloadStatus(this.iContext, song.getFsn(), 
					"paused", song.getBitrate());

			// Example: resuming at downloaded = 300000 with Content-Range ".../1000000" and 700000
			// more bytes read gives totalRead = 1000000, so the download is complete.
			if (totalRead == contentLength) {
				// Done! move the contents of this so called outputFile to the desired final path.
				final String destFileName = song.getFileName();
				final File   destFile 	  = new File(dir, destFileName);
				int i = 0;
				File temp = destFile;
				// Finds an unused name. With "song.mp3" taken it tries "song_1.mp3", then
				// "song_2.mp3". For a name "x" without ".mp3" it tries "x.mp3", then "x_2.mp3",
				// because i is post-incremented.
				while(temp.exists()) { //Naming a file appropriately!
					String newName = null;
					if(song.getFileName().endsWith(".mp3")) {
						// indexOf cuts at the first ".mp3" in the name.
						newName = String.valueOf(song.getFileName().substring(0, song.getFileName().indexOf(".mp3"))) + "_" + ++i + ".mp3";
					} else {
						newName = String.valueOf(song.getFileName()) + (i++ == 0 ? "" : "_" + i) + ".mp3";
					}
					temp = new File(dir, newName);
				}
				outputFile.renameTo(temp);
				song.setStatus(PendingDownloadSong.Status.DONE);
				song.notifyObservers();
				LibraryStorageManager.updateDownloadStatus(this.iContext, song.getFsn(), null, null);
				// Seconds since the epoch, matching iDlStartTime.
				song.iDlEndTime = System.currentTimeMillis()/1000;
				
				try {
					// Both tagging steps are best effort: a failure is only logged and does not
					// stop completion.
					FsnCacheUpdater.insertFlyteFsnIntoMp3File(song.getFsn(), temp.getAbsolutePath());
				} catch (Exception e) {
					Logger.warn(TAG, "Error inserting FSN into song", e);
				}             
				try {
					FsnCacheUpdateService.insertEntryInCache(song.getFsn(), temp.getAbsolutePath(), iContext);
				} catch (Exception e) {
					Logger.warn(TAG, "Error inserting FSN/FilePath into the FSN cache", e);
				}
				Logger.verbose(TAG, "Informing media content provider about new file");
				/*and lastly pass the complete file path that needs to be updated*/
				new DownloadMediaStoreUpdater(iContext, temp);
				Logger.verbose(TAG, "Informed media content provider about new file");
				
				sendCallback();
				return true;
			}
			// Download not complete
			EventRegistry.instance.fire(new RemoveDownloadJobEvent(song.getFsn()));
		} catch (IOException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_IO, errMsg);
			return false;
		} finally {
			// If lock not released - release it.
			try {
				// Releases the lock if an exception skipped the normal release above.
				if (lock != null && lock.isValid()) {
					lock.release();
					this.lock = null;
				}
			} catch (IOException e) {
				// nothing we can do here
			}
		}

		
		return shouldResume;
	}
	
	/**
	 * Returns the decrypted URL or null. Each failure type is reported through handleError with
	 * its own error code. The exception is a null response after a pause, which only fires the
	 * removal event. A null from decryptUrl is returned as null with no error report.
	 */
	private String getDecryptedUrl(){
		String url = null;
		String durl = null;
		try {
			url = getEncryptedDownloadUrl(song.getDownloadUrl(), song.getBitrate());
			durl = decryptUrl(url);
			return durl;
		} catch (DownloadQuotaExceededException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_DOWNLOAD_QUOTA_EXCEEDED, errMsg);
		} catch (IpRestrictionException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_IP_RESTRICTION, errMsg);
			
		} catch (NullResponseFromServerException e) {
			if(iCancelled){
				EventRegistry.instance.fire(new RemoveDownloadJobEvent(
						song.getFsn()));
			}else{
				ErrorReporter.logError(e);
				String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
				handleError(false, PendingDownloadSong.ERROR_UNABLE_TO_GET_ENCRYPTED_URL, errMsg);
			}
		} catch (BadResponseFromServerException e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(false, PendingDownloadSong.ERROR_UNABLE_TO_GET_ENCRYPTED_URL, errMsg);
		} catch (Exception e){
			handleError(false, PendingDownloadSong.ERROR_UNABLE_TO_DECRYPT_URL, PendingDownloadSong.KErrMsgGeneral);
		}
		return null;
	}	
	
	private String getEncryptedDownloadUrl (String url, String bitRate) throws DownloadQuotaExceededException, NullResponseFromServerException, BadResponseFromServerException, IpRestrictionException {
		// The bitrate is appended to the URL with "&".
		url = url+"&bit_rate="+bitRate;
		class FkApiRequestDownloadUrl extends FkApiRequest{
			
			public FkApiRequestDownloadUrl(String mUrl) {
				super(mUrl);
			}
			
		}
		
		FkApiRequestDownloadUrl request = new FkApiRequestDownloadUrl(url);
		// Stored in a field before the blocking call so update can abort it during the wait.
		iDlUrlReqHandler = FkApiClient.instance.createHttpRequest(request.generateUrl());
		String response = FkApiClient.instance.processRequest(iDlUrlReqHandler, request);
		
		if(response != null) {
			FkApiResponseSampleUrl mSampleUrlResponse = new FkApiResponseSampleUrl(response);
			mSampleUrlResponse.populateResponseObject();
			// Status 200 with the quota error code throws the quota exception. Any other status
			// with an empty URL and a non-empty error throws the IP restriction exception;
			// otherwise it throws the bad response exception.
			if(mSampleUrlResponse.getStatusCode() == 200) {
				if(mSampleUrlResponse.getResponseErrorCode().equalsIgnoreCase(GlobalStrings.DOWNLOAD_QUOTA_EXCEEDED.getStringVal())){
					throw new DownloadQuotaExceededException(null);
				}
			}
			else {
				if(Utils.isNullOrEmpty(mSampleUrlResponse.getUrl()) && !Utils.isNullOrEmpty(mSampleUrlResponse.getError())){
					throw new IpRestrictionException(null);
				}else{
					throw new BadResponseFromServerException();
				}
			}
			
			String eUrl = mSampleUrlResponse.getUrl();
			this.callBackUrl = mSampleUrlResponse.getCallbackUrl();
			return eUrl;
		}
		// Reached when processRequest returned null.
		throw new NullResponseFromServerException ();
	}
	
	/**
	 * Shared failure path: marks the job errored, refreshes the stored network state, then records
	 * the error on the song and removes the job.
	 */
	private void handleError(boolean errorDueToJobStateChange, int errCode, String errMsg) {
		this.iJobState = TJobState.EStateDownloadError;
		// Attempting to resume can cause corruption of the file,
		// we will destructively try another download by deleting the output
		// file
		if (errorDueToJobStateChange && this.outputFile != null && this.outputFile.exists()) {
			this.outputFile.delete();
		}

		try {
			boolean isWifi = false;
			boolean isCellular = false;

			// Recomputes connectivity from all network interfaces; if it differs from the stored
			// flag, the flag is updated, and a change to connected resumes interrupted downloads.
			// Failures here are only logged so the song error is still recorded.
			if (FkApiClient.PLATFORM == FkApiClient.AVAIL_PLAT.ANDROID) {
				ConnectivityManager cm = (ConnectivityManager) iContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nInfos[] = cm.getAllNetworkInfo();
				for (NetworkInfo nInfo : nInfos) {
					if (nInfo.getTypeName().equalsIgnoreCase("WIFI") && nInfo.isConnected()) {
						isWifi = true;
					}
					if (nInfo.getTypeName().equalsIgnoreCase("MOBILE") && nInfo.isConnected()) {
						isCellular = true;
					}
				}

			}

			boolean isNetworkConnected = isWifi || isCellular;
			if (isNetworkConnected != appSettings.instance.isNetworkAvailable()) {
				appSettings.instance.setNetworkAvailable(isNetworkConnected);

				if (isNetworkConnected) { // If network got connected
					DownloadQueue.instance.resumeInterruptedDownloads(iContext);
				}
			}
		} catch (Exception ex) {
			ErrorReporter.logError(ex);
		}

		
		// Marks the song for auto-resume in memory and storage, stores the code and formatted
		// message, moves it to the error list and fires the removal event.
		song.setStatus(PendingDownloadSong.Status.ERROR_AUTORESUME);
		song.notifyObservers();
		LibraryStorageManager.updateDownloadStatus(this.iContext,
				song.getFsn(), 
				"error_autoresume", song.getBitrate());
		song.errcode = errCode;
		// errMsg is substituted into the localized download-error template.
		song.errmsg  = String.format(Messages.getMessageFor(Messages.Types.DOWNLOAD_ERROR), errMsg);
		DownloadQueue.instance.moveToError(song);
		EventRegistry.instance.fire(new RemoveDownloadJobEvent(
				song.getFsn()));
	}
	
	/**
	 * Sets iJobState before each phase so that update aborts the right thing: the URL request
	 * while fetching, the connection during the read loop.
	 */
	private void innerRun(){
		cleanupTempDownloads();
		iJobState = TJobState.EStateFetchingDownloadUrl;
		String durl = getDecryptedUrl();

		if(durl != null){
			iJobState = TJobState.EStatePreparingDownloadPath;			
			String path = FlytePreferenceManager.instance.getPreferredDownloadPath();
			File currentDownloadsFolder = new File(path);
			this.outputFile = new File(currentDownloadsFolder, "/" + song.getFileName() + ".tmp." + song.getBitrate());
			boolean shouldResume = false;
			try {
				shouldResume = startOrResumeDownload();
			} catch (IOException e) {
				ErrorReporter.logError(e);
				String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
				handleError(false, PendingDownloadSong.ERROR_IO, errMsg);
				return;
			}

			iJobState = TJobState.EStateCreatingDownloadConnection;
			iDownloadConn = createConnection(durl, shouldResume);
			if (iDownloadConn  != null) {
				try {
					final String contentRange = iDownloadConn.getHeaderField("Content-Range");
					// The server honoured the range, so the total size follows the last slash:
					// "bytes 500000-999999/1000000" gives 1000000.
					if (contentRange != null) {
						Logger.debug(TAG, "Content-Range = " + contentRange);
						int pos = contentRange.lastIndexOf("/") + 1;
						contentLength = Integer.parseInt(contentRange.substring(pos));
						shouldResume = true;
					} else {
						// A full body came back, so downloaded is reset and downloadFile truncates
						// the file instead of appending.
						if(shouldResume){
							Logger.warn(TAG, "No Content-range, despite asking for one");
						}
						contentLength = iDownloadConn.getContentLength();
						downloaded = 0;
						shouldResume = false;
					}
					Logger.debug(TAG, "ContentLength="+contentLength);

					downloadFile(iDownloadConn, currentDownloadsFolder, shouldResume);
				} finally {
					// Always disconnected and cleared so update never disconnects a stale
					// connection.
					iDownloadConn.disconnect();
					iDownloadConn = null;
				}
			}
		}
	}	
	
	/**
	 * Copies 8 KB chunks, starting the count at downloaded so progress covers bytes already on
	 * disk. Stops at end of stream or when the song is no longer active. An IOException is
	 * rethrown unless iCancelled is set, in which case the partial total is returned, since
	 * update's disconnect makes the pending read fail.
	 */
	private int readFromStream(InputStream urlStream, FileOutputStream fos) throws IOException {

		int totalRead = downloaded;
		byte[] byteBuffer = new byte[8192];
		int noti = 1;
		song.setBytesDownloaded(totalRead);
		song.setBytesTotal(contentLength);
		while (true) {
			try {
				int n = urlStream.read(byteBuffer);
				if (n == -1 || !song.getActive()) { 
					return totalRead;
				}

				fos.write(byteBuffer, 0, n);
				totalRead += n;
				song.setBytesDownloaded(totalRead);
				song.setStatus(PendingDownloadSong.Status.DOWNLOADING);
				song.notifyObservers();
				// the stored status is only updated for the first chunk
				if (noti == 1) {
					LibraryStorageManager.updateDownloadStatus(this.iContext,
							song.getFsn(), 
							"downloading", song.getBitrate());
					noti = 0;
				}
			} catch (IOException e) {
				if(!iCancelled){
					throw e;
				}
				else
					return totalRead;
			}
		}
	}

	/**
	 * Sends a request to the callback URL from this run's URL response.
	 */
	private void sendCallback(){
		class FKApiRequestCallback extends FkApiRequest{
			
			public FKApiRequestCallback(String mUrl) {
				super(mUrl);
			}
			
		}
		
		FKApiRequestCallback request = new FKApiRequestCallback(callBackUrl);
		FkApiClient.instance.processRequest(request);
	}
	
	
	/**
	 * An existing temp file means a resume from its length. Otherwise an empty file is created and
	 * the start time, network type and uninterrupted flag are recorded. Returns whether a resume
	 * applies.
	 */
	private boolean startOrResumeDownload() throws IOException {
		boolean isResuming = false;
		// prepare for downloading file
		if (outputFile.exists()) {
			// this file is not complete so we need to continue the download
			isResuming = true;
			downloaded = (int) outputFile.length();
			song.setStatus(PendingDownloadSong.Status.RESUMING);
			song.notifyObservers();
			LibraryStorageManager.updateDownloadStatus(this.iContext,
					song.getFsn(), 
					"resuming", song.getBitrate());
			song.isDlUninterrupted = false;
		} else {
			outputFile.createNewFile();
			song.setStatus(PendingDownloadSong.Status.STARTING);
			song.notifyObservers();
			LibraryStorageManager.updateDownloadStatus(this.iContext,
					song.getFsn(),
					"starting", song.getBitrate());
			song.isDlUninterrupted = true;
			song.iDlStartTime = System.currentTimeMillis()/1000;
			song.iNetInfo = Utils.getNetworkType(this.iContext);
		}
		return isResuming;
	}

	public PendingDownloadSong getSong() {
		return song;
	}

	/**
	 * Registers as the song's observer for the whole run, so pauses reach update. Any uncaught
	 * exception goes to handleError with the delete flag set. The finally block detaches the
	 * observer and returns to idle.
	 */
	@Override
	public void run() {
		try {
			iJobState = TJobState.EStateInitializing;
			song.addObserver(this);
			innerRun();
		} catch (Exception e) {
			ErrorReporter.logError(e);
			String errMsg = ((e != null && e.getMessage() != null)?e.getMessage():PendingDownloadSong.KErrMsgGeneral);
			handleError(true, PendingDownloadSong.ERROR_GENERAL, errMsg);
		} finally {
			try {
				song.deleteObserver(this);
			} catch (Exception ex) {
				// ignored
			}
			iJobState = TJobState.EStateIdle;
		}
	}

	/**
	 * Acts only when the song turns PAUSED during the URL fetch or the read loop; in other phases
	 * a pause causes no abort here.
	 */
	@Override
	public void update(Observable observable, Object data) {
		PendingDownloadSong value = (PendingDownloadSong)observable;
		
		if(value != null && value.getStatus() == PendingDownloadSong.Status.PAUSED) {
			// Reads iDownloadConn once into a local so a concurrent clear in innerRun cannot cause
			// a null dereference between the check and the call.
			if (iJobState == TJobState.EStateDownloadLoopStarted) {
				/* The loop is busy fetching bytes. Disconnecting makes the
				 * pending read fail, which ends the loop.
				 */
				Logger.verbose(TAG, "update::cancelling the download");
				try {
					this.iCancelled = true;
					HttpURLConnection conn = iDownloadConn;
					if (conn != null) {
						conn.disconnect();
					}

				} catch(Exception e){
					Logger.debug(TAG, String.format("An error occured while trying to stop an active download [%s]", (e != null && e.getMessage() != null)?e.getMessage():"Unknown"));
				}
			} 
			else if (iJobState == TJobState.EStateFetchingDownloadUrl) {
				Logger.verbose(TAG, "update::cancelling the download url fetch operation");
				try {
					this.iCancelled = true;
					HttpGet req = iDlUrlReqHandler;
					if (req != null) {
						req.abort();
					}
				} catch(Exception e){
					Logger.debug(TAG, String.format("An error occured while trying to stop a request that was fetching a download url [%s]", (e != null && e.getMessage() != null)?e.getMessage():"Unknown"));
				}
			}
		}
	}
	
	/**
	 * Connects to the media scanner on construction and requests the scan once connected. When the
	 * scan completes, it disconnects and finishes the song's completion.
	 */
	class DownloadMediaStoreUpdater implements MediaScannerConnection.MediaScannerConnectionClient {
		private String mFileAbsolutePath;
		private MediaScannerConnection mMs;
		public DownloadMediaStoreUpdater(Context iContext, File f) {
			this.mFileAbsolutePath = f.getAbsolutePath();
			mMs = new MediaScannerConnection(iContext, this);
			mMs.connect();
		}
		@Override
		public void onMediaScannerConnected() {
			Logger.debug(TAG, "Media scanner connected for " + mFileAbsolutePath);
			mMs.scanFile(mFileAbsolutePath, null);
		}
		@Override
		public void onScanCompleted(String path, Uri uri) {
			Logger.debug(TAG, "Media scan completed for " + path);
			mMs.disconnect();
			//moving to complete only after the file has been added to the media scanner.
			DownloadQueue.instance.moveToComplete(song, mFileAbsolutePath);
			EventRegistry.instance.fire(new RemoveDownloadJobEvent(
					song.getFsn()));
		}
	}

}
