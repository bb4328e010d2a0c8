/*
 * Runs one blocking HTTP GET for a request object and returns the body text, or null after logging
 * any failure. processRequest increments the request's try count and builds a fresh Apache
 * HttpClient. When the URL starts with "https" the client gets a thread-safe connection manager
 * and a custom HTTPS socket factory; otherwise it is a plain client. It then applies the request's
 * timeouts or 30-second defaults, executes the request and shuts the connection manager down on
 * every path.
 */
package com.flipkart.api.jackson;

import android.os.Build;
import android.util.Pair;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Enum singleton. Each processRequest call makes its own httpClient and params, so calls from
 * several threads do not share a connection.
 */
public enum FkApiClient {

	instance;

	public static final AVAIL_PLAT PLATFORM =  AVAIL_PLAT.ANDROID;

	/**
	 * Used instead of a request's connection or socket timeout when that value is zero or
	 * negative; FkApiRequest starts both at -1, so a request with no timeouts set gets 30000 ms.
	 */
	private int DEFAULT_CONN_TIMEOUT = 30 * 1000; // 30s
	private int DEFAULT_SOCK_TIMEOUT = 30 * 1000; // 30s


	private String getUserAgent() {
		return "Android FlyteMp3App 1.0.2 " + Build.VERSION.RELEASE;
	}

	/**
	 * Every request built here carries a User-Agent with a fixed app string followed by the
	 * Android OS release.
	 */
	public HttpGet createHttpRequest(String url) {
		HttpGet req = new HttpGet(url);
		req.setHeader("User-Agent", getUserAgent());
		return req;
	}

	public String processRequest(FkApiRequest req) {
		// generateUrl is called once here and again in the overload below; it returns a cached
		// string, so both calls see the same URL.
		return processRequest(createHttpRequest(req.generateUrl()), req);
	}

	public String processRequest(HttpGet request, FkApiRequest req) {
		String url = req.generateUrl();
		BasicHttpParams params = new BasicHttpParams();
		DefaultHttpClient httpClient;
		// The count is raised before any network work, so it also counts attempts that fail or
		// throw.
		req.increaseAttemptedNumberOfTry();
		
		// The branch is chosen from req's generated URL, while the request actually executed is
		// the HttpGet passed in.
		if(url.startsWith("https")) {
			// Create SchemeRegistry including port 80 and 443
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https",
					new EasySSLSocketFactory(), 443));

			// HTTP params
			params.setParameter("http.conn-manager.max-total", 30);
			// The pool limits of 30 total and 30 per route apply only to this connection manager,
			// which lives for this one call.
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(30));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			// Now thread safe manager
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
					schemeRegistry);

			// HTTP client
			httpClient = new DefaultHttpClient(ccm, params);
		}
		else {
			httpClient = new DefaultHttpClient(params);
		}
		
		HttpResponse response;
		Pair<Integer, Integer> _timeouts = req.getTimeouts();
		int _connectionTimeout = _timeouts.first;
		int _socketTimeout = _timeouts.second;
		// Example: timeouts (-1, 5000) give a 30000 ms connect timeout and a 5000 ms read timeout.
		int timeoutConnection = _connectionTimeout > 0 ? _connectionTimeout
				: DEFAULT_CONN_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		int timeoutSocket = _socketTimeout > 0 ? _socketTimeout
				: DEFAULT_SOCK_TIMEOUT;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		// The timeouts are written into the same params object the client was built with, and that
		// object is then set on the client again before execute.
		httpClient.setParams(params);
		try {
			Logger.verbose("api_request", url);
			response = httpClient.execute(request);
			// The whole entity is read into a String whatever the status code, so an error page
			// body comes back just like a success body.
			String response_str = EntityUtils.toString(response.getEntity());
			Logger.verbose("api_response", response_str);
			return response_str;
		} catch (ClientProtocolException e) {
			ErrorReporter.logError(e);
		} catch (IOException e) {
			ErrorReporter.logError(e);
		} catch (Exception e) {
			ErrorReporter.logError(e);
		} finally {
			// Runs on success and on failure, closing this call's connections; on the success path
			// the body string was already read above.
			httpClient.getConnectionManager().shutdown();
		}
		// Reached only after a catch block has logged an exception, so a null result means the
		// request failed.
		return null;
	}

	public enum AVAIL_PLAT {
		ANDROID, BLACKBERRY, JAVA
	}

}
