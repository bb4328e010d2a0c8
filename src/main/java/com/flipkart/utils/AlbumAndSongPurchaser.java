/*
 * Runs a wallet-paid purchase of one album or one track on Android. It asks the user to log in if
 * needed, confirms the purchase in a dialog, then sends the purchase request on a background
 * thread and turns the server reply into listener events or errors. The pending item and its kind
 * are kept in fields, so a later login result, billing-address result or wallet top-up success can
 * resume the same purchase. Subclasses supply the WalletCharger and the way activities are
 * started, and must pass their activity results into purchaseCallback using the request codes
 * given to the constructor. Every listener notification is posted to the UI thread of the held
 * activity.
 */
package com.flipkart.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.flipkart.activities.LoginActivity;
import com.flipkart.activities.PaymentBillingAddressActivity;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestPurchaseNew;
import com.flipkart.api.jackson.response.FkApiResponsePurchaseNew;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Album;
import com.flipkart.components.Track;
import com.flipkart.components.WalletCharger;
import com.flipkart.error.exceptions.NullAlbumException;
import com.flipkart.error.exceptions.NullTrackException;
import com.flipkart.listeners.onAlbumAndSongPurchaserListener;
import com.flipkart.listeners.onAlbumAndSongPurchaserListener.TAlbumAndSongPurchaserListenerErrorType;
import com.flipkart.listeners.onAlbumAndSongPurchaserListener.TAlbumAndSongPurchaserListenerEventType;
import com.flipkart.listeners.onWalletChargerListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.omniture.AppMeasurement;

import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the wallet charger's listener. A successful recharge resumes the pending
 * purchase, and a cancelled or failed recharge is turned into a purchaser error for the observer.
 */
public abstract class AlbumAndSongPurchaser implements onWalletChargerListener {

    /**
     * Used as the tag for the error-reporter breadcrumbs and the verbose log lines written by this
     * class.
     */
    private static final String TAG = AlbumAndSongPurchaser.class.getSimpleName();

    /**
     * Records which kind of item is pending, so the shared callbacks know whether to resume with
     * iCurrAlbum or iCurrTrack. It stays null until purchaseAlbum or purchaseSong has been called;
     * every callback then falls into its unknown-error branch.
     */
    enum TPurchaseItemType {
        EPurchaseItemTypeSong,
        EPurchaseItemTypeAlbum
    }

    /**
     * May be null. In that case both offer* helpers drop every notification without posting
     * anything.
     */
    private onAlbumAndSongPurchaserListener iObserver;
    /**
     * Serves as the dialog context, as the origin of the login and address intents, and as the UI
     * thread that all observer notifications and prompts are posted to.
     */
    protected Activity iActivity;

    /**
     * purchaseCallback compares an incoming request code with these fields in a fixed order:
     * login, then address input, then the four wallet codes. If two fields share a value, the
     * earlier branch always wins.
     */
    private int iRequestCodeLoginPurchase;
    private int iRequestCodeUserAddressInput;
    /**
     * These four codes are never handled here. Results carrying them are forwarded unchanged to
     * the wallet charger's rechargeCallback.
     */
    private int iRequestCodeWalletChargerUserAddressInput;
    private int iRequestCodeWalletChargerPaymentMethodSelection;
    private int iRequestCodeWalletChargerPayment;
    private int iRequestCodeWalletLogin;

    /**
     * Called on demand each time tracking is toggled, a wallet result is forwarded or a recharge
     * starts. This class keeps no reference of its own to the charger.
     */
    protected abstract WalletCharger getWalletCharger();
    /**
     * The activity started here must report back through purchaseCallback, or the purchase never
     * resumes after login or address entry.
     */
    protected abstract void launchActivityForResult(Intent intent, int requestCode);

    /**
     * Only the field that matches iPurchaseItemType is meaningful. The other one keeps whatever an
     * earlier purchase stored in it.
     */
    private Album iCurrAlbum;
    private Track iCurrTrack;
    /**
     * Read by the purchase worker threads as well as the UI thread. It controls whether
     * add-to-cart, low-balance and order-confirmation analytics are sent.
     */
    private boolean iOmnitureEnabled;
    /**
     * Page name and type are sent with add-to-cart analytics. They are empty until
     * enableOmnitureTracking supplies them, and reset to empty by disableOmnitureTracking.
     */
    private String iPageName;
    private String iPageType;
    private TPurchaseItemType iPurchaseItemType;

