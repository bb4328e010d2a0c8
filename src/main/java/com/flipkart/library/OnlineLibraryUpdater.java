/*
 * Keeps a local track database in step with a paged server library feed, driven by a repeating
 * interval timer. A three-state machine guarded by iStateLock decides whether a timer tick starts
 * a request, whether a response is processed, and how stop tears things down; initialize must run
 * before start, and start before ticks do anything. Each good page adds unseen tracks or refreshes
 * ones lacking an image URL, then either requests the next page or, on the last page, saves the
 * fetch timestamp and fires one update event if anything changed. Failed pages are resent up to a
 * fixed attempt limit.
 */
package com.flipkart.library;

import android.content.ContentValues;
import android.content.Context;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestLibrary;
import com.flipkart.api.jackson.request.FkApiRequestUrl;
import com.flipkart.api.jackson.response.FkApiResponseLibrary;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Track;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.library.LibraryUpdatedEvent;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.IntervalTimerObserver;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.managers.PreferenceData.LibraryFetchInfo;
import com.flipkart.storage.LibraryStorageManager;
import com.flipkart.utils.IntervalTimer;

import java.util.List;

public enum OnlineLibraryUpdater implements IntervalTimerObserver,
		FkApiResponseHandler {

	instance;

	private static final String TAG = "OnlineLibUpdater";
	/**
	 * Compared against the request's own try count when a page fails, to decide between resending
	 * and giving up.
	 */
	private static int NUM_OF_FETCH_ATTEMPT = 5;

	private enum TLibraryUpdaterState {

		EStateUninitialized, // interval timer stopped
		EStateHttpRequestActive, // interval timer running, http request active
		EStateHttpRequestIdle, // interval timer running, waiting for timeout
	};

	private int iUpdateInterval;
	private IntervalTimer iTimer;
	private FkApiRequestHandler iHttpReqHandler;
	private LibraryStorageManager iDb;
	private TLibraryUpdaterState iState;
	private Object iStateLock;
	private Context iContext;

	/**
	 * Carried across all pages of one fetch so only a single LibraryUpdatedEvent fires at the end,
	 * and cleared once fired.
	 */
	private boolean iSendDbUpdateEvent;
	
	/**
	 * Opens and closes its own storage, so it works without start; a track whose id is already
	 * stored is left as it is.
	 */
	public static void addTrackToOnlineLibrary(Track iTrack, Context iContext) {
		LibraryStorageManager iDb = new LibraryStorageManager(iContext);
		try {
			iDb.open();
			if (iDb.getTrack(iTrack.getId()) == null) {
				iDb.addTrack(iTrack, 1);
			}
		} finally {
			iDb.close();
		}
	}

	public static void addTracksToOnlineLibrary(List<Track> iTracks,
			Context iContext) {
		LibraryStorageManager iDb = new LibraryStorageManager(iContext);
		try {
			iDb.open();
			// Unlike the single-track helper, no existing-id check is made before adding.
			iDb.addTracks(iTracks, 1);
		} finally {
			iDb.close();
		}
	}

	/**
	 * Must run before start, stop or updateLibrary, since they all synchronize on the lock object
	 * created here.
	 */
	public void initialize(int aUpdateInterval, Context aContext) {
		iUpdateInterval = aUpdateInterval;
		iTimer = null;
		iHttpReqHandler = null;
		iStateLock = new Object();
		iContext = aContext;
		iSendDbUpdateEvent = false;
		iState = TLibraryUpdaterState.EStateUninitialized;
	}

	/**
	 * Reads the state without the lock, so the answer may already be out of date when the caller
	 * acts on it.
	 */
	public boolean isLibraryUpdating() {
		return iState == TLibraryUpdaterState.EStateHttpRequestActive;
	}

	public void offerFkApiResponseEvent(FkApiRequestHandler aReqHandler,
			TFkApiResponseHandlerEvent aEvent, FkApiRequest aReq,
			String aResponse) {
		synchronized (iStateLock) {
			FkApiRequest nRequest;
			// Responses that arrive after stop, or after a fetch has finished, are dropped here.
			if (iState != TLibraryUpdaterState.EStateHttpRequestActive) {
				return;
			}
			try {
				// Null and non-200 responses are turned into exceptions so they take the same
				// retry path as parse and storage failures.
				if (aResponse == null) {
					throw new NullPointerException("Response is null");
				}
				final FkApiResponseLibrary nResponse = new FkApiResponseLibrary(
						aResponse);
				nResponse.populateResponseObject();
				if (nResponse.getStatusCode() != 200) {
					throw new IllegalStateException(
							"Response code is not valid.");
				}
				final String nFetchTimestamp = nResponse
						.getThisFetchTimestamp();
				iDb.open();
				// An exception here skips the rest of this page's tracks. It is logged and passed
				// on, so the same page is requested again.
				try {
					List<Track> nTrackList = nResponse.getTrackList();
					for (int i = 0; i < nTrackList.size(); i++) {
						Track nTrack = nTrackList.get(i);
						ContentValues nCachedData = iDb.getTrack(nTrack.getId());
						if (nCachedData == null) {
							iDb.addTrack(nTrack, 1);
							iSendDbUpdateEvent = true;
						}
						else {
							// A stored track is rewritten only when its cached image URL column is
							// null; otherwise it is left untouched.
							if (nCachedData.get(OnlineLibraryDatabaseHelper.TSongTable.imageUrl.value()) == null) {
								iDb.updateTrack(nTrack, 1);
								iSendDbUpdateEvent = true;
							}
						}
	              }
				}
				catch (Exception ex) {
					ErrorReporter.logError(ex);
					throw ex;
				}
				finally {
					iDb.close();
				}
				final String nNextHref = nResponse.getNextHref();
				// A next link that is null or at most one character long marks the last page, so
				// "" or "/" both end the fetch.
				if ((nNextHref == null) || (nNextHref.length() <= 1)) {
					iHttpReqHandler = null;
					// Saved only after the last page, so a later tick can ask for changes since
					// this fetch.
					FlytePreferenceManager.instance.setLibraryFetchTimestamp(nFetchTimestamp);
					iState = TLibraryUpdaterState.EStateHttpRequestIdle;
					if (iSendDbUpdateEvent) {
						EventRegistry.instance.fire(new LibraryUpdatedEvent());
						iSendDbUpdateEvent = false;
					}
				} else {
					iHttpReqHandler = new FkApiRequestHandler(this);
					nRequest = new FkApiRequestUrl(nNextHref, FkApiRequest.RequestType.LIBRARY);
					iHttpReqHandler.sendRequest(nRequest);
					// Storing the next URL lets updateLibrary resume from this page if the fetch
					// is stopped partway.
					FlytePreferenceManager.instance.setLibraryNextFetchUrl(nNextHref);
					iState = TLibraryUpdaterState.EStateHttpRequestActive;
				}
			} catch (Exception e1) {
				Logger.info(TAG, e1.getMessage() + ":Attempt"
						+ aReq.getAttemptedNumberOfTry());
				// The same request is resent; with a limit of 5, tries 1 to 4 resend and the fifth
				// failure gives up, returning to idle and still firing the event if earlier pages
				// changed the database.
				if (aReq.getAttemptedNumberOfTry() < NUM_OF_FETCH_ATTEMPT) {
					iHttpReqHandler = new FkApiRequestHandler(this);
					iHttpReqHandler.sendRequest(aReq);
					iState = TLibraryUpdaterState.EStateHttpRequestActive;
				} else {
					iHttpReqHandler = null;
					iState = TLibraryUpdaterState.EStateHttpRequestIdle;
					if (iSendDbUpdateEvent) {
						EventRegistry.instance.fire(new LibraryUpdatedEvent());
						iSendDbUpdateEvent = false;
					}
				}
			}
		}
	}

	/**
	 * Timer errors are ignored; the updater stays in its current state.
	 */
	public void offerTimerError(TIntervalTimerError aError, String aErrorDesc) {
		return;
	}

	/**
	 * Each tick tries to start a fetch; any exception is logged here rather than passed back to
	 * the timer.
	 */
	public void offerTimerEvent(TIntervalTimerEvent aEvent, String aEventDesc) {
		try {
			updateLibrary();
		} catch (Exception e) {
			Logger.debug(
					"OnlineLibraryUpdater::offerTimerEvent",
					String.format(
							"Error in updating library [%s]",
							(((e != null) && (e.toString() != null)) ? e
									.toString() : "Unknown Error")));

		}
	}

	/**
	 * Acts only from the uninitialized state, so repeated calls never create a second timer or
	 * storage object.
	 */
	public void start() {
		Logger.verbose(TAG, "start::Pos 1");
		synchronized (iStateLock) {
			if (iState == TLibraryUpdaterState.EStateUninitialized) {
				Logger.verbose(TAG, "start::Pos 2");
				iTimer = new IntervalTimer(this);
				iTimer.start(iUpdateInterval, 0);
				iDb = new LibraryStorageManager(iContext);
				iState = TLibraryUpdaterState.EStateHttpRequestIdle;
				Logger.verbose(TAG, "start::Pos 3");
			}
		}
		Logger.verbose(TAG, "start::Pos 4");
	}

	/**
	 * Cancelling the in-flight request and resetting the state also makes any late response be
	 * ignored by the state check in the response handler.
	 */
	public void stop() {
		Logger.verbose(TAG, "stop::Pos 1");
		synchronized (iStateLock) {
			if (iState == TLibraryUpdaterState.EStateHttpRequestIdle) {
				Logger.verbose(TAG, "stop::Pos 2");
				iTimer.stop();
				iTimer = null;
				iDb.close();
				iState = TLibraryUpdaterState.EStateUninitialized;
				Logger.verbose(TAG, "stop::Pos 3");
			} else if (iState == TLibraryUpdaterState.EStateHttpRequestActive) {
				Logger.verbose(TAG, "stop::Pos 4");
				iTimer.stop();
				iTimer = null;
				iHttpReqHandler.cancel();
				iHttpReqHandler = null;
				iDb.close();
				iState = TLibraryUpdaterState.EStateUninitialized;
				Logger.verbose(TAG, "stop::Pos 5");
			} else if (iState == TLibraryUpdaterState.EStateUninitialized) {
				Logger.verbose(TAG, "stop::Pos 6");
				Logger.warn("OnlineLibraryUpdater::stop",
						"Online library updater is already stopped");
				Logger.verbose(TAG, "stop::Pos 7");
			}
		}
		Logger.verbose(TAG, "stop::Pos 8");
	}

	/**
	 * Starts a fetch only when idle, so a tick during an active fetch does nothing. The saved
	 * fetch info picks the request: resume a stored next URL, ask for changes since a stored
	 * timestamp, or otherwise start from the beginning.
	 */
	public void updateLibrary() {
		synchronized (iStateLock) {
			if (iState == TLibraryUpdaterState.EStateHttpRequestIdle) {
				iHttpReqHandler = new FkApiRequestHandler(this);
				FkApiRequest nRequest = null;
				LibraryFetchInfo nLibraryFetchInfo = FlytePreferenceManager.instance.getLibraryFetchInfo();
				switch (nLibraryFetchInfo.getLibraryFetchStatus()) {
				case FetchNextUrl: {
					Logger.verbose(TAG, "Request url:"+nLibraryFetchInfo.getLibraryFetchValue());
					nRequest = new FkApiRequestUrl(nLibraryFetchInfo.getLibraryFetchValue(), FkApiRequest.RequestType.LIBRARY);
					break;
				}
				case FetchFromTimeStamp: {
					Logger.verbose(TAG, "Request timestamp:"+nLibraryFetchInfo.getLibraryFetchValue());
					nRequest = new FkApiRequestLibrary(false, nLibraryFetchInfo.getLibraryFetchValue());
					break;
				}
				case None:
				default: {
					Logger.verbose(TAG, "Request start");
					nRequest = new FkApiRequestLibrary(false, 0, 20);
					break;
				}
				}
				iHttpReqHandler.sendRequest(nRequest);
				iState = TLibraryUpdaterState.EStateHttpRequestActive;
			}
		}
	}

}
