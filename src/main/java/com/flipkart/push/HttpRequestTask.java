/*
 * Runs one HTTP GET, POST, PUT or DELETE off the main thread and returns the body text through an
 * HttpResponseItf callback. Callers set the request type, URL, body, headers, optional OAuth
 * signing and optional timeout lists through the constructor and setters, then call execute().
 * doInBackground builds a fresh client for each attempt, sends the request and reads the whole
 * body. It retries with the next timeout pair only when an attempt timed out. onPostExecute then
 * reports success or failure on the UI thread, using the flags left by the last attempt.
 */
package com.flipkart.push;

import android.os.AsyncTask;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpRequestTask extends AsyncTask<Void, Void, String> {

    /**
     * Default connection timeout in milliseconds (30 s), used when either timeout list is empty.
     */
    private final Integer DEFAULT_CONN_TIMEOUT = 30 * 1000;
    /**
     * Default socket read timeout in milliseconds (30 s), paired with the connection default.
     */
    private final Integer DEFAULT_SOCK_TIMEOUT = 30 * 1000;
    private static final String TAG = "HttpRequestTask";
    private HttpResponseItf _callback;
    private String _data = "";
    /**
     * _user and _bookId are never used to build the request; they are only passed back to the
     * callback.
     */
    private String _user = "";
    private String _bookId = "";
    /**
     * Outcome of the last attempt; onPostExecute reads it to choose the success or failure
     * callback.
     */
    private boolean _bSucceeded = false;
    private List<NameValuePair> _headers;
    /**
     * Parallel timeout lists: index i holds the connection and socket timeouts for attempt i, and
     * the shorter list caps the number of attempts.
     */
    private List<Integer> _connectionTimeouts;
    private List<Integer> _socketTimeouts;
    /**
     * Set only by a connect or socket timeout, and it is the only thing that moves the loop on to
     * another attempt.
     */
    private boolean _requestTimedOut;
    /**
     * Tag echoed to the callback so one handler can tell its requests apart; it also prefixes log
     * lines.
     */
    private String _reqId;
    private String _reqType;
    private String _url;
    private boolean _shouldSignRequest;
    private String _signWithAPIKey;
    private String _signWithAPISecret;

    /**
     * Fields start as empty strings rather than nulls, so the equals checks and log formatting in
     * doInBackground work when a setter was never called; an empty request type matches no method
     * branch.
     */
    public HttpRequestTask(HttpResponseItf callback) {
        _headers = new ArrayList<NameValuePair>();
        _connectionTimeouts = new ArrayList<Integer>();
        _socketTimeouts = new ArrayList<Integer>();
        _requestTimedOut = false;
        _bSucceeded = true;
        _reqType = "";
        _reqId = "";
        _url = "";
        _data = "";
        _user = "";
        _bookId = "";
        _shouldSignRequest = false;
        _signWithAPIKey = "";
        _signWithAPISecret = "";
        _callback = callback;
    }

    /**
     * Fills type, URL, body, headers and the user/content pair, with contentId stored as the book
     * id; request id, signing and timeouts are left to the setters.
     */
    public HttpRequestTask(String reqTfype,
                           String url,
                           String data,
                           List<NameValuePair> headers,
                           String user,
                           String contentId,
                           HttpResponseItf callback) {
        this(callback);
        setReqType(reqTfype);
        setUrl(url);
        setData(data);
        setHeader(headers);
        setUserBookId(user, contentId);
    }

    /**
     * Builds a client with a thread-safe connection manager and explicit http (port 80) and https
     * (port 443) schemes. If that setup throws, the error is logged and a plain DefaultHttpClient
     * with the same params is returned, so callers always get a client.
     */
    private HttpClient createDefaultHttpClient(HttpParams httpParams) {
        DefaultHttpClient ret_client = null;

        try {
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslFactory, 443));

            ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            ret_client = new DefaultHttpClient(cm, httpParams);
        }
        catch(Exception e) {
            ErrorReporter.logError(e);
        }

        if(ret_client == null) {
            ret_client = new DefaultHttpClient(httpParams);
        }

        return ret_client;
    }

    /**
     * Adds an OAuth 1 signature from the stored key and secret when signing is on; a signing
     * exception is only logged and the request is then sent unsigned.
     */
    private void signRequestIfNeeded(HttpRequestBase request) {
        if(_shouldSignRequest) {
            OAuthConsumer oAuthConsumer = new CommonsHttpOAuthConsumer(_signWithAPIKey, _signWithAPISecret);
            try {
                oAuthConsumer.sign(request);
            } catch (OAuthMessageSignerException e) {
                ErrorReporter.logError(e);
            } catch (OAuthExpectationFailedException e) {
                ErrorReporter.logError(e);
            } catch (OAuthCommunicationException e) {
                ErrorReporter.logError(e);
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;

        // set time out parameters
        if(_connectionTimeouts.size() == 0 || _socketTimeouts.size() == 0) {
            // If either list is empty, both are reset to a single default pair, which gives one
            // 30-second attempt. These are the list objects passed to setProgressiveTimeouts, so
            // the reset also changes the caller's lists.
            _connectionTimeouts.clear();
            _connectionTimeouts.add(DEFAULT_CONN_TIMEOUT);
            _socketTimeouts.clear();
            _socketTimeouts.add(DEFAULT_SOCK_TIMEOUT);
        }

        // One params object serves every attempt; each pass overwrites both timeouts before that
        // attempt's client is built.
        HttpParams httpParams = new BasicHttpParams();

        // Example: connection timeouts [5000, 15000] with socket timeouts [10000, 20000, 30000]
        // allow two attempts. A timeout on the first attempt retries with 15000/20000, while
        // success or any other error ends the loop after that attempt.
        for (int i = 0; i < _connectionTimeouts.size() && i < _socketTimeouts.size(); i++) {

            HttpConnectionParams.setConnectionTimeout(httpParams, _connectionTimeouts.get(i));
            HttpConnectionParams.setSoTimeout(httpParams, _socketTimeouts.get(i));

            // A new client per attempt picks up the current timeouts; the finally block shuts down
            // its connection manager.
            HttpClient client = createDefaultHttpClient(httpParams);
            try {
                // execute http request
                if (i > 0) {
                    Logger.info(TAG, "Retrying Http Request bcs of Timeout");
                }
                // Both flags are reset on each attempt, so their final values describe only the
                // last attempt.
                _bSucceeded = true;
                _requestTimedOut = false;
                HttpResponse httpResponse = null;
                // The match is case-sensitive: "GET" is recognised, "get" is not.
                if (_reqType.equals("GET")) {
                    Logger.debug(TAG, String.format("Making Request %s => GET: %s", _reqId, _url));
                    HttpGet request = new HttpGet(_url);
                    for (int j = 0; j < _headers.size(); j++) {
                        request.setHeader(_headers.get(j).getName(), _headers.get(j).getValue());
                    }
                    // Signing comes after the headers, and for POST and PUT after the body, so it
                    // is applied to the finished request.
                    signRequestIfNeeded(request);
                    httpResponse = client.execute(request);
                } else if (_reqType.equals("POST")) {
                    Logger.debug(TAG, String.format("Making Request %s => POST: %s : %s", _reqId, _url, _data));
                    HttpPost request = new HttpPost(_url);
                    for (int j = 0; j < _headers.size(); j++) {
                        request.setHeader(_headers.get(j).getName(), _headers.get(j).getValue());
                    }
                    // The body is encoded as UTF-8, and the entity carries a JSON content type.
                    StringEntity se = new StringEntity(_data, HTTP.UTF_8);
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF8"));
                    request.setEntity(se);
                    signRequestIfNeeded(request);
                    httpResponse = client.execute(request);
                } else if (_reqType.equals("PUT")) {
                    Logger.debug(TAG, String.format("Making Request %s => PUT: %s : %s", _reqId, _url, _data));
                    HttpPut request = new HttpPut(_url);
                    for (int j = 0; j < _headers.size(); j++) {
                        request.setHeader(_headers.get(j).getName(), _headers.get(j).getValue());
                    }
                    request.setEntity(new StringEntity(_data));
                    signRequestIfNeeded(request);
                    httpResponse = client.execute(request);
                } else if (_reqType.equals("DELETE")) {
                    Logger.debug(TAG, String.format("Making Request %s => DELETE: %s", _reqId, _url));
                    HttpDelete request = new HttpDelete(_url);
                    for (int j = 0; j < _headers.size(); j++) {
                        request.setHeader(_headers.get(j).getName(), _headers.get(j).getValue());
                    }
                    signRequestIfNeeded(request);
                    httpResponse = client.execute(request);
                } else {
                    Logger.error(TAG, "Unknown Request Type");
                }

                // The status code is only logged, so any status whose body can be read counts as
                // success and that body is returned.
                StatusLine stat = httpResponse.getStatusLine();
                int status = stat.getStatusCode();

                Logger.debug(TAG,String.format("Request Completed:%s: Status=%d",_reqId ,status));
                Logger.verbose(TAG,String.format("Request Completed:%s: Reading response from stream...",_reqId));

                // fetch message from stream
                BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                // readLine drops line terminators, so a two-line body "a" then "b" comes back as
                // "ab".
                StringBuffer buf = new StringBuffer("");
                String line = "";

                while ((line = rd.readLine()) != null) {
                    buf.append(line);
                }

                rd.close();
                response = buf.toString();
                Logger.debug(TAG, String.format("Request Completed:%s: Response read from stream", _reqId));
                Logger.verbose(TAG, String.format("Request Completed:%s: Message=%s", _reqId, response));
            } catch (UnsupportedEncodingException e) {
                ErrorReporter.logError(e);
                response = null;
                _bSucceeded = false;
            } catch (ClientProtocolException e) {
                ErrorReporter.logError(e);
                response = null;
                _bSucceeded = false;
            } catch (ConnectTimeoutException e) {
                ErrorReporter.logError(e);
                response = null;
                _bSucceeded = false;
                _requestTimedOut = true;
            } catch (SocketTimeoutException e) {
                ErrorReporter.logError(e);
                response = null;
                _bSucceeded = false;
                _requestTimedOut = true;
            } catch (Exception e) {
                ErrorReporter.logError(e);
                response = null;
                _bSucceeded = false;
            } finally {
                // Releases this attempt's connections whether the attempt succeeded or not.
                client.getConnectionManager().shutdown();
            }

            // Retry only after a timeout; once the lists are used up, the loop ends with the
            // timed-out result, which is null.
            if (_requestTimedOut) {
                // try with the next timeout in the list
            } else {
                break;
            }
        }

        // Null whenever the last attempt failed.
        return response;
    }

    /**
     * Runs on the UI thread after doInBackground; with no callback set, the outcome is only
     * logged.
     */
    @Override
    protected void onPostExecute(String response) {

        super.onPostExecute(response);

        if (_bSucceeded) {
            if (null != _callback)
                _callback.onHttpRequestCompleted(_reqId, _url, response, _user, _bookId);
            else {
                Logger.debug(TAG, "Response:" + _reqId + ": " + response);
            }
        } else {
            if (null != _callback)
                _callback.onHttpRequestFailed(_reqId, _url, _user, _bookId);
            else {
                Logger.error(TAG, _reqId + " Request Failed!");
            }
        }
    }

    public void setData(String data) {
        _data = data;
    }

    /**
     * Keeps the given list itself, so later changes the caller makes show up in this task's
     * headers.
     */
    public void setHeader(List<NameValuePair> headers) {
        _headers = headers;
    }

    /**
     * Both lists are kept by reference and read in parallel by index; if either is empty, the task
     * falls back to the 30-second default pair.
     */
    public void setProgressiveTimeouts(List<Integer> connectionTimeouts, List<Integer> socketTimeouts) {
        _connectionTimeouts = connectionTimeouts;
        _socketTimeouts = socketTimeouts;
    }

    public void setReqID(String reqId) {
        _reqId = reqId;
    }

    public void setReqType(String reqType) {
        _reqType = reqType;
    }

    /**
     * The key and secret are used only when shouldSign is true.
     */
    public void setShouldSignRequest(boolean shouldSign, String apiKey, String apiSecret) {
        _shouldSignRequest = shouldSign;
        _signWithAPIKey = apiKey;
        _signWithAPISecret = apiSecret;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public void setUserBookId(String user, String bookId) {
        _user = user;
        _bookId = bookId;
    }
}
