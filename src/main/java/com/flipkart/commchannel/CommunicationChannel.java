/*
 * Singleton that sends API requests on background threads and routes each raw response back to the
 * listener that asked for it. sendRequest stores the listener and request under the request's
 * generated URL and starts a DataFetcher. When the fetcher fires an FKApiResponseEventInternal,
 * the handler registered in the constructor calls fireResponse. That method dismisses any progress
 * dialog kept under the URL, removes the pending entry, parses the JSON into a typed response and
 * fires an FKApiResponseEvent for the listener. The URL is the key shared by all three maps, so
 * only one request per URL can be pending at a time.
 */
package com.flipkart.commchannel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.response.FkApiResponse;
import com.flipkart.api.jackson.response.FkApiResponseAddress;
import com.flipkart.api.jackson.response.FkApiResponseAlbumDetail;
import com.flipkart.api.jackson.response.FkApiResponseAlbumsRecommendations;
import com.flipkart.api.jackson.response.FkApiResponseCheckout;
import com.flipkart.api.jackson.response.FkApiResponseFacebookLogin;
import com.flipkart.api.jackson.response.FkApiResponseGoogleLogin;
import com.flipkart.api.jackson.response.FkApiResponseLandingPage;
import com.flipkart.api.jackson.response.FkApiResponseLibrary;
import com.flipkart.api.jackson.response.FkApiResponseLogin;
import com.flipkart.api.jackson.response.FkApiResponsePay;
import com.flipkart.api.jackson.response.FkApiResponsePaymentOptions;
import com.flipkart.api.jackson.response.FkApiResponseSampleUrl;
import com.flipkart.api.jackson.response.FkApiResponseSearchAutoSuggest;
import com.flipkart.api.jackson.response.FkApiResponseSearchContributor;
import com.flipkart.api.jackson.response.FkApiResponseSearchGroup;
import com.flipkart.api.jackson.response.FkApiResponseSearchTrack;
import com.flipkart.api.jackson.response.FkApiResponseSignup;
import com.flipkart.api.jackson.response.FkApiResponseWallet;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.commchannel.FKApiResponseEvent;
import com.flipkart.event.commchannel.FKApiResponseEventInternal;
import com.flipkart.listeners.OnApiResponseListener;
import com.flipkart.utils.FkDialogHelper;

import java.util.HashMap;
import java.util.Map;

public enum CommunicationChannel {
	instance;
	
	/**
	 * Progress message shown when a request is confirmed from the prompt dialog.
	 */
	private final String DEFAULT_MSG = "Please wait...";
	/**
	 * Pending requests keyed by generated URL. An entry lives from sendRequest until fireResponse
	 * removes it, and while it exists the same URL is not sent again.
	 */
	private Map<String, Pair<OnApiResponseListener, FkApiRequest>> responseHandlersMap = new HashMap<String, Pair<OnApiResponseListener, FkApiRequest>>();
	/**
	 * A listener has at most one entry here, so a newer request replaces the URL of an older one,
	 * while the older request stays pending in responseHandlersMap.
	 */
	private Map<OnApiResponseListener, String> reverseResponseHandlersMap = new HashMap<OnApiResponseListener, String>();
	/**
	 * Open progress dialogs keyed by the same URL, created in sendRequest and dismissed in
	 * fireResponse.
	 */
	private Map<String, ProgressDialog> dialogs = new HashMap<String, ProgressDialog>();
	
	/**
	 * Picks the response class from the request type; for example, LOGIN gives FkApiResponseLogin,
	 * and a type with no case returns null. When autoPopulate is set, populateResponseObject is
	 * called and any exception it throws is dropped, so the object is returned either way.
	 */
	private FkApiResponse getResponseObjectFromJson(String json, FkApiRequest.RequestType responseClass, boolean autoPopulate) {
		FkApiResponse ret = null;
		switch(responseClass) {
			case ALBUM: 
				ret = new FkApiResponseAlbumDetail(json);
				break;
			case ARTIST:
				ret = new FkApiResponseSearchContributor(json);
				break;
			case AUTOSUGGEST:
				ret = new FkApiResponseSearchAutoSuggest(json);
				break;
			case TRACK:
				ret = new FkApiResponseSearchTrack(json);
				break;
			case LANDING:
				ret = new FkApiResponseLandingPage(json);
				break;
			case LIBRARY:
				ret = new FkApiResponseLibrary(json);
				break;
			case LOGIN:
				ret = new FkApiResponseLogin(json);
				break;
			case PREVIEW_TRACK:
				ret = new FkApiResponseSampleUrl(json);
				break;
			case PLACE_ORDER:
				ret = new FkApiResponseCheckout(json);
				break;
			case SEARCH_VERTICAL:
				ret = new FkApiResponseSearchGroup(json);
				break;
			case WALLET:
				ret = new FkApiResponseWallet(json);
				break;
            case ADDRESS:
                ret = new FkApiResponseAddress(json);
                break;
            case GET_PAYMENT_OPTIONS:
                ret = new FkApiResponsePaymentOptions(json);
                break;
			case PAY:
				ret = new FkApiResponsePay(json);
				break;
			case FACEBOOK_LOGIN:
				ret = new FkApiResponseFacebookLogin(json);
				break;
			case GOOGLE_LOGIN:
				ret = new FkApiResponseGoogleLogin(json);
				break;	
			case SIGNUP:
				ret = new FkApiResponseSignup(json);
				break;
			case RECOMMENDED_ALBUMS:
				ret = new FkApiResponseAlbumsRecommendations(json);
				break;
			default: 
				break;
		}
		if(ret != null && autoPopulate) {
			try {
				ret.populateResponseObject();	
			}
			catch(Exception e) {
				
			}
		} 
		return ret;
	}
		
