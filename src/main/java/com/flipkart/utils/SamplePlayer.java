/*
 * Plays one audio sample at a time through a single shared MediaPlayer held in static state, so
 * every caller shares the same player, URL and flags. play() registers a call-state listener,
 * stops any running sample, asks PlayerService to pause its own playback, builds the player
 * (through MimePlugin on SDK 7 and below) and prepares it asynchronously, after which onPrepared
 * starts it. Completion, stopPlayer() and an unrecoverable error each clear the current id, notify
 * the song-complete listener, ask PlayerService to resume and drop the stored Context. On a
 * playback error the URL is downloaded to a temp file and played from there instead.
 */
package com.flipkart.utils;

import Mime.MimePlugin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;

import com.flipkart.flyte.R;
import com.flipkart.init.AppStartup;
import com.flipkart.listeners.OnSongCompleteListener;
import com.flipkart.service.PlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

public class SamplePlayer {
	/**
	 * Context of the current play() call; pausePlayer and unPausePlayer send intents only while it
	 * is non-null, and each teardown path sets it to null.
	 */
	public static Context iContext;
	private static PhoneStateListener listener;
	private static MediaPlayer mp = new MediaPlayer();
	private static MimePlugin mimePlugin;
	/**
	 * Set once the player is prepared; the call-state listener checks it before calling
	 * mp.isPlaying().
	 */
	private static boolean prepareDone = false;
	private static boolean pluginLoaded = false;
	/**
	 * True only while playback was paused by an incoming or active call, so returning to idle
	 * resumes just that playback and not one the user stopped.
	 */
	private static boolean isPausedInCall = false;
	private static OnSongCompleteListener songCompleteListener = null;
	private static TelephonyManager telephonyManager;
	public static String currentId = "";
	private static String currentUrl = "";
	/**
	 * Download progress of the temp file in percent, written by the copy thread and polled by
	 * getDataSource; volatile so the polling loop sees the updates.
	 */
	public static volatile float readPercentage = 0;
	
	/**
	 * Retries a failed stream by downloading the URL to a local file and preparing synchronously.
	 * Returning true reports the error as handled, so MediaPlayer does not then call the
	 * completion listener, which is why the catch branch performs the same teardown itself.
	 */
	private static OnErrorListener onError = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			boolean result = false;
			try {
				mp.reset();
				mp.setDataSource(getDataSource(currentUrl));
				
				mp.prepare();
				mp.start();
				result = true;
				
			} catch (Exception e) {
				currentId = "";
				currentUrl = "";
				isPlaying = false;
				
				if (songCompleteListener != null)
					songCompleteListener.onSongComplete();

				unPausePlayer();

				iContext = null;
				result = true;
			}

