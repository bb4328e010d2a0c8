/*
 * Runs a wallet top-up as a chain of sub-activities and background network calls. recharge starts
 * the chain by launching either login or payment method selection, and the host must pass each
 * activity result to rechargeCallback, which uses the request code to pick the next step. A chosen
 * method and amount lead to requestPaymentOptions on a worker thread; its success feeds
 * requestPay, whose returned URL opens the payment web view, while a need-address error detours
 * through a dialog and billing address input before asking for options again. Progress and errors
 * reach the listener on the UI thread, and Omniture tracking is switched on and off through its
 * own pair of methods.
 */
package com.flipkart.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.flipkart.activities.LoginActivity;
import com.flipkart.activities.PaymentBillingAddressActivity;
import com.flipkart.activities.PaymentMethodSelectionActivity;
import com.flipkart.activities.PaymentWebViewActivity;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequest.Params;
import com.flipkart.api.jackson.request.FkApiRequestPay;
import com.flipkart.api.jackson.request.FkApiRequestPaymentOptions;
import com.flipkart.api.jackson.response.FkApiResponsePay;
import com.flipkart.api.jackson.response.FkApiResponsePaymentOptions;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.wallet.WalletTopupEvent;
import com.flipkart.listeners.onWalletChargerListener;
import com.flipkart.listeners.onWalletChargerListener.TWalletChargerListenerErrorType;
import com.flipkart.listeners.onWalletChargerListener.TWalletChargerListenerEventType;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.Messages.Types;
import com.flipkart.miscellaneous.PaymentConstants;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.GlobalStrings;
import com.omniture.AppMeasurement;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses only decide how an intent is started for a result; all flow control, network calls
 * and listener notifications live here, with per-run state held in fields between callbacks.
 */
public abstract class WalletCharger {

    /**
     * Tag used for the ErrorReporter breadcrumb left on each recharge call.
     */
    private static final String TAG = WalletCharger.class.getSimpleName();
    /**
     * Intent extra key under which recharge passes a positive default value to the payment method
     * selection screen.
     */
    public static final String DEFAULT_VALUE = "default_value";

    /**
     * The activity supplies the context for intents, toasts, dialogs and analytics, and the UI
     * thread that listener callbacks are posted to.
     */
    Activity iActivity;
    onWalletChargerListener iObserver;

    /**
     * The four request codes tell results apart in rechargeCallback; the chain tests address
     * input, then method selection, then payment, then login, so if two codes are equal the
     * earlier branch always takes the result.
     */
    int iRequestCodeAddressInput;
    int iRequestCodePaymentMethodSelection;
    int iRequestCodePayment;
    int iRequestCodeLogin;

    /**
     * Method and amount are written only when method selection returns RESULT_OK, then reused by
     * the address branch and by requestPay's web view launch; before that they hold null and 0.
     */
    String iPaymentMethod;
    int iRechargeAmount;
    /* 
     * Omniture stuff.
     */
    private boolean  iOmnitureEnabled;
    /**
     * Both stay empty strings until enableOmnitureTracking sets them, and are sent as page
     * parameters with each analytics request.
     */
    private String  iPageName;
    private String  iPageType;

    /**
     * Only stores collaborators and codes; tracking starts disabled, so no analytics are sent
     * until enableOmnitureTracking is called.
     */
    public WalletCharger(Activity pActivity, onWalletChargerListener pObserver, int pRequestCodeAddressInput, int pRequestCodePaymentMethodSelection, int pRequestCodePayment, int pRequestCodeLogin) {
        iRequestCodeAddressInput = pRequestCodeAddressInput;
        iRequestCodePaymentMethodSelection = pRequestCodePaymentMethodSelection;
        iRequestCodePayment = pRequestCodePayment;
        iRequestCodeLogin = pRequestCodeLogin;

        iActivity = pActivity;
        iObserver = pObserver;

        iPageName = "";
        iPageType = "";
        iOmnitureEnabled  = false;
    }

