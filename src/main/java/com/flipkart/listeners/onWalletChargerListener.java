/*
 * Callback for a wallet recharge flow. Progress arrives through offerWalletChargerEvent with a
 * TWalletChargerListenerEventType and string data, and failures arrive through
 * offerWalletChargerError with a TWalletChargerListenerErrorType and string detail.
 */
package com.flipkart.listeners;

public interface onWalletChargerListener {
    /**
     * Error kinds cover empty, corrupt or failed server responses, cancelled or failed payment and
     * login steps, and recharge failure.
     */
    public static enum TWalletChargerListenerErrorType {
        EErrorUnknown,
        EErrorServerResponseEmpty,
        EErrorServerResponseCorrupt,
        EErrorServerResponseError,
        EErrorPaymentMethodSelectionCancel,
        EErrorPaymentMethodSelectionGeneral,
        EErrorPaymentBillingAddressInputCancel,
        EErrorPaymentBillingAddressInputGeneral,
        EErrorPaymentCancel,
        EErrorPaymentGeneral,
        EErrorLoginSessionCancel,
        EErrorLoginSessionGeneral,
        EErrorRechargeFailure,
    }

    public static enum TWalletChargerListenerEventType {
        EEventTypeRequestingPaymentOptions,
        EEventTypeFetchedPaymentOptions,
        EEventTypeRequestingPay,
        EEventTypeFetchedPay,
        EEventTypeRechargeSuccess
    }


    public void offerWalletChargerEvent(TWalletChargerListenerEventType aEventType, String aEventData);
    public void offerWalletChargerError(TWalletChargerListenerErrorType aErrorType, String aErrorData);
}
