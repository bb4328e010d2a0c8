/*
 * Holds the app's settings in the default SharedPreferences through one enum instance. initialize
 * must run before any instance getter or setter, because each of them dereferences the
 * sharedPreferences field. Getters supply a default when a key is absent, and setters commit their
 * edit at once. The language list is stored as two parallel comma-joined strings. Library fetch
 * state is stored as two mutually exclusive keys, which getLibraryFetchInfo turns into a
 * LibraryFetchInfo. The static download path helpers need no initialization.
 */
package com.flipkart.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.flipkart.fragments.Language;
import com.flipkart.managers.PreferenceData.LibraryFetchInfo;
import com.flipkart.managers.PreferenceData.LibraryFetchInfo.LibraryFetchStatus;
import com.flipkart.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class for managing shared preferences.
 * 
 * FlytePreferenceManager.instance.setting = value
 */
public enum FlytePreferenceManager {
	instance;

	/**
	 * Settings keys
	 */

	private static final String KEY_user_setting_preferred_download_path = "preferred_download_path";

	public static String KEY_auto_download_promo_switch_happened = "auto_download_promo_switch_happened";

	private static final String KEY_promptForUpdate = "com.flipkart.flyte.mp3.promptForUpdate";
	private static final String KEY_autoDownloadPreference = "com.flipkart.flyte.mp3.autoDownloadPreference";
	private static final String KEY_promptForAutoDownloadChanged = "com.flipkart.flyte.mp3.promptForAutoDownloadChanged";
	private static final String KEY_lastVersionForWhichUserWasPrompted = "com.flipkart.flyte.mp3.lastVersionForWhichUserWasPrompted";

	private static final String KEY_language_preference = "language_preference";
	private static final String KEY_languages_name = "languages_name";
	private static final String KEY_languages_pos = "languages_pos";
	private static final String KEY_recent_language_count = "recent_language_count";
	private static final String KEY_flag_first_language_load = "flag_first_language_load";

	private static final String KEY_library_next_fetch_url = "library_next_fetch_url";
	private static final String KEY_library_fetch_timestamp = "library_fetch_timestamp";

	/**
	 * @return Default path of downloaded files. "{EXTERNAL_STORAGE_PATH}/flyte"
	 */
	public static String getDefaultDownloadPath() {
		String basePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		return getDownloadPathOnDrive(basePath);
	}

	/**
	 * @param basePath
	 *            Base path for determining the final path
	 * @return Download path for a base drive. "{base_path}/flyte"
	 */
	public static String getDownloadPathOnDrive(String basePath) {
		// Example: with a "/" separator, basePath "/sdcard" gives "/sdcard/flyte". A trailing
		// separator is not collapsed, so "/sdcard/" gives "/sdcard//flyte".
		return String.format("%s%s%s", basePath, File.separator, "flyte");
	}

	/**
	 * Persistent storage
	 * 
	 * {@link #initialize(Context)} to be called asap
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Initializes sharedPreferences
	 * 
	 * @param context
	 *            App context for accessing PreferenceManager
	 */
	public void initialize(Context context) {
		// Until this runs, sharedPreferences is null and every instance accessor throws
		// NullPointerException. Calling it again only replaces the reference.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferredDownloadPath() {
		// The default is recomputed on each call, so when no path has been saved it follows the
		// current external storage root.
		String defaultValue = getDefaultDownloadPath();
		String preferredPath = sharedPreferences.getString(
				KEY_user_setting_preferred_download_path, defaultValue);
		// Falls back so that the caller never receives null.
		if (preferredPath == null)
			preferredPath = defaultValue;
		return preferredPath;
	}

	public void setPreferredDownloadPath(String preferredDownloadPath) {
		// commit writes synchronously on the calling thread, and its boolean result is ignored
		// here and in the other setters.
		sharedPreferences.edit()
				.putString(KEY_user_setting_preferred_download_path, preferredDownloadPath)
				.commit();
	}

	/**
	 * Defaults to true, so the dialog is wanted until false is saved.
	 */
	public Boolean getPromptForAutoDownloadChangedDialog() {
		return sharedPreferences.getBoolean(
				KEY_promptForAutoDownloadChanged, true);
	}

	public void setPromptForAutoDownloadChangedDialog(
			Boolean promptForAutoDownloadChanged) {
		sharedPreferences.edit()
				.putBoolean(KEY_promptForAutoDownloadChanged,
						promptForAutoDownloadChanged).commit();
	}

	/**
	 * Defaults to true until false is saved.
	 */
	public Boolean getPromptForUpdate() {
		return sharedPreferences.getBoolean(KEY_promptForUpdate, true);
	}

	public void setPromptForUpdate(Boolean promptForUpdate) {
		sharedPreferences.edit()
				.putBoolean(KEY_promptForUpdate, promptForUpdate).commit();
	}

	/**
	 * Defaults to false until a value is saved.
	 */
	public Boolean getAutoDownloadPromoSwitchHappened() {
		return sharedPreferences.getBoolean(KEY_auto_download_promo_switch_happened, false);
	}

	public void setAutoDownloadPromoSwitchHappened(
			Boolean promoSwitched) {
		sharedPreferences.edit()
				.putBoolean(KEY_auto_download_promo_switch_happened,
						promoSwitched).commit();
	}

	/**
	 * These are the stored forms of the auto-download setting; FlyteMapper converts them to and
	 * from the display text.
	 */
	public static final String VALUE_auto_download_never = "never";
	public static final String VALUE_auto_download_always = "always";
	public static final String VALUE_auto_download_wifi = "wifi";