    /**
     * Posting through runOnUiThread lets the worker threads in requestPay and
     * requestPaymentOptions report errors while the listener still runs on the main thread.
     */
    private void offerWalletChargerError(final TWalletChargerListenerErrorType pError, final String pMessage) {
        iActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iObserver.offerWalletChargerError(pError, pMessage);
            }
        });
    }

    /**
     * Same UI-thread hop as the error path, for progress events.
     */
    private void offerWalletChargerEvent(final TWalletChargerListenerEventType pEventType, final String pMessage) {
        iActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iObserver.offerWalletChargerEvent(pEventType, pMessage);
            }
        });
    }

    /**
     * Runs the pay call on a new thread; the Requesting and Fetched events are always sent in that
     * order, even when the call fails, so a listener can pair them to show and hide progress.
     */
    private void requestPay(final String pCoid, final String pFkData, final String pPaymentMethod) {
        final WalletCharger local = this;
        new Thread() {
            @Override
            public void run() {
                String lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_MSG_REQUESTING_PAY);
                offerWalletChargerEvent(TWalletChargerListenerEventType.EEventTypeRequestingPay, lMessage);

                FkApiRequestPay lApiRequestPay = new FkApiRequestPay(pCoid, pFkData, pPaymentMethod);
                String lApiResponse = null;
                // Any exception from the client is swallowed and leaves the response null, which
                // is then reported as an empty-response error.
                try {
                    lApiResponse = FkApiClient.instance.processRequest(lApiRequestPay);
                } catch (Exception e) {
                }

                offerWalletChargerEvent(TWalletChargerListenerEventType.EEventTypeFetchedPay, "");

                if (null == lApiResponse) {
                    lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL);
                    offerWalletChargerError(TWalletChargerListenerErrorType.EErrorServerResponseEmpty, lMessage);
                } else {
                    FkApiResponsePay lParsedResponse = new FkApiResponsePay(lApiResponse);
                    lParsedResponse.populateResponseObject();

                    // Only status 200 counts as success; any other code gives a general server
                    // error regardless of the body.
                    if (200 != lParsedResponse.getStatusCode()) {
                        lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL);
                        offerWalletChargerError(TWalletChargerListenerErrorType.EErrorServerResponseError, lMessage);
                    } else {
                        // A 200 response without a URL has nothing to load, so it is reported as
                        // corrupt rather than opening an empty web view.
                        if (lParsedResponse.getUrl().equals("")) {
                            lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL);
                            offerWalletChargerError(TWalletChargerListenerErrorType.EErrorServerResponseCorrupt, lMessage);
                        } else {
                            // The web view receives the stored iPaymentMethod and iRechargeAmount
                            // fields; pPaymentMethod is used only in the pay request. The launch
                            // happens on this worker thread, not through runOnUiThread.
                            local.LaunchPaymentWebViewActivity(lParsedResponse.getUrl(), iPaymentMethod, iRechargeAmount);
                        } 
                    }
                }
            }
        }.start();
    }

    /**
     * Called first with a null address after method selection, and again with a filled address map
     * after billing address input; pProductQuantity carries the recharge amount, so a 500 top-up
     * asks for 500 units of the top-up product.
     */
    private void requestPaymentOptions(final int pProductQuantity, final Map<String, String> pAddress) {
        final WalletCharger local = this;
        new Thread() {
            @Override
            public void run() {
                String lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_MSG_REQUESTING_PAYMENT_OPTIONS);
                offerWalletChargerEvent(TWalletChargerListenerEventType.EEventTypeRequestingPaymentOptions, lMessage);

                // The product id is the fixed top-up product and the response URL is a fixed
                // payment constant; only quantity and address change between calls.
                FkApiRequestPaymentOptions lApiRequestPaymentOptions = new FkApiRequestPaymentOptions(FkApiRequest.Params.productIdForTopupWallet.value(), pProductQuantity, PaymentConstants.KValueUrlPaymentResponse, pAddress);
                String lApiResponse = null;
                // As in requestPay, a thrown exception becomes a null response and an
                // empty-response error.
                try {
                    lApiResponse = FkApiClient.instance.processRequest(lApiRequestPaymentOptions);
                } catch (Exception e) {
                }

                offerWalletChargerEvent(TWalletChargerListenerEventType.EEventTypeFetchedPaymentOptions, "");

                if (null == lApiResponse) {
                    lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL);
                    offerWalletChargerError(TWalletChargerListenerErrorType.EErrorServerResponseEmpty, lMessage);
                } else {
                    FkApiResponsePaymentOptions lParsedResponse = new FkApiResponsePaymentOptions(lApiResponse);
                    lParsedResponse.populateResponseObject();

                    if (200 != lParsedResponse.getStatusCode()) {
                        // A non-200 response is recoverable only when its error code equals
                        // NEED_ADDRESS, ignoring case; a null or any other code ends the run with
                        // a general error.
                        if (null == lParsedResponse.getErrorCode() || !lParsedResponse.getErrorCode().equalsIgnoreCase(GlobalStrings.NEED_ADDRESS.getStringVal())) {
                            lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL);
                            offerWalletChargerError(TWalletChargerListenerErrorType.EErrorServerResponseError, lMessage);
                        } else {
                            // The dialog is built and shown on the UI thread because this branch
                            // runs on the worker thread.
                            iActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String lDialogMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_DLG_MSG_NEED_BILLING_ADDRESS);
                                    String lButtonMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_DLG_BTN_MSG_CONTINUE);
                                    AlertDialog.Builder lBuilder = new AlertDialog.Builder(iActivity)
                                        .setMessage(lDialogMessage)
                                        .setCancelable(true)
                                        .setPositiveButton(lButtonMessage, new DialogInterface.OnClickListener() {
                                            // Continue opens billing address input; its result
                                            // returns through rechargeCallback under
                                            // iRequestCodeAddressInput and triggers a second
                                            // options request.
                                            public void onClick(final DialogInterface pDialog, final int pId) {
                                                LaunchPaymentBillingAddressActivity();
                                            }
                                        });
                                    // Cancel only cancels the dialog, so the cancel listener below
                                    // handles both this button and a back press, since the dialog
                                    // is cancelable.
                                    lBuilder.setNegativeButton(GlobalStrings.cancel.getStringVal(), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface pDialog, final int pId) {
                                            pDialog.cancel();
                                        }
                                    });
                                    // Every cancel path ends the run with the
                                    // billing-address-cancelled error, so the listener is always
                                    // told when the user backs out here.
                                    lBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_CANCELLED);
                                            offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentBillingAddressInputCancel, lErrorMessage);
                                        }
                                    });
                                    FkDialogHelper.showDialog(lBuilder.create());
                                }
                            });
                        }
                    } else {
                        // A 200 response needs both coid and fkData for the pay call; if either is
                        // empty the run ends as corrupt.
                        if (lParsedResponse.getCoid().equals("") || lParsedResponse.getFkData().equals("")) {
                            lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL);
                            offerWalletChargerError(TWalletChargerListenerErrorType.EErrorServerResponseCorrupt, lMessage);
                        } else {
                            // requestPay starts its own thread, so the options thread ends right
                            // after this call.
                            requestPay(lParsedResponse.getCoid(), lParsedResponse.getFkData(), local.iPaymentMethod);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * The returned name, address, city, state, pincode and phone extras are read in
     * rechargeCallback.
     */
    void LaunchPaymentBillingAddressActivity() {
        Intent lIntent = new Intent(iActivity, PaymentBillingAddressActivity.class);
        this.launchActivityForResult(lIntent, iRequestCodeAddressInput);
    }

    /**
     * Url, method and amount are passed as extras; the web view's result must carry a transaction
     * status extra, which rechargeCallback reads.
     */
    void LaunchPaymentWebViewActivity(final String pUrl, final String pPaymentMethod, final int pAmount) {
        Intent lIntent = new Intent(iActivity, PaymentWebViewActivity.class);
        lIntent.putExtra(PaymentWebViewActivity.KKeyUrl, pUrl);
        lIntent.putExtra(PaymentWebViewActivity.KKeyPaymentMethod, pPaymentMethod);
        lIntent.putExtra(PaymentWebViewActivity.KKeyPaymentAmount, pAmount);
        this.launchActivityForResult(lIntent, iRequestCodePayment);
    }

    /**
     * Shows a long toast in the stored activity; it must run on the UI thread.
     */
    void _show(final String pMessage) {
        Toast.makeText(iActivity, pMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Every launch in this class goes through this hook, and the result must come back to
     * rechargeCallback with the same request code or the flow stalls.
     */
    protected abstract void launchActivityForResult(Intent pIntent, int pRequestCode);

    /**
     * Omniture param reset method; turns tracking off.
     */
    public void disableOmnitureTracking() {
        // Resets page parameters as well as the flag, so a later enable call with null arguments
        // sends empty page values.
        iPageName = "";
        iPageType = "";
        iOmnitureEnabled = false;
    }

    /**
     * Omniture param setter method.
     * 
     * @param pPageName
     * @param pPageType
     */
    public void enableOmnitureTracking(String pPageName, String pPageType) {
        // Null arguments leave the previous values in place, yet tracking is enabled in either
        // case.
        if (null != pPageName ) {
            iPageName = new String(pPageName);
        }

        if (null != pPageType ) {
            iPageType = new String(pPageType);
        }
        iOmnitureEnabled = true;
    }

    /**
     * A pDefault of 0 or less adds no extra; for example recharge(200) puts 200 under
     * DEFAULT_VALUE, while recharge(0) launches selection with no default.
     */
    public void recharge(final int pDefault) {
        ErrorReporter.leaveBreadcrumb(TAG, "Recharging wallet");
        
        // A user who is not logged in is sent to login first; rechargeCallback then opens method
        // selection once login succeeds.
        if (appSettings.instance.isLoggedIn()) {
            Intent lIntent = new Intent(iActivity, PaymentMethodSelectionActivity.class);

            if (pDefault > 0) {
                lIntent.putExtra(DEFAULT_VALUE, pDefault);
            }

            this.launchActivityForResult(lIntent, iRequestCodePaymentMethodSelection);
        } else {
            this.launchActivityForResult(new Intent(iActivity, LoginActivity.class), iRequestCodeLogin);
        }
        // The initiated event is sent on every call while tracking is on, including calls routed
        // to login that may never reach payment.
        if(iOmnitureEnabled){
            AnalyticsRequest omnitureRequest = new AnalyticsRequest();
            omnitureRequest.tracker  = new AppMeasurement(iActivity.getApplication());
            omnitureRequest.setPageParams(iPageName, iPageType);
            omnitureRequest.setWalletTopupInitiatedParams();
            omnitureRequest.setTrackEvent("", "o", AnalyticsRequest.iWalletTopupInitiatedLinkName);
            // track the analytics request
            FlyteAnalytics.sendTrackingData(omnitureRequest);
        }
    }

    /**
     * Must receive every result from the activities launched here; request codes matching none of
     * the four are ignored with no listener call.
     */
    public void rechargeCallback(final int pRequestCode, final int pResultCode, final Intent pData) {
        if (pRequestCode == iRequestCodeAddressInput) {
            if (pResultCode == Activity.RESULT_OK) {
                // RESULT_OK is expected to carry extras; every address field is read from them
                // before anything is sent.
                Bundle lExtras = pData.getExtras();

                String lName = lExtras.getString(PaymentBillingAddressActivity.KKeyName);
                String lAddress = lExtras.getString(PaymentBillingAddressActivity.KKeyAddress);
                String lCity = lExtras.getString(PaymentBillingAddressActivity.KKeyCity);
                String lState = lExtras.getString(PaymentBillingAddressActivity.KKeyState);
                String lPincode = lExtras.getString(PaymentBillingAddressActivity.KKeyPincode);
                String lPhoneNumber = lExtras.getString(PaymentBillingAddressActivity.KKeyPhoneNumber);

                // A single missing field aborts with a general input error and no options request
                // is made.
                if (null == lName || null == lAddress || null == lCity || null == lState || null == lPincode || null == lPhoneNumber) {
                    String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_GENERAL);
                    offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentBillingAddressInputGeneral, lErrorMessage);
                } else {
                    HashMap<String, String> lMap = new HashMap<String, String>();
                    lMap.put(Params.name.value(), lName);
                    lMap.put(Params.address.value(), lAddress);
                    lMap.put(Params.city.value(), lCity);
                    lMap.put(Params.state.value(), lState);
                    lMap.put(Params.pin.value(), lPincode);
                    lMap.put(Params.phone.value(), lPhoneNumber);

                    // Reuses the amount stored at method selection, since the address screen
                    // returns no amount.
                    requestPaymentOptions(iRechargeAmount, lMap);
                }
            } else if (pResultCode == Activity.RESULT_CANCELED) {
                String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_CANCELLED);
                offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentBillingAddressInputCancel, lErrorMessage);
            } else {
                String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_GENERAL);
                offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentBillingAddressInputGeneral, lErrorMessage);
            }
        } else if (pRequestCode == iRequestCodePaymentMethodSelection) {
            if (pResultCode == Activity.RESULT_OK) {
                // A missing amount extra gives 0, which is still passed on as the quantity.
                iRechargeAmount = pData.getIntExtra(PaymentMethodSelectionActivity.KKeyRechargeAmount, 0);
                iPaymentMethod = pData.getStringExtra(PaymentMethodSelectionActivity.KKeyRechargeMethod);

                // The first options request has no address; the server's need-address reply is
                // what starts address collection.
                requestPaymentOptions(iRechargeAmount, null);
            } else if (pResultCode == Activity.RESULT_CANCELED) {
                String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_PAYMENT_METHOD_SELECTION_CANCELLED);
                offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentMethodSelectionCancel, lErrorMessage);
            } else {
                String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_PAYMENT_METHOD_SELECTION_GENERAL);
                offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentMethodSelectionGeneral, lErrorMessage);
            }
        } else if (pRequestCode == iRequestCodePayment) {
            if (pResultCode == Activity.RESULT_OK) {
                String lTransactionStatus = pData.getStringExtra(PaymentWebViewActivity.KKeyTransactionStatus);
                // Any status other than the success value, including a missing or unknown one,
                // takes the failure branch here.
                if (lTransactionStatus.equals(PaymentWebViewActivity.KValueTransactionStatusSuccess)) {
                    // The top-up event goes to the EventRegistry before the listener hears of
                    // success, so registry subscribers are notified first.
                    EventRegistry.instance.fire(new WalletTopupEvent());

                    String lMessage = Messages.getMessageFor(Messages.Types.WALLET_CHARGER_MSG_TRANSACTION_SUCCESS);
                    offerWalletChargerEvent(TWalletChargerListenerEventType.EEventTypeRechargeSuccess, lMessage);
                    // Success analytics are sent only while tracking is enabled, after the
                    // listener event.
                    if(iOmnitureEnabled){
                        /*
                         * Sending Omniture request.
                         */
                        AnalyticsRequest omnitureRequest = new AnalyticsRequest();
                        omnitureRequest.tracker  = new AppMeasurement(iActivity.getApplication());
                        omnitureRequest.setPageParams(iPageName, iPageType);
                        omnitureRequest.setWalletTopupSuccessParams();
                        omnitureRequest.setTrackEvent("", "o", AnalyticsRequest.iWalletTopupSuccessLinkName);
                        // track the analytics request
                        FlyteAnalytics.sendTrackingData(omnitureRequest);
                    }
                    
                } else {
                    // Failure reports to the listener and, when tracking is on, sends a separate
                    // failure analytics event.
                    String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_TRANSACTION_FAILURE);
                    offerWalletChargerError(TWalletChargerListenerErrorType.EErrorRechargeFailure, lErrorMessage);
                    if(iOmnitureEnabled){
                        /*
                         * Sending Omniture request.
                         */
                        AnalyticsRequest omnitureRequest = new AnalyticsRequest();
                        omnitureRequest.tracker  = new AppMeasurement(iActivity.getApplication());
                        omnitureRequest.setPageParams(iPageName, iPageType);
                        omnitureRequest.setWalletTopupFailureParams();
                        omnitureRequest.setTrackEvent("", "o", AnalyticsRequest.iWalletTopupFailureLinkName);
                        // track the analytics request
                        FlyteAnalytics.sendTrackingData(omnitureRequest);
                    }
                }
            } else if (pResultCode == Activity.RESULT_CANCELED) {
                String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_PAYMENT_CANCELLED);
                offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentCancel, lErrorMessage);
            } else {
                String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_PAYMENT_GENERAL);
                offerWalletChargerError(TWalletChargerListenerErrorType.EErrorPaymentGeneral, lErrorMessage);
            }
        } else if (pRequestCode == iRequestCodeLogin) {
            // Login cancellation gives an error with an empty message; other result codes are not
            // trusted, so login state is checked again.
            if (pResultCode == Activity.RESULT_CANCELED) {
                offerWalletChargerError(TWalletChargerListenerErrorType.EErrorLoginSessionCancel, "");
            } else {
                if (appSettings.instance.isLoggedIn()) {
                    // After login, selection is launched without the DEFAULT_VALUE extra, so a
                    // default given to recharge does not reach this screen.
                    this.launchActivityForResult(new Intent(iActivity, PaymentMethodSelectionActivity.class), iRequestCodePaymentMethodSelection);
                } else {
                    String lErrorMessage = Messages.getMessageFor(Types.WALLET_CHARGER_ERROR_WHILE_LOGIN);
                    offerWalletChargerError(TWalletChargerListenerErrorType.EErrorLoginSessionGeneral, lErrorMessage);
                }
            }
        }
    }
}
