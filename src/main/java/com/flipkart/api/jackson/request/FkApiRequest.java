/*
 * Base class for API calls. It holds a request's URL parts, query parameters, timeouts, try count
 * and RequestType, and hands itself to CommunicationChannel for sending. The four-argument
 * constructor stores the base URL, version, action and method, adds the session ids from
 * appSettings, classifies the request and leaves the URL empty so that generateUrl builds and
 * caches it later. The other two constructors take a ready URL and append a checksum at once.
 * Equality and hashing compare generated URLs.
 */
package com.flipkart.api.jackson.request;

import android.content.Context;
import android.util.Pair;

import com.flipkart.commchannel.CommunicationChannel;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.listeners.OnApiResponseListener;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class FkApiRequest {

	/**
	 * Read only when generateUrl builds the URL; parameter order in the URL follows HashMap
	 * iteration, not insertion.
	 */
	protected Map<String, String> queryParams;
	protected String method, action;

	private String baseurl;
	private String version;
	private String url;
	private String source;

	private boolean jsonParsingForResponse = true;
	private RequestType requestType = RequestType.INVALID;

	/**
	 * -1 means unset; FkApiClient replaces any value of zero or less with its 30-second default.
	 */
	private int _connectionTimeout = -1;
	private int _socketTimeout = -1;

	/**
	 * Incremented by FkApiClient.processRequest before each attempt.
	 */
	private int attemptedNumberOfTry = 0;

	public FkApiRequest(String baseurl, String version, String action,
			String method) {
		// Every argument must be non-null, since new String(null) throws NullPointerException.
		this.baseurl = new String(baseurl);
		this.version = new String(version);
		this.action = new String(action);
		this.method = new String(method);
		this.queryParams = new HashMap<String, String>();

		// A null id stays in the map, but generateUrl leaves it out of the URL when encoding it
		// throws NullPointerException.
		setParam("sid", appSettings.instance.getSid());
		setParam("nsid", appSettings.instance.getNsid());
		setParam("vid", appSettings.instance.getVid());

		// Must run after action and method are assigned, since classification reads both.
		calculateRequestType();

		// An empty URL marks it as not built yet; generateUrl fills it on the first call.
		this.url = "";
	}

	/**
	 * Here queryParams, method and action stay null and the type stays INVALID, so setParam on
	 * such a request returns false and generateUrl just returns this URL.
	 */
	public FkApiRequest(String urlComplete, boolean append) {
		super();
		// urlComplete should be already have & separators var1=1&var2=2
		this.url = urlComplete + "&checksum="
				+ Utils.generateChecksum(urlComplete);
	}

	/**
	 * The session ids are URL-encoded and left out when null, while client and scheme are
	 * appended as they are. The checksum covers everything before it.
	 */
	public FkApiRequest(String url) {
		super();
		try {
			this.url = url;
			this.url += encodedParam("sid", appSettings.instance.getSid());
			this.url += encodedParam("nsid", appSettings.instance.getNsid());
			this.url += encodedParam("vid", appSettings.instance.getVid());
			this.url += "&client=" + appSettings.instance.getDeviceName();
			this.url += "&scheme=" + appSettings.instance.getScheme();
			this.url += "&checksum=" + Utils.generateChecksum(this.url);
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported unsupported, url keeps whatever was appended so far and gets no
			// checksum.
			ErrorReporter.logError(e);
		}

		
	}

	private static String encodedParam(String key, String val)
			throws UnsupportedEncodingException {
		// Example: ("sid", "a b") gives "&sid=a+b", and a null value gives an empty string.
		return val == null ? "" : "&" + key + "=" + URLEncoder.encode(val, "UTF-8");
	}

	/**
	 * Maps method, and for digitalmusic also the action, to a RequestType; anything unmatched
	 * stays INVALID unless the action is product.
	 */
	public void calculateRequestType() {
		if (this.method != null) {

			// This check sits outside the else-if chain below; since no branch of that chain
			// matches digitalalbums, ALBUM stands.
			if (this.method.equals(Methods.digitalalbums.value()))
				setRequestType(RequestType.ALBUM);
							
			if (this.method.equals(Methods.getRecommendedProducts.value()))
				setRequestType(RequestType.RECOMMENDED_ALBUMS);
			else if (this.method.equals(Methods.digitalartists.value()))
				setRequestType(RequestType.ARTIST);
			else if (this.method.equals(Methods.newreleases.value()))
				setRequestType(RequestType.LISTALBUM);
			else if (this.method.equals(Methods.digitalmusic.value())) {
				// digitalmusic with any other action, such as languages, sets nothing here.
				if (this.action.equals(Actions.landing.value())) {
					setRequestType(RequestType.LANDING);
				} else if (this.action.equals(Actions.search.value())) {
					setRequestType(RequestType.SEARCH_VERTICAL);
				}
				else if (this.action.equals(Actions.autosuggest.value()))
				{
					setRequestType(RequestType.AUTOSUGGEST);
				}
			} else if (this.method.equals(Methods.digitalsongs.value()))
				setRequestType(RequestType.TRACK);
			else if (this.method.equals(Methods.getAddresses.value()))
				setRequestType(RequestType.ADDRESS);
			else if (this.method.equals(Methods.getDigitalLibrary.value()))
				setRequestType(RequestType.LIBRARY);
			else if (this.method.equals(Methods.getWalletBalance.value()))
				setRequestType(RequestType.WALLET);
			else if (this.method.equals(Methods.login.value()))
				setRequestType(RequestType.LOGIN);
			else if (this.method.equals(Methods.placeOrder.value()))
				setRequestType(RequestType.PLACE_ORDER);
			else if (this.method.equals(Methods.getPaymentOptions.value()))
				setRequestType(RequestType.GET_PAYMENT_OPTIONS);
			else if (this.method.equals(Methods.pay.value()))
				setRequestType(RequestType.PAY);
			else if (this.method.equals(Methods.fbLogin.value()))
				setRequestType(RequestType.FACEBOOK_LOGIN);
			else if (this.method.equals(Methods.googleLogin.value()))
				setRequestType(RequestType.GOOGLE_LOGIN);
			else if (this.method.equals(Methods.signup.value()))
				setRequestType(RequestType.SIGNUP);
		}

		// The fallback gives ALBUM to a product-action request whose method matched nothing above,
		// as FkApiRequestAlbum may build.
		if ((getRequestType() == RequestType.INVALID)
				&& (this.action != null)
				&& this.action.equals(Actions.product.value()))
			setRequestType(RequestType.ALBUM);
	}

	/**
	 * Two requests are equal when their generated URLs match, so session ids and checksum take
	 * part; either URL may be built and cached by this call.
	 */
	@Override
	public boolean equals(Object o) {
		FkApiRequest anotherReq = (FkApiRequest) o;
		String hisUrl = anotherReq.generateUrl(), myUrl = this.generateUrl();
		return hisUrl.equals(myUrl);
	}

	@Override
	public int hashCode() {
		// Agrees with equals because both go through generateUrl.
		return generateUrl().hashCode();
	}

	/**
	 * Example: base b, version v, action landing, method digitalmusic and param count=5 give
	 * b/v/landing/digitalmusic?count=5&...&scheme=S&checksum=C, with the map entries in HashMap
	 * order. The result is cached, so params set after the first call never appear.
	 */
	public String generateUrl() {
		if (this.url == "") {
			String _url = this.baseurl + "/" + this.version + "/" + this.action
					+ "/" + this.method + "?";
			String _params = "";
			Iterator<Map.Entry<String, String>> it = queryParams.entrySet()
					.iterator();
			while (it.hasNext()) {
				// The separator is added before every entry but the first.
				if (_params != "")
					_params += "&";
				Map.Entry<String, String> me = it.next();
				try {
					_params += URLEncoder.encode(me.getKey(), "UTF-8") + "="
							+ URLEncoder.encode(me.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				} catch (NullPointerException e) {
					
				}
			}
			// scheme is always appended from appSettings after the map entries, even if the map
			// already holds a scheme key.
			_params += "&scheme=" + appSettings.instance.getScheme();
			this.url = _url + _params;
			// The checksum covers everything built so far, including scheme.
			this.url += "&checksum=" + Utils.generateChecksum(this.url);
		}
		return this.url;
	}

	public int getAttemptedNumberOfTry() {
		return this.attemptedNumberOfTry;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public String getSource() {
		return this.source;
	}

	public Pair<Integer, Integer> getTimeouts() {
		return Pair.create(_connectionTimeout, _socketTimeout);
	}

	public void increaseAttemptedNumberOfTry() {
		this.attemptedNumberOfTry++;
	}

	public boolean isJsonParsingEnabledForResponse() {
		return jsonParsingForResponse;
	}

	/**
	 * Returns true only if the key held a non-null value; a key mapped to null is removed but
	 * reports false.
	 */
	public boolean removeParam(String key) {
		boolean success = false;
		try {
			String s = queryParams.remove(key);
			if (s != null)
				success = true;
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Each send overload only passes this request to the CommunicationChannel singleton, which
	 * decides how and when it is sent.
	 */
	public void sendRequest(Context context, OnApiResponseListener listener) {
		CommunicationChannel.instance.sendRequest(context, this,
				listener);
	}

	public void sendRequest(Context context, String message,
			OnApiResponseListener listener) {
		CommunicationChannel.instance.sendRequest(context, message, this,
				listener);
	}

	public void sendRequest(OnApiResponseListener listener) {
		CommunicationChannel.instance.sendRequest(this, listener);
	}

	public void sendRequestWithPrompt(Context context, String prompt,
			OnApiResponseListener listener) {
		CommunicationChannel.instance.sendRequestWithPrompt(context, this,
				prompt, listener);
	}

	public void sendRequestWithPrompt(Context context, String header,
			String prompt, String titlePositive, String titleNegative,
			OnApiResponseListener listener) {
		CommunicationChannel.instance.sendRequestWithPrompt(context, this,
				header, prompt, titlePositive, titleNegative, listener);
	}

	public void setJsonParsingForResponse(boolean jsonParsingForResponse) {
		this.jsonParsingForResponse = jsonParsingForResponse;
	}

	/**
	 * Overwrites any earlier value for the key; it returns false only if put throws, as it does
	 * when queryParams is null.
	 */
	public boolean setParam(String key, String val) {
		boolean success = false;
		try {
			queryParams.put(key, val);
			success = true;
		} catch (Exception e) {
		}
		return success;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public void setSource(String src) {
		this.source = src;
	}

	/**
	 * Milliseconds, passed by FkApiClient to HttpConnectionParams; zero or a negative value
	 * selects the client default.
	 */
	public void setTimeouts(int connectionTimeout, int socketTimeout) {
		this._connectionTimeout = connectionTimeout;
		this._socketTimeout = socketTimeout;
	}

	/**
	 * value() gives the path segment or the string that is compared; some differ in case from the
	 * constant, e.g. session gives "Session".
	 */
	public static enum Actions {
		search("search"), product("product"), landing("landing"), languages("languages"), account(
				"account"), session("Session"), checkout("Checkout"), autosuggest(
				"autosuggest"), list("list"), digital("Digital"), version("version");

		private final String val;

		private Actions(String s) {
			val = s;
		}

		public String value() {
			return val;
		}
	}

	/**
	 * Method path segments; androidEbooks and androidMp3 map to underscored values.
	 */
	public static enum Methods {
		digitalmusic("digitalmusic"), digitalsongs("digitalsongs"), digitalalbums(
				"digitalalbums"), digitalartists("digitalartists"), getDigitalLibrary("getDigitalLibrary"), getAddresses(
				"getAddresses"), login("login"), fbLogin("fbLogin"), googleLogin(
				"googleLogin"), placeOrder("placeOrder"), getWalletBalance(
				"getWalletBalance"), getPaymentOptions("getPaymentOptions"), 

		pay("pay"), signup("signup"), newreleases("newreleases"), getRecommendedProducts(
				"getRecommendedProducts"), androidEbooks("android_eBooks"), androidMp3(
				"android_mp3"); 

		private final String val;

		private Methods(String s) {
			val = s;
		}

		public String value() {
			return val;
		}
	}

	/**
	 * Query-parameter keys; several differ from the constant name, e.g. password gives "passwd"
	 * and currentVersion gives "current".
	 */
	public static enum Params {
		name("name"), address("address"), emailId("emailId"), password("passwd"), city(
				"city"), state("state"), pin("pin"), phone("phone"), id("id"), isWallet(
				"isWallet"), searchGroup("searchGroup"), query("query"), url(
				"url"), currentVersion("current"), access_token(
				"access_token"),

		productIdForTopupWallet("CURFLIPKARTRUPEE"),

		paymentcoid("coid"), paymentmode("mode"), paymentFkData("__FKDATA");

		private final String val;

		private Params(String s) {
			val = s;
		}

		public String value() {
			return val;
		}
	}

	public static enum PaymentMode {
		WALLET, CARD, NETBANKING
	}

	/**
	 * INVALID is the default; the incremental, filter and preview constants and RECOMMENDED_TRACKS
	 * are never set by calculateRequestType.
	 */
	public static enum RequestType {
		ADDRESS, ALBUM, ALBUM_INCREMENTAL_LIST, ALBUM_FILTER, ARTIST, ARTIST_INCREMENTAL_LIST, ARTIST_FILTER, AUTOSUGGEST, TRACK, TRACK_INCREMENTAL_LIST, TRACK_FILTER, LANDING, LIBRARY, LOGIN, PLACE_ORDER, PREVIEW_TRACK, SEARCH_VERTICAL, WALLET, GET_PAYMENT_OPTIONS, PAY, FACEBOOK_LOGIN, GOOGLE_LOGIN, SIGNUP, INVALID, LISTALBUM, RECOMMENDED_ALBUMS, 
		RECOMMENDED_TRACKS
	}
}
