package com.flipkart.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.miscellaneous.appSettings;
import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Enum singleton that shares one memory cache, one disk cache and one thread pool across the
 * process. initialize must run before loadDrawable, because iMemoryCache is only created there.
 */
public enum DrawableBackgroudDownloader {

	instance;

	public String TAG = "DrawableBackgroundDownloader";

	public static final int IO_BUFFER_SIZE = 8 * 1024;

	private static final String DISK_CACHE_SUBDIR = "thumbnails";

	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB

	private DiskLruCache iDiskLruCache;
	private boolean iDiskCacheStarting;
	private Object mDiskCacheLock = new Object();

	public static String IMAGE_CACHE_ID = "drawable_background_downloader_cache_id";

	/**
	 * Map that contains the weak references from a view to a url.
	 */
	private final Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * A simple cache.
	 */

	private LruCache<String, Bitmap> iMemoryCache;

	private ExecutorService mThreadPool;

	/**
	 * hidden contructor
	 */

	private DrawableBackgroudDownloader() {

		mThreadPool = createNewThreadPool();
	}

	/**
	 * Downloads the image drawable and returns it.
	 * 
	 * @param url
	 * @return downloaded drawable
	 */

	private Bitmap downloadDrawable(final String url) {

		Bitmap bm = null;
		InputStream stream = null;
		try {

			stream = getInputStream(url);
			// createFromStream yields null for data it cannot decode; drawableToBitmap then
			// throws, and the catch below turns that into a null result.
			Drawable d = Drawable.createFromStream(new FlushedInputStream(
					stream), url);
			bm = drawableToBitmap(d);
		} catch (Exception e) {
			Logger.debug("DrawableBackgroundDownloader::downloadDrawable",
					String.format(
							"An error occured while loading drawable [%s]",
							(e != null && e.toString() != null) ? e.toString()
									: "Unknown Error"));
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return bm;
	}

	/**
	 * Converts the drawable into a bitmap.
	 * 
	 * @param drawable
	 * @return the converted bitmap
	 */

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bm = null;
		// A BitmapDrawable hands back its own bitmap. Other drawables are rasterized at their
		// intrinsic size, and a drawable reporting -1 makes createBitmap throw.
		if (drawable instanceof BitmapDrawable) {
			bm = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bm;
	}

	private File getCacheFile(String cachePath, String suffix) {

		return new File(cachePath + File.separator + suffix);
	}

	private String getCachePath(Context context) {
		return context.getCacheDir().getPath();

	}

	/**
	 * Returns the cache directory with the given name, on external storage if
	 * mounted, otherwise in internal storage.
	 */

	private File getDiskCacheDir(Context context, String uniqueName) {
		File cachePath = null;
		try {
			String cachePathString = null;
			// Uses external storage only when it is mounted. Any exception here is reported and
			// yields null, which makes initialize skip the disk cache.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				cachePathString = getExternalCachePath(context);
			} else {
				cachePathString = getCachePath(context);
			}
			cachePath = getCacheFile(cachePathString, uniqueName);
		} catch (Exception e) {
			ErrorReporter.logError(e);
		}
		return cachePath;
	}

	private Bitmap getDrawableFromCache(String url) {
		Bitmap drawable = null;

		drawable = iMemoryCache.get(url);

		return drawable;
	}

	private String getExternalCachePath(Context context) {
		return context.getExternalCacheDir().getPath();

	}

	/**
	 * Opens a stream to the content pointed by given url
	 * 
	 * @param url
	 *            the url of drawable
	 * @return the content stream
	 * @throws MalformedURLException
	 * @throws IOException
	 */

	private InputStream getInputStream(String url)
			throws MalformedURLException, IOException {

		InputStream stream = null;

		URL http_url = new URL(url);
		URLConnection urlConn = http_url.openConnection();
		urlConn.setUseCaches(true);

		Object content = urlConn.getContent();

		if (content instanceof InputStream)
			stream = (InputStream) content;
		else {
			throw new IOException(
					"URLConnection response is not instanceof InputStream");
		}

		return stream;

	}