    /**
     * Starts with no pending item, empty page name and type, and tracking off. The request codes
     * are stored as given, with no check that they are distinct.
     */
    public AlbumAndSongPurchaser(Activity tActivity,
                                 onAlbumAndSongPurchaserListener tObserver,
                                 int tRequestCodeLoginPurchase,
                                 int tRequestCodeUserAddressInput,
                                 int tRequestCodeWalletChargerUserAddressInput,
                                 int tRequestCodeWalletChargerPaymentMethodSelection,
                                 int tRequestCodeWalletChargerPayment,
                                 int tRequestCodeWalletLogin) {
        iActivity = tActivity;
        iObserver = tObserver;
        iCurrAlbum = null;
        iCurrTrack = null;
        iPageName = "";
        iPageType = "";
        iOmnitureEnabled = false;
        iRequestCodeLoginPurchase = tRequestCodeLoginPurchase;
        iRequestCodeUserAddressInput = tRequestCodeUserAddressInput;
        iRequestCodeWalletChargerUserAddressInput = tRequestCodeWalletChargerUserAddressInput;
        iRequestCodeWalletChargerPaymentMethodSelection = tRequestCodeWalletChargerPaymentMethodSelection;
        iRequestCodeWalletChargerPayment = tRequestCodeWalletChargerPayment;
        iRequestCodeWalletLogin = tRequestCodeWalletLogin;
    }