			return result;
		}

	};

	/**
	 * Starts playback as soon as the prepareAsync() call in play() finishes.
	 */
	private static OnPreparedListener onPrepared = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			prepareDone = true;
			mp.start();
		}
	};

	private static OnCompletionListener onComplete = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			currentId = "";
			isPlaying = false;
			if (songCompleteListener != null)
				songCompleteListener.onSongComplete();

			unPausePlayer();

			iContext = null;
		}
	};

	public static boolean isPlaying = false;

	/**
	 * Returns local paths unchanged. For network URLs it starts a background copy into a temp .mp3
	 * file and blocks until readPercentage reaches 25, then returns the temp path so playback can
	 * begin on a partly written file.
	 */
	private static String getDataSource(final String path) throws IOException {
		String retDataSource = path;

		if (!URLUtil.isNetworkUrl(path)) {
			return retDataSource;
		} else {
			URL url = new URL(path);
			URLConnection cn = url.openConnection();
			cn.connect();
			final InputStream stream = cn.getInputStream();
			final int fileSize = cn.getContentLength();
			if (stream == null) {
				throw new RuntimeException("stream is null");
			}
			File temp = File.createTempFile("audio", ".mp3");
			temp.deleteOnExit();
			retDataSource = temp.getPath();

			
			final FileOutputStream out = new FileOutputStream(temp);
			readPercentage = 0;
			// Copy the download to the temp file in the background
			new Thread(new Runnable() {
				public void run() {
					byte buf[] = new byte[1024];
					int len;
					try {
						while ((len = stream.read(buf)) > 0) {
							out.write(buf, 0, len);
							// Each chunk adds its share of the content length; for example a
							// 1024-byte chunk of a 409600-byte file adds 0.25.
							readPercentage += (float) (len * 100) / fileSize;
						}

						try {
							stream.close();
						} catch (IOException e) {
						}

						out.flush();
						out.close();
					} catch (Exception e) {
						try {
							stream.close();
						} catch (IOException e1) {
						}
						try {
							out.close();
						} catch (IOException e1) {
						}
					}
					// Set to 100 whether the copy succeeded or failed, so the waiting loop below
					// leaves once the thread ends.
					readPercentage = 100;
				}
			}).start();

			// Wait until a quarter of the file has been buffered or the copy has ended
			while (readPercentage < 25) {
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			
			return retDataSource;
		}
	}

	/**
	 * Loads the plugin from a raw resource and calls its init; any failure leaves pluginLoaded
	 * false, so play() skips the player setup.
	 */
	private static void loadPlugin(Context context) {
		try {
			mimePlugin = new MimePlugin(context, R.raw.rawres);
			mimePlugin.callMethod("init", "null");
			pluginLoaded = true;
		} catch (Exception e) {
			pluginLoaded = false;
		}

	}

	/**
	 * Asks PlayerService to pause its own playback while a sample plays; the intent is built from
	 * the application context.
	 */
	public static void pausePlayer() {
		if (iContext != null) {
			Context context = iContext.getApplicationContext();
			Intent serviceIntent = new Intent(
					context.getApplicationContext(), PlayerService.class);
			serviceIntent.setAction(PlayerService.PAUSE_FOR_SAMPLEPLAY);
			context.startService(serviceIntent);
		}
	}

	/**
	 * Unregisters any previous call-state listener before registering a new one, so repeated
	 * play() calls keep at most one listener here.
	 */
	private static void phoneStateListener() {
		telephonyManager = (TelephonyManager) AppStartup.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); // TelephonyManager
		                                                                                            // object
		if (listener != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		listener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (isPausedInCall && mp != null) {
						mp.start();
					}
					isPausedInCall = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (prepareDone && mp != null && mp.isPlaying()) {
						mp.pause();
						isPausedInCall = true;
					}
					break;
				default:
					break;
				}
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	public static void play(String url, Context context) {
		iContext = context;
		isPausedInCall = false;
		try {
			currentUrl = url;
			try {
				phoneStateListener();
				if (isPlaying) {
					stopPlayer();
					// stopPlayer() clears iContext, so it is restored for the pausePlayer() call
					// below and for later teardown.
					iContext = context;
				}
				pausePlayer();

			} catch (Exception e1) {
			}

			// On SDK 7 and below the MediaPlayer comes from the plugin's makeMediaPlayer method,
			// given the URL; newer versions build it directly.
			if (Build.VERSION.SDK_INT <= 7) {
				if (!pluginLoaded) {
					loadPlugin(context);
				}
				if (pluginLoaded) {
					mp = (MediaPlayer) mimePlugin.callMethod("makeMediaPlayer",
							url);
				}

			} else {
				mp = new MediaPlayer();
				currentUrl = url;
				mp.setDataSource(context, Uri.parse(url));
				mp.setLooping(false);
			}
		} catch (Exception e) {
			unPausePlayer();
			return;
		}
		isPlaying = true;

		// Listeners and preparation are wired only when a player was built here; errors from
		// prepareAsync are ignored.
		if (Build.VERSION.SDK_INT > 7 || pluginLoaded) {
			mp.setOnPreparedListener(onPrepared);
			mp.setOnCompletionListener(onComplete);
			mp.setOnErrorListener(onError);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				mp.prepareAsync();
			} catch (Exception e) {
			}
		}
	}

	public static void setOnSongCompleteListener(
			OnSongCompleteListener songCompleteListener) {
		SamplePlayer.songCompleteListener = songCompleteListener;
	}

	/**
	 * Notifies the listener and resumes PlayerService before releasing the player; nulling mp
	 * makes play() create a new one, and unloading the plugin makes the next play() on old SDKs
	 * load it again.
	 */
	public static void stopPlayer() {
		currentId = "";
		isPlaying = false;

		if (songCompleteListener != null)
			songCompleteListener.onSongComplete();

		unPausePlayer();

		iContext = null;

		try {
			if (mp != null) {
				mp.stop();
				mp.reset();
				mp.release();
				mp = null;
				if (pluginLoaded) {
					unLoadPlugin();
				}

			}
		} catch (Exception e) {
		}
	}

	private static void unLoadPlugin() {
		if (pluginLoaded) {
			try {
				mimePlugin.callMethod("end", "null");

			} catch (IllegalArgumentException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		// Cleared even when the end call throws, so the next play() reloads the plugin.
		pluginLoaded = false;
	}

	public static void unPausePlayer() {
		if (iContext != null) {
			Context context = iContext.getApplicationContext();
			Intent serviceIntent = new Intent(
						context.getApplicationContext(), PlayerService.class);
			serviceIntent.setAction(PlayerService.RESUME_AFTER_SAMPLEPLAY);
			context.startService(serviceIntent);
		}
	}

}