	public String getAutoDownloadPreference() {
		String defaultValue;
		// The default is decided at read time, so for a user who never saved a choice the returned
		// value can change between calls without any write.
		if (Utils.isAfterFlyteAnniversaryPromo()) {
			defaultValue = VALUE_auto_download_wifi;
		} else {
			defaultValue = VALUE_auto_download_never;
		}
		return sharedPreferences.getString(KEY_autoDownloadPreference,
				defaultValue);
	}

	/**
	 * Stores the string as given; FlyteMapper.getDisplayableAutoDownload shows any value other
	 * than always or wifi as never.
	 */
	public void setAutoDownloadPreference(String autoDownloadPreference) {
		sharedPreferences
				.edit()
				.putString(KEY_autoDownloadPreference, autoDownloadPreference)
				.commit();
	}

	/**
	 * Returns an empty string when nothing has been saved.
	 */
	public String getLastVersionForWhichUserWasPrompted() {
		return sharedPreferences
				.getString(KEY_lastVersionForWhichUserWasPrompted, "");
	}

	public void setLastVersionForWhichUserWasPrompted(String version) {
		sharedPreferences.edit()
				.putString(KEY_lastVersionForWhichUserWasPrompted, version)
				.commit();
	}

	public String getLanguagePreference() {
		return sharedPreferences.getString(KEY_language_preference, "");
	}

	public void setLanguagePreference(String language) {
		sharedPreferences.edit().putString(KEY_language_preference, language)
				.commit();
	}

	/**
	 * Pairs the i-th name with the i-th parsed position from the strings written by
	 * setLanguageList; if either string is empty the list is empty. Example: "Hindi,Tamil" with
	 * "3,5" gives Language(3, "Hindi") and Language(5, "Tamil"). The position string needs at
	 * least as many numeric entries as there are names.
	 */
	public List<Language> getLanguages() {
		List<Language> languages = new ArrayList<Language>();
		String langList = sharedPreferences.getString(KEY_languages_name, "");
		String langPosList = sharedPreferences.getString(KEY_languages_pos, "");
		if (langList.equals("") || langPosList.equals(""))
			return languages;
		// Names must not contain commas, since split breaks on every comma and would misalign
		// names with positions.
		String[] langListArray = langList.split(",");
		String[] langPosListArray = langPosList.split(",");
		for (int i = 0; i < langListArray.length; i++) {
			languages.add(new Language(Integer.valueOf(langPosListArray[i]),
					langListArray[i]));
		}
		return languages;
	}

	/**
	 * Joins names and originalPosition values in the same order, and the first element gets no
	 * leading comma. An empty list stores two empty strings, which getLanguages reads back as an
	 * empty list.
	 */
	public void setLanguageList(List<Language> languages) {
		int size = languages.size();
		String langList = "";
		String langPosList = "";
		if (size > 0) {
			langList = langList + languages.get(0).languageName();
			langPosList = langPosList + languages.get(0).originalPosition();
		}
		for (int i = 1; i < size; i++) {
			langList = langList + "," + languages.get(i).languageName();
			langPosList = langPosList + "," + languages.get(i).originalPosition();
		}
		sharedPreferences.edit().putString(KEY_languages_name, langList)
				.commit();
		sharedPreferences.edit().putString(KEY_languages_pos, langPosList)
		.commit();
	}

	public int getRecentLanguageCount() {
		return sharedPreferences.getInt(KEY_recent_language_count, 0);
	}

	public void setRecentLanguageCount(int pos) {
		sharedPreferences.edit().putInt(KEY_recent_language_count, pos)
				.commit();
	}

	public boolean getFirstLanguageLoadFlag() {
		return sharedPreferences.getBoolean(KEY_flag_first_language_load, true);
	}

	public void setFirstLanguageLoadFlag(boolean flag) {
		sharedPreferences.edit().putBoolean(KEY_flag_first_language_load, flag)
				.commit();
	}

	/**
	 * putString with null removes that key, so saving a URL clears the timestamp in the same
	 * commit and at most one library key stays set.
	 */
	public void setLibraryNextFetchUrl(String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_library_fetch_timestamp, null);
		editor.putString(KEY_library_next_fetch_url, value);
		editor.commit();
	}

	/**
	 * Mirror of setLibraryNextFetchUrl: it keeps the timestamp and removes the URL.
	 */
	public void setLibraryFetchTimestamp(String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_library_fetch_timestamp, value);
		editor.putString(KEY_library_next_fetch_url, null);
		editor.commit();
	}

	/**
	 * Neither key gives None with a null value, and a URL gives FetchNextUrl. Otherwise the
	 * timestamp must be set and gives FetchFromTimeStamp. The URL is checked first, and the three
	 * checks cover every case, so the final branch is never reached and the method never returns
	 * null.
	 */
	public LibraryFetchInfo getLibraryFetchInfo() {
		String nextFetchUrl;
		String fetchTimestamp;
		nextFetchUrl = sharedPreferences.getString(KEY_library_next_fetch_url,
				null);
		fetchTimestamp = sharedPreferences.getString(
				KEY_library_fetch_timestamp, null);
		LibraryFetchInfo info;
		
		// At this point one of the values would be null
		if(nextFetchUrl == null && fetchTimestamp == null){
			info = new LibraryFetchInfo(LibraryFetchStatus.None, null);
		}else if(nextFetchUrl != null){
			info = new LibraryFetchInfo(LibraryFetchStatus.FetchNextUrl, nextFetchUrl);
		}else if(fetchTimestamp != null){
			info = new LibraryFetchInfo(LibraryFetchStatus.FetchFromTimeStamp, fetchTimestamp);
		}else{ // Not going to non-of these cases
			info = null;
		}
		return info;
	}
}
