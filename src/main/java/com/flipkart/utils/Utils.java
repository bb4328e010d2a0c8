/*
 * Static helpers used across the app: stream and file writing, storage discovery, size, time and
 * name formatting, network checks and a keyed MD5 checksum for URLs. getStorageDirectories
 * collects candidate mount points from /proc/mounts, and filterMountedDirs keeps those whose
 * getTotalSpace is nonzero. Many helpers swallow exceptions and fall back to a default value
 * instead of throwing.
 */
package com.flipkart.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.flipkart.commonlib.Logger;
import com.flipkart.miscellaneous.appSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

@SuppressLint("NewApi")
public class Utils {

	private static String TAG = Utils.class.getSimpleName();

	/**
	 * Copies in 1024-byte chunks until read returns -1; any exception ends the copy silently, and
	 * neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
		try
		{
			final int buffer_size=1024;
			byte[] bytes=new byte[buffer_size];
			for(;;)
			{
				int count=is.read(bytes, 0, buffer_size);
				if(count==-1)
					break;
				os.write(bytes, 0, count);
			}
		}
		catch(Exception ex){}
	}

	/**
	 * Appends msg to the file at the given path, creating it first if needed; no newline is added,
	 * so callers supply their own separators.
	 */
	public static void FileLogger(String strUrl,String msg) throws IOException
	{    
		File logFile = new File(strUrl);
		if (!logFile.exists())
		{
			logFile.createNewFile();
		} 

		FileOutputStream osfile = new FileOutputStream(logFile, true);

		OutputStreamWriter myOutWriter = new OutputStreamWriter(osfile);

		try {
			myOutWriter.write(msg); 
			myOutWriter.flush();
		} finally {
			myOutWriter.close();
		}
	}

	/**
	 * Keeps directories for which getTotalSpace is nonzero; File.getTotalSpace returns 0 when the
	 * path does not name a partition.
	 */
	public static List<String> filterMountedDirs(List<String> dirs)
	{
		List<String> mountedDirs = new ArrayList<String>();
		for(String dir : dirs)
		{
			if(getTotalSpace(dir) != 0) 
				mountedDirs.add(dir);
		}
		return mountedDirs;
	}

	/**
	 * Uses decimal units with one fractional digit for GB and MB and a truncated integer for KB:
	 * 1500000 gives "1.5 MB", 2000000000 gives "2.0 GB" and 999 gives "0 KB".
	 */
	public static String formatSize(long size) {
		String suffix = null;
		if (size >= 1000000000) {
			suffix = "GB";
			String dirName = String.valueOf(new DecimalFormat("##,###.0")
					.format(size * 1.0 / 1000000000));
			return new StringBuilder(dirName).append(" ").append(suffix).toString();
		} else if (size >= 1000000) {
			suffix = "MB";
			String dirName = String.valueOf(new DecimalFormat("##,###.0")
					.format(size * 1.0 / 1000000));
			return new StringBuilder(dirName).append(" ").append(suffix).toString();
		} else {
			suffix = "KB";
			String dirName = String.valueOf((int) (size * 1.0 / 1000));
			return new StringBuilder(dirName).append(" ").append(suffix).toString();
		}

	}