	/**
	 * The enum constructor runs once, so the internal-response handler is registered a single
	 * time; it hands each event to fireResponse and returns true.
	 */
	CommunicationChannel() {
		EventRegistry.instance.register(FKApiResponseEventInternal.class, new EventHandler() {
			@Override
			public boolean execute(Event event) {
				FKApiResponseEventInternal ev = (FKApiResponseEventInternal)event;
				fireResponse(ev.getId(), ev.getReq(), ev.getResp());
				return true;
			}			
		}, 1.0);
	}
	
	public void fireResponse(String id, FkApiRequest req, String resp) {
		// The dialog is dismissed before the listener lookup, so it closes even when no listener
		// is pending for this URL.
		if(dialogs.containsKey(req.generateUrl())) {
			try {
				dialogs.remove(req.generateUrl()).dismiss();
			} catch (IllegalArgumentException e) {}
		}
		if(responseHandlersMap.containsKey(req.generateUrl())) {
			// Removing both entries here frees the URL for a new sendRequest before the listener
			// is notified.
			Pair<OnApiResponseListener, FkApiRequest> papir = responseHandlersMap.remove(req.generateUrl());
			reverseResponseHandlersMap.remove(papir.first);
			// Parsing uses the type and parsing flag of the stored request, which shares its URL
			// with the request carried by the event.
			FkApiResponse response = getResponseObjectFromJson(resp, papir.second.getRequestType(),papir.second.isJsonParsingEnabledForResponse());
			response.setRequestType(papir.second.getRequestType()); 
			FKApiResponseEvent event = new FKApiResponseEvent(papir.first, response);
			EventRegistry.instance.fire(event);
		}
	}
	
	
	public void sendRequest(Context context,final FkApiRequest req,final OnApiResponseListener listener) {
		sendRequest(context, null, req, listener);
	}
	
	/**
	 * On Android, tags the request with the caller's class name and, when msg is not null, shows a
	 * progress dialog keyed by URL before sending.
	 */
	public void sendRequest(Context context,String msg ,final FkApiRequest req,final OnApiResponseListener listener) {
		if(FkApiClient.AVAIL_PLAT.ANDROID == FkApiClient.PLATFORM) {
			req.setSource(context.getClass().getName());
			if(msg != null) {
				// A dialog already stored for the same URL is replaced and dismissed, so
				// fireResponse can later close only the newest one; an IllegalArgumentException
				// from dismiss is ignored.
				ProgressDialog old = dialogs.put(req.generateUrl(), ProgressDialog.show(context, "", msg, true));
				if(old != null) {
					try {
						old.dismiss();
					} catch (IllegalArgumentException e) {}
				}
			}
		}
		sendRequest(req, listener);
	}
	
	public void sendRequest(final FkApiRequest req,OnApiResponseListener listener) {
		// a request for the same URL that is still pending is not sent again
		if(!responseHandlersMap.containsKey(req.generateUrl())) {
			// Drops the listener's previous URL so it maps only to this request.
			if(reverseResponseHandlersMap.containsKey(listener))
				reverseResponseHandlersMap.remove(listener);
			Pair<OnApiResponseListener, FkApiRequest> pair = new Pair<OnApiResponseListener, FkApiRequest>(listener, req);
			responseHandlersMap.put(req.generateUrl(), pair);
			reverseResponseHandlersMap.put(listener, req.generateUrl());
			(new Thread(new DataFetcher(req.generateUrl(), req))).start();
		}
	}
	
	/**
	 * On Android, prompts with no title and Ok/Cancel buttons; on other platforms the request goes
	 * out at once with no prompt or dialog.
	 */
	public void sendRequestWithPrompt(final Context context, final FkApiRequest req, final String msg, final OnApiResponseListener listener) {
		if(FkApiClient.AVAIL_PLAT.ANDROID == FkApiClient.PLATFORM)
			sendRequestWithPrompt(context, req, null, msg, "Ok", "Cancel", listener);
		else
			sendRequest(req, listener);
	}
	
	/**
	 * Only the positive button sends, through the overload that shows the DEFAULT_MSG progress
	 * dialog; the negative button cancels and nothing is sent. A null title leaves the dialog
	 * untitled.
	 */
	public void sendRequestWithPrompt(final Context context, final FkApiRequest req, String title, final String msg, String positiveButton, String negativeButton,  final OnApiResponseListener listener) {
		if(FkApiClient.AVAIL_PLAT.ANDROID == FkApiClient.PLATFORM) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg);
			if(title != null)
				builder.setTitle(title);
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    sendRequest(context, DEFAULT_MSG, req, listener);
			           }
			       });
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // User cancelled the dialog
			        	   dialog.cancel();
			           }
			       });
			AlertDialog ad = builder.create();
			FkDialogHelper.showDialog(ad);
		}
		else
			sendRequest(req, listener);
	}
}
