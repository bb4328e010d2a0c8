/*
 * Process-wide settings and session state, held by the single enum constant. initializeCrittercism
 * must run first, because it stores the context that loadSettings and saveSettings need to reach
 * the private preferences file. Only the bitrate, the hint flag, the last login type, the access
 * token, its expiry and the username are saved. Session ids and account names come from refresh
 * with each server reply, and logout clears them and saves. The other fields are runtime values
 * set by callers.
 */
package com.flipkart.miscellaneous;

import android.content.Context;
import android.content.SharedPreferences;

import com.crittercism.app.Crittercism;
import com.flipkart.api.jackson.response.FkApiResponse;
import com.flipkart.api.jackson.response.components.SessionInformation;

/**
 * Singleton holding the app's settings and the session.
 * 
 * appSettings.instance.setting = value
 */
public enum appSettings {
	/**
	 * An enum with one constant gives the singleton, which the class loader creates once.
	 */
	instance;

	public enum LoginType {
		ELoginTypeUnknown, ELoginTypeDirect, ELoginTypeFacebook, ELoginTypeGoogle
	}

	public enum deviceResolution {
		LOW, MID, HIGH, XHIGH
	}

	private static final String SETTINGS_FILE = "flyte_settings";
	private static final String CRITTERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";

	private Context context;
	/**
	 * A fixed object that callers can synchronize on around database work; the same instance
	 * serves the whole process.
	 */
	private final Object dbLock = new Object();

	// Server
	private String url = "http://localhost/mapi";
	private String surl = "http://localhost/mapi";
	private String ver = "2";
	private String scheme = "json";
	private String api_private_key = "flyte";
	private String href_tnc = "http://localhost/mapi/tnc";
	private String deviceName = "";

	// Session
	private String sid = "", nsid = "", vid = "";
	private boolean loggedIn;
	private String accountId = "", first_name = "", last_name = "", email = "";
	private String username = "", password = "";
	private boolean librarySessionValid;
	/**
	 * Kept as a display string; logout resets it to "0".
	 */
	private String wallet_balance = "0";

	// Saved settings
	private String bitrate = "128";
	private boolean hintShown;
	private LoginType lastLoginType = LoginType.ELoginTypeUnknown;
	private String accessToken = "";
	private long accessTokenExpiry;

	// Runtime
	private deviceResolution resolution = deviceResolution.MID;
	/**
	 * Stays true until a caller reports otherwise.
	 */
	private boolean networkAvailable = true;

	public void initializeCrittercism(Context pContext) {
		// Keeps the application context rather than the one passed in, so no activity is held for
		// the life of the process.
		context = pContext.getApplicationContext();
		Crittercism.initialize(context, CRITTERCISM_APP_ID);
	}

	public void loadSettings() {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		// Each key falls back to the current in-memory value, so a missing key keeps the default.
		bitrate = prefs.getString("bitrate", bitrate);
		hintShown = prefs.getBoolean("hintShown", hintShown);
		// The type is stored by name, and valueOf throws IllegalArgumentException if the stored
		// name matches no constant.
		lastLoginType = LoginType.valueOf(prefs.getString("lastLoginType", lastLoginType.name()));
		accessToken = prefs.getString("accessToken", accessToken);
		accessTokenExpiry = prefs.getLong("accessTokenExpiry", accessTokenExpiry);
		username = prefs.getString("username", username);
	}

	public void saveSettings() {
		// commit writes synchronously on the calling thread.
		context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit()
				.putString("bitrate", bitrate)
				.putBoolean("hintShown", hintShown)
				.putString("lastLoginType", lastLoginType.name())
				.putString("accessToken", accessToken)
				.putLong("accessTokenExpiry", accessTokenExpiry)
				.putString("username", username)
				.commit();
	}

	/**
	 * Takes the session of a reply: ids, login state and the account's names.
	 */
	public void refresh(FkApiResponse response) {
		SessionInformation session = response.getSession();
		// A reply without session information leaves the whole session untouched.
		if (session == null)
			return;
		sid = session.getId();
		nsid = session.getNsid();
		vid = session.getVid();
		loggedIn = session.getIsLoggedIn();
		accountId = session.getAccountId();
		first_name = session.getFirstName();
		last_name = session.getLastName();
		email = session.getEmailId();
		// While logged in, the username follows the email; on a logged-out reply it keeps its last
		// value.
		if (loggedIn)
			username = email;
	}

	public void logout() {
		// Username, bitrate and hint flag survive logout. The cleared token, expiry and login type
		// are written at once by saveSettings.
		sid = nsid = vid = "";
		loggedIn = false;
		accountId = first_name = last_name = email = "";
		wallet_balance = "0";
		lastLoginType = LoginType.ELoginTypeUnknown;
		accessToken = "";
		accessTokenExpiry = 0;
		saveSettings();
	}

	public int getResolutionByDevice(int baseSize) {
		// Scales a base pixel size with integer math, multiplying first. For 100, LOW gives 75,
		// MID 100, HIGH 150 and XHIGH 200. For 10, LOW gives 7, because 30 / 4 truncates.
		switch (resolution) {
		case LOW:
			return baseSize * 3 / 4;
		case HIGH:
			return baseSize * 3 / 2;
		case XHIGH:
			return baseSize * 2;
		default:
			return baseSize;
		}
	}

	/**
	 * @return the part of the memory class that the given image cache may take
	 */
	public int getCachePart(String cacheId) {
		// Returns 8 for every cache id.
		return 8;
	}

	public Object getDbLock() {
		return dbLock;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}

	public String getVer() {
		return ver;
	}

	public String getScheme() {
		return scheme;
	}

	public String getApi_private_key() {
		return api_private_key;
	}

	public String getHref_tnc() {
		return href_tnc;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getSid() {
		return sid;
	}

	public String getNsid() {
		return nsid;
	}

	public String getVid() {
		return vid;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getEmail() {
		return email;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setLibrarySessionValid(boolean librarySessionValid) {
		this.librarySessionValid = librarySessionValid;
	}

	public String getWallet_balance() {
		return wallet_balance;
	}

	public void setWallet_balance(String wallet_balance) {
		this.wallet_balance = wallet_balance;
	}

	public String getBitrate() {
		return bitrate;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isHintShown() {
		return hintShown;
	}

	public void setHintShown(boolean hintShown) {
		this.hintShown = hintShown;
	}

	public LoginType getLastLoginType() {
		return lastLoginType;
	}

	public void setLastLoginType(LoginType lastLoginType) {
		this.lastLoginType = lastLoginType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessTokenExpiry() {
		return accessTokenExpiry;
	}

	public void setAccessTokenExpiry(long accessTokenExpiry) {
		this.accessTokenExpiry = accessTokenExpiry;
	}

	public void setResolution(deviceResolution resolution) {
		this.resolution = resolution;
	}

	public boolean isNetworkAvailable() {
		return networkAvailable;
	}

	public void setNetworkAvailable(boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
	}
}