	/**
	 * Prefixes the URL with the configured API private key and a '#', hashes the UTF-8 bytes with
	 * MD5 and returns 32 lowercase hex digits; returns null if the encoding or algorithm is
	 * unavailable.
	 */
	public static String generateChecksum(String url) {
		url = appSettings.instance.getApi_private_key() + "#" + url;
		byte[] urlByte;
		try {
			urlByte = url.getBytes("UTF-8");

			MessageDigest complete;
			try {
				complete = MessageDigest.getInstance("MD5");

				byte[] checksum = complete.digest(urlByte);

				StringBuffer checkSum = new StringBuffer();

				for (int i = 0; i < checksum.length; i++) {
					String hex = Integer.toHexString(checksum[i] & 0xFF);
					// Pads single-digit bytes so each takes two characters, e.g. 0x0a becomes "0a"
					// rather than "a".
					if (hex.length() == 1) {
						checkSum.append('0');
					}
					checkSum.append(hex);
				}

				return checkSum.toString();

			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
	}

	public static int getAppVersionNumber(Context context)
			throws PackageManager.NameNotFoundException {
		PackageInfo versionInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
		return versionInfo.versionCode;
	}

	/**
	 * Returns the active network's info, or null when there is none or the lookup throws; callers
	 * must check for null.
	 */
	public static NetworkInfo getNetworkType(Context context) {
		NetworkInfo networkInfo = null;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getActiveNetworkInfo();
		} catch (Exception E) {
		}

		return networkInfo;

	}

	/**
	 * Scans /proc/mounts for vfat, exfat or /mnt lines and takes the second field as the mount
	 * point. A mount is kept if it equals the external storage path, or if it is a vold block
	 * device outside secure, asec, obb, device-mapper and tmpfs mounts. The external storage path
	 * is appended at the end if not already listed.
	 */
	public static List<String> getStorageDirectories() {
		List<String> dirs = new ArrayList<String>();
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(
					"/proc/mounts"));
			String line;
			while ((line = bufReader.readLine()) != null) {
				if (line.contains("vfat") || line.contains("exfat")
						|| line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String unused = tokens.nextToken(); // device
					String mount = tokens.nextToken(); // mount point

					if (Environment.getExternalStorageDirectory() != null) {
						if (mount.equals(Environment
								.getExternalStorageDirectory().getPath())) {
							dirs.add(mount);
						} else if (line.contains("/dev/block/vold")) {
							if (!line.contains("/mnt/secure")
									&& !line.contains("/mnt/asec")
									&& !line.contains("/mnt/obb")
									&& !line.contains("/dev/mapper")
									&& !line.contains("tmpfs")) {
								dirs.add(mount);
							}
						}
					} else {
						if (line.contains("/dev/block/vold")) {
							if (!line.contains("/mnt/secure")
									&& !line.contains("/mnt/asec")
									&& !line.contains("/mnt/obb")
									&& !line.contains("/dev/mapper")
									&& !line.contains("tmpfs")) {
								dirs.add(mount);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// bufReader is null if opening /proc/mounts failed; the resulting exception is
			// ignored.
			try {
				bufReader.close();
			} catch (Exception e2) {
			}
		}
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		if (externalStorageDirectory != null
				&& !dirs.contains(externalStorageDirectory.getAbsolutePath()))
			dirs.add(externalStorageDirectory.getAbsolutePath());
		return dirs;
	}

	public static long getTotalSpace(String dir) {
		long length = 0;
		// On FROYO and earlier the size is computed from StatFs as block count times block size;
		// later versions ask File.getTotalSpace.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			StatFs stat = new StatFs(dir);
			long blockSize = stat.getBlockSize(); // Size of one block in bytes
			long totalBlocks = stat.getBlockCount(); // Total number of blocks
			length = totalBlocks * blockSize;

			Logger.verbose(TAG, "Calculating the size ourselves");
		} else {
			Logger.verbose(TAG, "Getting the size from the APIs");
			File f = new File(dir);
			length = f.getTotalSpace();
		}

		return length;
	}

	/**
	 * Sorts the given list in place ignoring case, then keeps each entry that differs from the
	 * last kept one; since the sort is stable, the first spelling in input order survives, so
	 * ["b", "A", "a"] gives ["A", "b"].
	 */
	public static List<String> getUniqueValues(List<String> filenames) {
		List<String> uniqueFileNames = new ArrayList<String>();
		class StringComparator implements Comparator<String>{
			public int compare(String original, String test) {
				return original.compareToIgnoreCase(test);
			}
		}
		StringComparator comparator = new StringComparator();
		Collections.sort(filenames, comparator);
		
		if (filenames.size() != 0)
			uniqueFileNames.add(filenames.get(0));
		for (int i = 1; i < filenames.size(); i++) {
			if (!(filenames.get(i)).equalsIgnoreCase(uniqueFileNames.get(uniqueFileNames.size() - 1)))
				uniqueFileNames.add(filenames.get(i));
		}
		return uniqueFileNames;
	}

	/**
	 * Compares the current local date field by field against a fixed threshold; Calendar.MONTH
	 * counts from zero, so month 1 is the second month.
	 */
	public static boolean isAfterFlyteAnniversaryPromo() {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		if (year > 2013 || (year == 2013 && (month > 1 || (month == 1 && day > 28)))) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isBeforeFlyteAnniversaryPromo() {
		return !isAfterFlyteAnniversaryPromo();
	}

	@SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	/**
	 * Builds the stored name by appending ".mp3" and replacing spaces with hyphens, then compares
	 * ignoring case: "My Song" matches "my-song.MP3". A null name becomes "null.mp3" through
	 * String.valueOf.
	 */
	public static boolean isFilePresent(String downloadedFileName, List<String> downloadedFileNames) {
		boolean filePresent = false;
		String sanitizedFileName = new StringBuilder(String.valueOf(downloadedFileName)).append(".mp3").toString().replaceAll(" ", "-");
		for (int i = 0; i < downloadedFileNames.size(); i++) {
			if (downloadedFileNames.get(i).compareToIgnoreCase(sanitizedFileName) == 0) {
				filePresent = true;
				break;
			}
		}
		return filePresent;
	}

	public static boolean isNetworkWiFi(Context context) {

		try {
			// A null NetworkInfo throws here and is caught, so having no active network reports
			// false.
			if (Utils.getNetworkType(context).getType() == ConnectivityManager.TYPE_WIFI)
				return true;
		} catch (Exception E) {
		}
		return false;
	}

	public static boolean isNullOrEmpty(String inputString) {
		return inputString == null || inputString.equals("");
	}

	/**
	 * Takes milliseconds and formats whole minutes and seconds as mm:ss, dropping the remainder:
	 * 125000 gives "02:05"; minutes are not wrapped into hours, so 6000000 gives "100:00".
	 */
	public static String makeTime(long in) {
		String out = "";
		in /= 1000;
		long minutes = in / 60;
		long seconds = in % 60;
		if (minutes < 10) {
			out += "0" + minutes + ":";
		} else {
			out += minutes + ":";
		}

		if (seconds < 10) {
			out += "0" + seconds;
		} else {
			out += seconds;
		}

		return out;
	}

	public static String sanitizeFilename(String inputName, String replacement) {
		// Replaces each of ? : ; / * { } \ ' % | " < > and the space with the replacement: "a/b c"
		// with "_" gives "a_b_c".
		return inputName.replaceAll("[?:;/*{}\\\\'%|\"<> ]", replacement);
	}
	
	/**
	 * Uppercases the first character and each character that follows a space, leaving the rest as
	 * is: "hello world" becomes "Hello World". Input that makes indexing throw, such as an empty
	 * string or a trailing space, is returned unchanged.
	 */
	public static String titleCase(String inString){
		String outString = "";
		try {
			outString = outString + Character.toUpperCase(inString.charAt(0));
			for (int i = 1; i < inString.length(); i++) {
				final char temp = inString.charAt(i);
				
				if (temp == ' ') {
					outString = outString + " ";
					outString = outString + Character.toUpperCase(inString.charAt(i + 1));
					// Skips the character already appended after the space.
					i++;
				} else {
					outString = outString + inString.charAt(i);
				}
			}
			return outString;
		} catch (Exception E) {
			return inString;
		}

	}

}
