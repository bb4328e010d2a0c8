/*
 * Callback pair for HttpRequestTask, which calls one of the two methods on completion, chosen by
 * the last attempt's outcome, passing back its request id, URL and pass-through values.
 */
package com.flipkart.push;

public interface HttpResponseItf {
    public void onHttpRequestCompleted(String reqId,
                                       String url,
                                       String response,
                                       String user,
                                       String bookId);
    public void onHttpRequestFailed(String reqId,
                                    String url,
                                    String user,
                                    String bookId);
}