	/**
	 * Produces a new thread pool of given configuration
	 * 
	 * @return createdThread pool
	 */

	public ExecutorService createNewThreadPool() {
		// The pool keeps 3 core threads, a maximum of 10 and a 10 ms keep-alive. The deque is
		// unbounded, so offer never fails and no threads are added beyond the 3 core ones. Queued
		// jobs run newest first.
		return new ThreadPoolExecutor(3, 10, 10, TimeUnit.MILLISECONDS,
				new FIFOBlockingDeque<Runnable>());
	}

	/**
	 * A blocking method that tries to load the image from the disk cache.
	 * 
	 * @param url
	 *            the key corresponding to the image
	 * 
	 */

	public Bitmap doGetBitmapFromDiskCache(String url) {
		Bitmap bitmap = null;
		String key = url;
		BufferedInputStream bufferedInputStream = null;
		InputStream inStream = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = iDiskLruCache.get(key);
			inStream = snapshot.getInputStream(0);
			bufferedInputStream = new BufferedInputStream(inStream,
					IO_BUFFER_SIZE);
			bitmap = BitmapFactory.decodeStream(bufferedInputStream);
		} catch (Exception e) {
			// On any failure, including a missing entry, null is returned.
		} finally {
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (Exception e) {
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return bitmap;
	}

	/**
	 * Puts the bitmap in disk cache
	 * 
	 * @param url
	 * @param bitmap
	 * @throws IOException
	 */

	public boolean doPutBitmapInDiskCache(String url, Bitmap bitmap)
			throws IOException {
		final String key = url;
		boolean isSuccess = false;
		// DiskLruCache returns no editor while another edit of the same key is open; the method
		// then returns false.
		final DiskLruCache.Editor editor = iDiskLruCache.edit(key);
		if (editor != null) {
			// Commit only after a successful compress. Abort discards the partial entry.
			boolean written;
			try {
				written = writeBitmapToCacheFile(bitmap, editor);
			} catch (IOException e) {
				editor.abort();
				throw e;
			}
			if (written) {
				iDiskLruCache.flush();
				isSuccess = true;
				editor.commit();
			} else {
				editor.abort();
			}
		}
		return isSuccess;
	}

	/**
	 * Writes the bitmap to given output stream
	 * 
	 * @param bitmap
	 * @param editor
	 * @return true if successful
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private boolean writeBitmapToCacheFile(Bitmap bitmap, DiskLruCache.Editor editor)
			throws IOException, FileNotFoundException {
		final int IO_BUFFER_SIZE = 8 * 1024;
		OutputStream out = null;
		boolean bitmapCompressedSucc = false;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0),
					IO_BUFFER_SIZE);

			// Every entry is stored as JPEG at quality 100, whatever the source format, so any
			// alpha channel is lost.
			bitmapCompressedSucc = bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					out);
		} catch (Exception e) {
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return bitmapCompressedSucc;
	}

	/**
	 * Public getters for url to cache_key
	 * 
	 * @param urlString
	 * @return
	 */
	String convertUrlToDiskCacheKey(String urlString) {
		String cacheKey;
		String[] uniqueUrlFragment = urlString.split("\\?");
		if (uniqueUrlFragment != null && uniqueUrlFragment.length == 2) {
			cacheKey = uniqueUrlFragment[1];

			// Remove magic characters
			String cleanCacheKey = "";
			for (int i = 0; i < cacheKey.length(); i++) {
				char c = cacheKey.charAt(i);
				if (Character.isDigit(c) || Character.isLetter(c) || c == '_') {
					cleanCacheKey += Character.toLowerCase(c);
				}
			}
			cacheKey = cleanCacheKey;
		} else {
			cacheKey = null;
		}
		return cacheKey;
	}

	/**
	 * Gets bitmap from disk cache, waiting while the disk cache is being
	 * initialized.
	 * 
	 * @param key
	 * @return retrieved bitmap
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		Bitmap bm = null;
		synchronized (mDiskCacheLock) {
			// Blocks until the opener thread clears iDiskCacheStarting. Interrupts are swallowed,
			// so the wait resumes.
			while (iDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}

			// Null when no disk cache was requested or when opening it failed.
			if (iDiskLruCache != null) {
				bm = doGetBitmapFromDiskCache(key);
			}
		}
		return bm;
	}

	/**
	 * initilize disk cache
	 */
	public void initDiskCache(final File tDiskFile, final int tVersionCode) {
		// Set up disk cache
		new Thread() {
			@Override
			public void run() {
				// The lock is held for the whole open, so readers and writers wait. The finally
				// block always clears the flag and wakes them, even if open throws.
				synchronized (mDiskCacheLock) {
					try {
						iDiskLruCache = DiskLruCache.open(tDiskFile,
								tVersionCode, 1, DISK_CACHE_SIZE);
					} catch (Exception e) {
					} finally {
						iDiskCacheStarting = false;
						mDiskCacheLock.notifyAll();
					}
				}
			}
		}.start();
	}

	/**
	 * initialize image downloader
	 * 
	 * @param makeDiskCache
	 *            - make disk cache or not
	 * @param maxCacheSize
	 *            in MB
	 * @param tDiskCacheVersion
	 * @param tContextForCache
	 * 
	 */
	public void initialize(boolean makeDiskCache, int maxCacheSize,
			int tDiskCacheVersion, Context tContextForCache) {

		// Converts MB to bytes and divides by the configured part; for example, 16 MB with a part
		// of 4 gives 4194304 bytes. Values of 2048 MB or more overflow int.
		final int memClass = maxCacheSize * 1024 * 1024;
		final int cacheSize = memClass
				/ appSettings.instance.getCachePart(IMAGE_CACHE_ID);
		iMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Measured in bytes so that it matches the unit of cacheSize.
				return bitmap.getRowBytes() * bitmap.getHeight();
			};
		};

