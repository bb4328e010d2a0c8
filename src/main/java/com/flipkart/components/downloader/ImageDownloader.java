/*
 * Downloads and decodes one image on a background thread. startDownload marks the request active
 * and starts a thread that runs run, which opens the URL with caching allowed, decodes the
 * response through FlushedInputStream into a Drawable, closes the stream and marks the request
 * complete. Callers read the outcome through getState and getBitmap, and a failed download leaves
 * the image null.
 */
package com.flipkart.components.downloader;

import android.graphics.drawable.Drawable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader implements Runnable {
	private volatile Drawable iImage;
	private String iImageUrl;
	/**
	 * Volatile because the worker thread writes it while other threads read it; run stores the
	 * image before this field turns complete.
	 */
	private volatile TState iState;

	public static enum TState {
		EStateRequestInit, EStateRequestActive, EStateRequestComplete
	}

	public ImageDownloader(String aUrl) {
		iImageUrl = aUrl;
		iImage = null;
		iState = TState.EStateRequestInit;
	}

	private InputStream getInputStream(String aUrl)
			throws MalformedURLException, IOException {
		URL sourceUrl = new URL(aUrl);

		URLConnection connection = sourceUrl.openConnection();
		connection.setUseCaches(true);

		Object target = connection.getContent();

		if (target instanceof InputStream) {
			return (InputStream) target;
		}

		throw new IOException(
				"URLConnection response is not instanceof InputStream");
	}

	public Drawable getBitmap() {
		return iImage;
	}

	public String getImageUrl() {
		return iImageUrl;
	}

	public TState getState() {
		return iState;
	}

	@Override
	public void run() {
		InputStream in = null;
		try {
			in = getInputStream(iImageUrl);
			iImage = Drawable.createFromStream(new FlushedInputStream(in),
					iImageUrl);

		} catch (Exception e) {
			// Any failure, including a response that is not a stream, ends with a null image
			// instead of an exception.
			iImage = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			iState = TState.EStateRequestComplete;

		}
	}

	public void startDownload() {
		// Only a fresh instance may start, so each downloader runs at most once.
		if (iState != TState.EStateRequestInit) {
			throw new IllegalStateException();
		}

		// Mark active before the worker can finish and set the complete state
		iState = TState.EStateRequestActive;
		new Thread(this).start();
	}

	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			// Keeps skipping until n bytes are gone, so fewer than n comes back only at end of
			// stream; for n=10 with an inner skip of 0, one byte is read and counted, then 9
			// remain.
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int one_byte = read();
					if (one_byte < 0) {
						break; // reached EOF
					} else {
						bytesSkipped = 1; // one byte read so as to skip it
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
