/*
 * Callback for fetching a Google token: events carry an int EEventType constant with string data,
 * and failures carry an int EError constant.
 */
package com.flipkart.listeners;

public interface onGoogleTokenFetchedListener {
    static int EEventTypeOfferAuthToken = 0;
    static int EEventTypeGoogleAccountSelected = 1;
    public void onGoogleTokenFetcherEvent(int aEventType, String aEventData);

    static int EErrorUnknown = 0;
    static int EErrorCancel = 1;
    static int EErrorUnableToAuthenticate = 2;
    static int EErrorIO = 3;
    public void onGoogleTokenFetchError(int aMErrorType);
}