		if (makeDiskCache) {
			// Initialize on background
			boolean initSuccess = false;
			File diskCacheDir = getDiskCacheDir(tContextForCache,
					DISK_CACHE_SUBDIR);
			if (diskCacheDir != null) {
				// The flag is set before the thread starts, so a caller arriving before the opener
				// takes the lock still waits.
				iDiskCacheStarting = true;
				initDiskCache(diskCacheDir, tDiskCacheVersion);
				initSuccess = true;
			}
			if (!initSuccess) {
				iDiskCacheStarting = false;
			}

		} else {
			iDiskCacheStarting = false;
		}

	}

	/**
	 * Loads drawable from given url into given imageview, if local drawable not
	 * found puts the given defaultDrawable into imageView.
	 * 
	 * @param url
	 * @param imageView
	 * @param defaultDrawable
	 */

	public void loadDrawable(String url, ImageView imageView,
			Drawable defaultDrawable) {

		// Records the latest URL for this view. The handler compares against it, so a reused view
		// never shows an older request's image. Weak keys let views be collected.
		mImageViews.put(imageView, url);

		// The memory cache is keyed by the full URL, the disk cache by the converted key.
		Bitmap d = getDrawableFromCache(url);

		if (d != null) {
			imageView.setImageBitmap(d);
		} else {
			imageView.setImageDrawable(defaultDrawable);
			queueJob(url, imageView);
		}
	}

	/**
	 * Schedules download for given url.
	 * 
	 * @param url
	 * @param imageView
	 */
	private void queueJob(final String url, final ImageView imageView) {
		/* Create handler in UI thread. */
		final Handler handler = new ImageDownloadHandler(this, imageView, url);
		// The handler binds to the calling thread's Looper, so loadDrawable must be called from a
		// Looper thread.
		mThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				// Check disk cache in background thread
				String cacheKey = convertUrlToDiskCacheKey(url);
				if (cacheKey != null) {
					bmp = getBitmapFromDiskCache(cacheKey);
				}

				// Not found in disk cache
				if (bmp == null) {

					bmp = downloadDrawable(url);

					if (bmp != null) {
						// Add to disk cache
						cacheKey = convertUrlToDiskCacheKey(url);
						if (cacheKey != null) {
							putBitmapInDiskCache(cacheKey, bmp);
						}
					} else {
						Logger.debug(TAG, "Unable to download from internet");
					}
				}

				if (bmp != null) {
					// Runs on a pool thread; putDrawableInCache is synchronized for that reason.
					putDrawableInCache(url, bmp);

					Message m = Message.obtain();
					m.obj = bmp;
					handler.sendMessage(m);
				} else {
					Logger.debug(TAG, "unable to get image.");
				}
			}
		});
	}

	/**
	 * caches the image on disk.
	 * 
	 * @param url
	 *            key
	 * @param bitmap
	 *            image bitmap
	 */

	public void putBitmapInDiskCache(String url, Bitmap bitmap) {
		try {
			synchronized (mDiskCacheLock) {
				// Wait while disk cache is started from background thread
				while (iDiskCacheStarting) {
					try {
						mDiskCacheLock.wait();
					} catch (InterruptedException e) {
					}
				}
				if (iDiskLruCache != null) {
					DiskLruCache.Snapshot snapshot = iDiskLruCache.get(url);
					if (snapshot != null) {
						snapshot.close();
					}
					// An existing entry is kept and not overwritten.
					if (snapshot == null) {
						if (!doPutBitmapInDiskCache(url, bitmap)) {
							Logger.debug(
									"DrawableBackgroundDownloader::putBitmapInDiskCache",
									String.format(
											"An error occured while putting bitmap into disk cache [%s]",
											"Unknown Error"));
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.debug(
					"DrawableBackgroundDownloader::putBitmapInDiskCache",
					String.format(
							"An error occured while putting bitmap into disk cache [%s]",
							(e != null && e.toString() != null) ? e.toString()
									: "Unknown Error"));

		}

	}

	/**
	 * caches the image in memory.
	 * 
	 * @param url
	 *            key
	 * @param bitmap
	 *            image bitmap
	 */

	private synchronized void putDrawableInCache(final String url, Bitmap bitmap) {
		iMemoryCache.put(url, bitmap);
	}

	/**
	 * Resets the downloader.
	 */
	public void reset() {
		Logger.verbose(TAG, "reset::Pos 1");
		// shutdownNow interrupts running jobs. Messages already sent still arrive, but clearing
		// mImageViews makes their handlers find no URL and leave the views untouched.
		mThreadPool.shutdownNow();
		mThreadPool = createNewThreadPool();
		iMemoryCache.evictAll();
		mImageViews.clear();
		Logger.verbose(TAG, "reset::Pos 2");
	}

	/**
	 * Handler class that sets ImageView.
	 * 
	 */

	static class ImageDownloadHandler extends Handler {

		private final WeakReference<ImageView> wrImageView;

		private final WeakReference<DrawableBackgroudDownloader> wrDownloader;

		private final String url;

		public ImageDownloadHandler(DrawableBackgroudDownloader downloader,
				ImageView imageView, String url) {

			wrDownloader = new WeakReference<DrawableBackgroudDownloader>(
					downloader);
			wrImageView = new WeakReference<ImageView>(imageView);
			this.url = url;

		}

		@Override
		public void handleMessage(Message msg) {

			// The enum instance is always strongly reachable, so wrDownloader.get() does not
			// return null here.
			String imageViewUrl = wrDownloader.get().mImageViews.get(wrImageView
					.get());

			if (imageViewUrl != null && imageViewUrl.equals(url)) {
				ImageView imageView = wrImageView.get();
				if (msg.obj != null && imageView != null)
					imageView.setImageBitmap((Bitmap) msg.obj);
			}
		}
	}

	/**
	 * Class used only for downloading drawables.
	 * 
	 */
	static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(final InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(final long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					final int aByte = read();
					if (aByte < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}

	}
}