    /**
     * Throws NullAlbumException for a null album before any state changes. Otherwise the album
     * becomes the pending item, even if the user later cancels the login prompt.
     */
    public void purchaseAlbum(Album tAlbum) throws NullAlbumException {
        if (tAlbum == null)
        {
            throw new NullAlbumException();
        }
        // Stored before the login check so that a successful login, reported through
        // purchaseCallback, can resume with this same album.
        iCurrAlbum = tAlbum;
        iPurchaseItemType = TPurchaseItemType.EPurchaseItemTypeAlbum;
        if (appSettings.instance.isLoggedIn())
        {
            // The first attempt carries no billing address: a null map is passed down to the
            // request. If the server answers that an address is needed, the address screen is
            // shown and its result resends the request with the filled map.
            @SuppressWarnings("unused")
            final Map<String, String> m = null;
            confirmAlbumPurchaseAndSendRequest(tAlbum, m);
        }
        else
        {
            String msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_MSG_LOGIN_TO_BUY_MUSIC);
            String positiveButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_MSG_LOGIN_AND_BUY);
            // Shown only when not logged in. The positive button opens LoginActivity under
            // iRequestCodeLoginPurchase. The negative button just cancels the dialog; no cancel
            // listener is set, so the observer is not told.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iActivity);
            alertDialogBuilder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent(iActivity, LoginActivity.class);
                        launchActivityForResult(intent, iRequestCodeLoginPurchase);
                    }
                })
                .setNegativeButton(GlobalStrings.cancel.getStringVal(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            FkDialogHelper.showDialog(alertDialogBuilder.create());
        }   
    }
    
    /**
     * Same flow as purchaseAlbum, but the track becomes the pending item. NullTrackException is
     * thrown for a null track before any state changes.
     */
    public void purchaseSong(Track tTrack) throws NullTrackException {
        if (tTrack == null)
        {
            throw new NullTrackException();
        }
        // Stored before the login check so that a successful login, reported through
        // purchaseCallback, can resume with this same track.
        iCurrTrack = tTrack;
        iPurchaseItemType = TPurchaseItemType.EPurchaseItemTypeSong;
        if (appSettings.instance.isLoggedIn())
        {
            // As with albums, the first attempt for a track sends a null address map.
            @SuppressWarnings("unused")
            final Map<String, String> m = null;
            confirmTrackPurchaseAndSendRequest(tTrack, m);
        }
        else
        {
            String msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_MSG_LOGIN_TO_BUY_MUSIC);
            String positiveButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_MSG_LOGIN_AND_BUY);
            // Login prompt for tracks. It uses the same request code as the album prompt, so the
            // stored item type decides what is resumed after login.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iActivity);
            alertDialogBuilder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent(iActivity, LoginActivity.class);
                        launchActivityForResult(intent, iRequestCodeLoginPurchase);
                    }
                })
                .setNegativeButton(GlobalStrings.cancel.getStringVal(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            FkDialogHelper.showDialog(alertDialogBuilder.create());
        }   
    }
  
    public Album getCurrAlbum() {
        return iCurrAlbum;
    }

    public Track getCurrTrack() {
        return iCurrTrack;
    }

    /**
     * A null argument keeps the previously stored page name or type, which starts out empty. The
     * resulting values are also pushed to the wallet charger, so its own analytics use the same
     * page.
     */
    public void enableOmnitureTracking(String tPageName, String tPageType) {
        if (tPageName != null)
        {
            iPageName = new String(tPageName);
        }
        if (tPageType != null)
        {
            iPageType = new String(tPageType);
        }
        getWalletCharger().enableOmnitureTracking(iPageName, iPageType);
        iOmnitureEnabled = true;
    }

    /**
     * Clears the page values, turns tracking off here and in the wallet charger, and stops any
     * analytics sent by later purchase steps.
     */
    public void disableOmnitureTracking() {
        iPageName = "";
        iPageType = "";
        getWalletCharger().disableOmnitureTracking();
        iOmnitureEnabled = false;
    }

    /**
     * Single entry point for every activity result this purchaser caused. It routes by request
     * code, resumes the pending purchase, or reports an error type to the observer. Any
     * unrecognised request code is reported as an unknown error, so callers should forward only
     * the codes they passed in.
     */
    public void purchaseCallback(int tRequestCode, int tResultCode, Intent tData) {
        if (tRequestCode == iRequestCodeLoginPurchase)
        {
            String errorMessage;
            if (tResultCode == Activity.RESULT_OK)
            {
                // Login state is checked again even after RESULT_OK. A login screen that returns
                // OK without leaving the user logged in ends in the general error rather than a
                // purchase attempt.
                if (appSettings.instance.isLoggedIn()) {
                    if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeAlbum) {
                        @SuppressWarnings("unused")
                        final Map<String, String> m = null;
                        // After login the purchase still goes through the confirmation dialog,
                        // again with no address.
                        confirmAlbumPurchaseAndSendRequest(iCurrAlbum, m);
                    } else if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeSong) {
                        @SuppressWarnings("unused")
                        final Map<String, String> m = null;
                        confirmTrackPurchaseAndSendRequest(iCurrTrack, m);
                    } else {
                        errorMessage = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                        offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMessage);
                    }
                } else {
                    errorMessage = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                    offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMessage);
                }
            }
            else if (tResultCode == Activity.RESULT_CANCELED) 
            {
                // A cancelled login is reported with an empty message, as with the other cancel
                // error types, so the observer can treat it silently.
                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeLoginCanceled, "");
            }
            else
            {
                errorMessage = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMessage);
            }
        }
        else if (tRequestCode == iRequestCodeUserAddressInput) 
        {
            String errorMessage;
            /*
             * This request code is sent when the activity which inputs billing address comes back
             * to refer this activity : PaymentBillingAddressActivity
             */
            if (tResultCode == Activity.RESULT_OK)
            {
                // On RESULT_OK this assumes the address screen returned an intent with extras.
                // Each field is read by that screen's key constants.
                Bundle bundle = tData.getExtras();

                String name = bundle.getString(PaymentBillingAddressActivity.KKeyName);
                String address = bundle.getString(PaymentBillingAddressActivity.KKeyAddress);
                String city = bundle.getString(PaymentBillingAddressActivity.KKeyCity);
                String state = bundle.getString(PaymentBillingAddressActivity.KKeyState);
                String pincode = bundle.getString(PaymentBillingAddressActivity.KKeyPincode);
                String phone = bundle.getString(PaymentBillingAddressActivity.KKeyPhoneNumber);

                // If even one of the six fields is missing, no request is sent and the observer
                // gets the input-address-corrupt error.
                if (name == null || address == null || city == null || state == null || pincode == null || phone == null) {
                    errorMessage = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_INPUT_ADDRESS_CORRUPT);
                    offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeInputAddressCorrupt, errorMessage);
                } else {
                        // Keys are the request parameter names from FkApiRequest.Params. This map
                        // becomes the address argument of the purchase request, which is sent
                        // directly with no second confirmation dialog.
                        Map<String, String> userAddress = new HashMap<String, String>();
                        userAddress.put(FkApiRequest.Params.name.value(), name);
                        userAddress.put(FkApiRequest.Params.address.value(), address);
                        userAddress.put(FkApiRequest.Params.city.value(), city);
                        userAddress.put(FkApiRequest.Params.state.value(), state);
                        userAddress.put(FkApiRequest.Params.pin.value(), pincode);
                        userAddress.put(FkApiRequest.Params.phone.value(), phone);

                    if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeAlbum)
                    {
                        sendRequestToServerForAlbumPurchase(iCurrAlbum, userAddress);
                    }
                    else if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeSong)
                    {
                        sendRequestToServerForTrackPurchase(iCurrTrack, userAddress);
                    }
                    else
                    {
                        errorMessage = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                        offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMessage);
                    }
                }
            } 
            else if (tResultCode == Activity.RESULT_CANCELED) 
            {
                // Backing out of the address screen reports the same error type as cancelling the
                // need-address prompt.
                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeAddressInputCanceled, "");
            }
            else
            {
                errorMessage = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMessage);
            }
        }
        else if (tRequestCode == iRequestCodeWalletChargerUserAddressInput || 
                 tRequestCode == iRequestCodeWalletChargerPaymentMethodSelection ||
                 tRequestCode == iRequestCodeWalletChargerPayment ||
                 tRequestCode == iRequestCodeWalletLogin)
        {
            /*
             * Pipe the callback from activity to Wallet charger.
             */
            getWalletCharger().rechargeCallback(tRequestCode, tResultCode, tData);
        }
        else
        {
            // Reached by any request code other than the six supplied to the constructor.
            String errorMessage = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
            offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMessage);
        }
    }
    
    /**
     * Title comes from the album and body text from Messages. Confirming starts the network
     * request. Pressing the negative button, or cancelling with back or an outside touch, reports
     * EErrorTypePurchaseCancel with an empty message.
     */
    private void confirmAlbumPurchaseAndSendRequest(final Album tAlbum, final Map<String, String> tAddress) {
        final String msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_MSG_CONFIRM_ALBUM_PURCHASE);
        final String positiveButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_POSITIVE);
        final String negativeButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_NEGATIVE);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iActivity);
        alertDialogBuilder.setTitle(tAlbum.getTitle())
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    sendRequestToServerForAlbumPurchase(tAlbum, tAddress);
                }
            })
            .setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypePurchaseCancel, "");
                }
            });
        // Covers dismissal through back or an outside touch, which setCancelable(true) allows, so
        // those exits report a purchase cancel just as the negative button does.
        alertDialogBuilder.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypePurchaseCancel, "");
                }
            });
        FkDialogHelper.showDialog(alertDialogBuilder.create());
    }

    /**
     * Track version of the confirmation. Only the positive and negative buttons report anything:
     * no cancel listener is attached to this dialog.
     */
    private void confirmTrackPurchaseAndSendRequest(final Track tTrack, final Map<String, String> tAddress) {
        final String msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_MSG_CONFIRM_TRACK_PURCHASE);
        final String positiveButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_POSITIVE);
        final String negativeButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_NEGATIVE);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iActivity);
        alertDialogBuilder.setTitle(tTrack.getTitle())
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    sendRequestToServerForTrackPurchase(tTrack, tAddress);
                }
            })
            .setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypePurchaseCancel, "");
                }
            });
        FkDialogHelper.showDialog(alertDialogBuilder.create());
    }

    /**
     * Shown on the UI thread after the server reports no or insufficient wallet balance. The
     * message is a format string filled with the wallet balance and then the pending item's title.
     * If the item type is unset, the message stays empty.
     */
    private void promptUserLowBalanceRechargeWallet() {
        String msg = "";

        String balanceMsg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_MSG_ITEM_TITLE_WALLET_BALANCE_INSUFFICIENT);
        String positiveButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_TOPUP_WALLET);
        if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeAlbum) {
            msg = String.format(balanceMsg, appSettings.instance.getWallet_balance(), iCurrAlbum.getTitle());
        } else if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeSong) {
            msg = String.format(balanceMsg, appSettings.instance.getWallet_balance(), iCurrTrack.getTitle());
        }
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iActivity);
        alertDialogBuilder.setMessage(msg)
            .setCancelable(true)
            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts a wallet top-up. Its progress comes back through
                    // offerWalletChargerEvent and offerWalletChargerError, and its activity
                    // results through the wallet request codes. A recharge success then resends
                    // the pending purchase.
                    AlbumAndSongPurchaser.this.getWalletCharger().recharge(0);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling here reports nothing, because this dialog has no cancel listener.
                    dialog.cancel();
                }
            });
        FkDialogHelper.showDialog(alertDialogBuilder.create());

    }
    
    /**
     * Shown when the server requires a billing address. Continue opens
     * PaymentBillingAddressActivity under iRequestCodeUserAddressInput. The negative button calls
     * dialog.cancel(), which fires the cancel listener below, so both that button and back report
     * EErrorTypeAddressInputCanceled.
     */
    private void promptUserNeedAddress() {
        String msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_MSG_NEED_ADDRESS);
        String positiveButton = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_DLG_BTN_MSG_CONTINUE);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iActivity);
        alertDialogBuilder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(iActivity, PaymentBillingAddressActivity.class);
                        launchActivityForResult(intent, iRequestCodeUserAddressInput);
                    }
                })
                .setNegativeButton(GlobalStrings.cancel.getStringVal(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeAddressInputCanceled, "");
                    }
                });
        FkDialogHelper.showDialog(alertDialogBuilder.create());
    }

    /**
     * Performs the blocking API call on a new thread so the UI thread is not held. The observer
     * sees RequestStarted, then RequestDone, then exactly one success event, error or follow-up
     * prompt. The add-to-cart analytics at the end run on the calling thread as soon as the thread
     * starts, whatever the outcome.
     */
    private void sendRequestToServerForAlbumPurchase(final Album tAlbum, final Map<String, String> tAddress) { 
        // Captured so the UI-thread runnables below can call the private prompt methods on this
        // instance.
        final AlbumAndSongPurchaser purchaser = this;
        new Thread() {
            // Each worker thread has its own message buffer, reused for every message it sends.
            String msg;
            public void run() {
                ErrorReporter.leaveBreadcrumb(TAG,"Purchasing Album : AlbumId-"+tAlbum.getId());
                msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_MSG_PURCHASING_ALBUM);
                offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeAlbumPurchaseRequestStarted, msg);
                // The album id is sent with WALLET as the payment mode, plus the address map,
                // which is null unless it came from the address screen.
                FkApiRequestPurchaseNew farpn = new FkApiRequestPurchaseNew(tAlbum.getId(), FkApiRequest.PaymentMode.WALLET, tAddress);
                String responseBody = FkApiClient.instance.processRequest(farpn);
                // Sent before the body is checked, so the observer can end any progress display
                // whatever the reply.
                offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeAlbumPurchaseRequestDone, "");
                // A null or empty body means no usable reply. It is reported as
                // EErrorTypeServerResponseEmpty, carrying the general error message.
                if (responseBody != null && responseBody.equals("") == false) {
                    FkApiResponsePurchaseNew farpn1 = new FkApiResponsePurchaseNew(responseBody);
                    farpn1.populateResponseObject();
                    // A 200 status counts as success, except that a paid album must also come back
                    // with a non-empty order id. A free album succeeds even with no order id, and
                    // the success event then carries that null or empty id.
                    if (farpn1.getStatusCode() == 200)
                    {
                        if (!tAlbum.isFree() && (farpn1.getOrderId() == null || farpn1.getOrderId().equals("") == true)) {
                        	msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_ORDER_ID_EMPTY);
                            offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeOrderIdEmpty, msg);
                        } else {
                            offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeAlbumPurchaseSuccess, farpn1.getOrderId());
                        }
                        /*
                         * Send omniture tracking data
                         */
                        if (iOmnitureEnabled) {
                            // Sent for any 200 reply when tracking is on, including the
                            // empty-order-id error case above.
                            sendAlbumPurchaseAnalytics(tAlbum, farpn1.getOrderId());
                        }
                    }
                    else 
                    {
                        // A non-200 reply with no error code becomes the general unknown error.
                        // Known codes are compared without regard to case.
                        if (farpn1.getErrorCode() == null) {
                            msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                            offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, msg);
                        } else {
                            if (farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.NO_BALANCE_IN_WALLET.getStringVal())
                                    || farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.INSUFFICIENT_BALANCE.getStringVal())) {
                                // The recharge prompt builds a dialog, so it is posted to the UI
                                // thread instead of running on this worker thread. No error is
                                // sent to the observer in this branch.
                                iActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchaser.promptUserLowBalanceRechargeWallet();
                                    }
                                });

                                /*
                                 * Track Omniture event for low balance
                                 */
                                if (iOmnitureEnabled) {
                                    // Reports an insufficient-balance page view under fixed page
                                    // values, not the stored page name and type.
                                    AnalyticsRequest analyticsRequest = new AnalyticsRequest();
                                    analyticsRequest.tracker = new AppMeasurement(iActivity.getApplication());
                                    analyticsRequest.setPageParams("Insufficient Balance","Checkout");
                                    analyticsRequest.setInsufficientBalanceParams();
                                    analyticsRequest.setTrackPageView();
                                    FlyteAnalytics.sendTrackingData(analyticsRequest);
                                }
                            } else if (farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.NEED_ADDRESS.getStringVal())) {
                                // No error is reported here. The purchase resumes only if the
                                // address screen returns OK, through purchaseCallback.
                                iActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchaser.promptUserNeedAddress();
                                    }
                                });

                            } else if (farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.ITEM_ALREADY_BOUGHT.getStringVal())) {
                            	// Reported with an album-specific error type and message, so the
                            	// observer can tell the user the album is already owned.
                            	msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_ALBUM_ALREADY_BOUGHT);
                                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeAlbumAlreadyBought, msg);

                            } else {
                                msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, msg);
                            }
                        }
                    }
                }
                else 
                {
                    msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                    // Uses the general error message but a distinct error type, so the observer
                    // can tell an empty reply from other failures.
                    offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeServerResponseEmpty, msg);
                }
            }
        }.start();

        /*
         * Track Omniture event for addAlbumToCart
         */
        if (iOmnitureEnabled) {
            // Add-to-cart analytics are sent each time a purchase request is started, including
            // resends after login, address entry or recharge.
            AnalyticsRequest analyticsRequest = new AnalyticsRequest();
            analyticsRequest.tracker = new AppMeasurement(iActivity.getApplication());
            analyticsRequest.setPageParams(iPageName, iPageType);
            analyticsRequest.setAddAlbumToCartParams(tAlbum);
            analyticsRequest.setTrackPageView();
            FlyteAnalytics.sendTrackingData(analyticsRequest);
        }
    }

    /**
     * Mirrors the album request for a track. It uses track-specific event types, the
     * already-bought error type, and track order-confirmation analytics.
     */
    private void sendRequestToServerForTrackPurchase(final Track tTrack, final Map<String, String> tAddress) { 
        final AlbumAndSongPurchaser purchaser = this;
        new Thread() {
            String msg;
            public void run() {
                ErrorReporter.leaveBreadcrumb(TAG, "Purchasing Track : TrackId-" + tTrack.getId());
                msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_MSG_PURCHASING_TRACK);
                offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeTrackPurchaseRequestStarted, msg);

                // The track id is sent with WALLET as the payment mode and the optional address
                // map.
                FkApiRequestPurchaseNew farpn = new FkApiRequestPurchaseNew(tTrack.getId(), FkApiRequest.PaymentMode.WALLET, tAddress);
                String responseBody = FkApiClient.instance.processRequest(farpn);
                offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeTrackPurchaseRequestDone, "");
                if (responseBody != null && responseBody.equals("") == false) {
                    FkApiResponsePurchaseNew farpn1 = new FkApiResponsePurchaseNew(responseBody);
                    farpn1.populateResponseObject();
                    if (farpn1.getStatusCode() == 200) {
                        // As for albums: a paid track needs a non-empty order id to count as a
                        // success, while a free track succeeds without one.
                        if (!tTrack.isFree() && (farpn1.getOrderId() == null || farpn1.getOrderId().equals("") == true)) {
                            msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_ORDER_ID_EMPTY);
                            offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeOrderIdEmpty, msg);
                        } else {
                            offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeTrackPurchaseSuccess, farpn1.getOrderId());
                        }
                        /*
                         * Send omniture tracking
                         */
                        if (iOmnitureEnabled) {
                            // Sent for any 200 reply when tracking is on, including the
                            // empty-order-id error case above.
                            sendTrackPurchaseAnalytics(tTrack, farpn1.getOrderId());
                        }
                    } else {
                        if (farpn1.getErrorCode() == null) {
                            msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                            offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, msg);
                        } else {
                            if (farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.NO_BALANCE_IN_WALLET.getStringVal())
                                    || farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.INSUFFICIENT_BALANCE.getStringVal())) {
                                // Posted to the UI thread because the recharge prompt builds a
                                // dialog.
                                iActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchaser.promptUserLowBalanceRechargeWallet();
                                    }
                                });

                                /*
                                 * Track Omniture event for low balance
                                 */
                                if (iOmnitureEnabled) {
                                    AnalyticsRequest analyticsRequest = new AnalyticsRequest();
                                    analyticsRequest.tracker = new AppMeasurement(iActivity.getApplication());
                                    analyticsRequest.setPageParams("Insufficient Balance","Checkout");
                                    analyticsRequest.setInsufficientBalanceParams();
                                    analyticsRequest.setTrackPageView();
                                    FlyteAnalytics.sendTrackingData(analyticsRequest);
                                }
                            } else if (farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.NEED_ADDRESS.getStringVal())) {
                                // The purchase resumes only when the address screen returns OK
                                // through purchaseCallback.
                                iActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchaser.promptUserNeedAddress();
                                    }
                                });
                            } else if (farpn1.getErrorCode().equalsIgnoreCase(GlobalStrings.ITEM_ALREADY_BOUGHT.getStringVal())) {
                                msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_TRACK_ALREADY_BOUGHT);
                                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeTrackAlreadyBought, msg);

                            } else {
                                msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, msg);
                            }
                        }
                    }
                } else {
                    msg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                    offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeServerResponseEmpty, msg);
                }
            }
        }.start();

        /*
         * Track Omniture event for addTrackToCart
         */
        if (iOmnitureEnabled) {
            // Unlike the album path, the track add-to-cart report is sent as a tracked event
            // instead of a page view.
            AnalyticsRequest analyticsRequest = new AnalyticsRequest();
            analyticsRequest.tracker = new AppMeasurement(iActivity.getApplication());
            analyticsRequest.setPageParams(iPageName, iPageType);
            analyticsRequest.setAddTrackToCartParams(tTrack);
            analyticsRequest.setTrackEvent("", "o", "AddtoCart");
            FlyteAnalytics.sendTrackingData(analyticsRequest);
        }
    }

    /**
     * Called from the purchase worker thread and overridable by subclasses. Any exception is
     * swallowed, so an analytics failure cannot abort the thread after the success or error has
     * been reported. A null order id is sent as an empty string.
     */
    protected void sendAlbumPurchaseAnalytics(Album tAlbum, String orderId) {
    	/*
    	 * Send omniture tracking data
    	 */
        try {
            AnalyticsRequest analyticsRequest = new AnalyticsRequest();
            analyticsRequest.tracker = new AppMeasurement(iActivity.getApplication());
            analyticsRequest.setPageParams("Order Confirmation","Checkout");
            analyticsRequest.setAlbumOrderConfirmationParams(tAlbum, orderId == null ? "" : orderId);
            analyticsRequest.setTrackPageView();
            FlyteAnalytics.sendTrackingData(analyticsRequest);
            Logger.verbose(TAG, "Sending Album purchase omniture analytics");
        } catch (Exception ignored) {
        }
    }

    
    /**
     * Track version of the order-confirmation analytics, with the same exception swallowing and
     * null-to-empty order id handling.
     */
    protected void sendTrackPurchaseAnalytics(Track tTrack, String orderId) {
    	/*
    	 * Send omniture tracking data
    	 */
    	try {
    		AnalyticsRequest analyticsRequest = new AnalyticsRequest();
    		analyticsRequest.tracker = new AppMeasurement(iActivity.getApplication());
    		analyticsRequest.setPageParams("Order Confirmation","Checkout");
    		analyticsRequest.setTrackOrderConfirmationParams(tTrack  , orderId == null ? "" : orderId);
    		analyticsRequest.setTrackPageView();
    		FlyteAnalytics.sendTrackingData(analyticsRequest);
    		Logger.verbose(TAG, "Sending Track purchase omniture analytics");
    	} catch (Exception ignored) {
    	}
    }
    
    /**
     * Lets the worker threads notify the observer. runOnUiThread runs the call at once when
     * already on the UI thread, or queues it otherwise, so events from one thread arrive in the
     * order they were sent.
     */
    private void offerAlbumAndSongPurchaserEvent(final TAlbumAndSongPurchaserListenerEventType tEventType, final String tArg1) {
        if (iObserver != null) {
            iActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iObserver.offerAlbumAndSongPurchaserEvent(tEventType, tArg1);
                }
            });
        }
    }
    
    /**
     * Error counterpart of the event helper. Every error type, including cancels, reaches the
     * observer on the UI thread, and nothing is sent when there is no observer.
     */
    private void offerAlbumAndSongPurchaserError(final TAlbumAndSongPurchaserListenerErrorType tErrorType, final String tMsg) {
        if (iObserver != null) {
            iActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iObserver.offerAlbumAndSongPurchaserError(tErrorType, tMsg);
                }
            });
        }
    }
    
    /*
     * WalletChargerListener
     */
    
    @Override
    public void offerWalletChargerError(TWalletChargerListenerErrorType tErrorType, String tMsg) {
        // The four cancel types map to EErrorTypeWalletRechargeCancel with an empty message. Every
        // other wallet error maps to EErrorTypeWalletRechargeFailure with its own message, and the
        // charger's message tMsg is not passed on.
        String errorMsg;
        switch (tErrorType) {
            // These cases fall through to EErrorLoginSessionCancel on purpose, so all four share
            // one handler.
            case EErrorPaymentMethodSelectionCancel:
                /*
                 * fall thru
                 */
            case EErrorPaymentBillingAddressInputCancel:
                /*
                 * fall thru
                 */
            case EErrorPaymentCancel:
                /*
                 * fall thru
                 * No error message is passed here;
                 * these errors are raised in a cancel situation
                 */
            case EErrorLoginSessionCancel:
                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeWalletRechargeCancel, "");
                break;
            default:
                errorMsg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_WALLET_RECHARGE_FAILURE);
                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeWalletRechargeFailure, errorMsg);
                break;
        }
    }

    @Override
    public void offerWalletChargerEvent(TWalletChargerListenerEventType tEventType, String tArg1) {
        // Only a recharge success moves the purchase forward. Payment-option request start and pay
        // completion are passed on as purchaser events, two events are ignored, and any other
        // event type is treated as an unknown error.
        String errorMsg;
        if (tEventType == TWalletChargerListenerEventType.EEventTypeRechargeSuccess) {

            if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeAlbum) {
                @SuppressWarnings("unused")
                final Map<String, String> m = null;
                // After a recharge the request is resent at once: no confirmation dialog and a
                // null address. If an address is still needed, the server reply leads back to the
                // address prompt.
                sendRequestToServerForAlbumPurchase(iCurrAlbum, m);
            } else if (iPurchaseItemType == TPurchaseItemType.EPurchaseItemTypeSong) {
                @SuppressWarnings("unused")
                final Map<String, String> m = null;
                sendRequestToServerForTrackPurchase(iCurrTrack, m);
            } else {
                errorMsg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
                offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMsg);
            }

        } else if (tEventType == TWalletChargerListenerEventType.EEventTypeRequestingPaymentOptions) {
            errorMsg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_MSG_WALLET_PAYMENT_OPTIONS_REQUESTED);
            // The variable reused here holds a progress message, not an error. It is sent with the
            // start event for the wallet payment options.
            offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeWalletPaymentOptionsRequestStarted, errorMsg);

        } else if (tEventType == TWalletChargerListenerEventType.EEventTypeFetchedPaymentOptions ||
                tEventType == TWalletChargerListenerEventType.EEventTypeRequestingPay) {
            // Nothing is reported to the observer for these events
        } else if (tEventType == TWalletChargerListenerEventType.EEventTypeFetchedPay) {
            // Although named for payment options, this done event is sent when the charger reports
            // EEventTypeFetchedPay.
            offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType.EEventTypeWalletPaymentOptionsRequestDone, "");

        } else {
            // Reached by any charger event type not listed above, so new charger events show up as
            // unknown errors until handled here.
            errorMsg = Messages.getMessageFor(Messages.Types.ALBUM_SONG_PURCHASER_ERROR_GENERAL);
            offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType.EErrorTypeUnknown, errorMsg);
        }
    }
}
