/*
 * Receives progress and failure reports from the album and track purchase flow, each with an
 * information string. Events mark success and the start and end of purchase and wallet
 * payment-option requests. Errors cover login or purchase cancellation, empty responses or order
 * ids, items already bought, wallet recharge failure or cancellation, and address input problems.
 */
package com.flipkart.listeners;

public interface onAlbumAndSongPurchaserListener {
	static enum TAlbumAndSongPurchaserListenerEventType {
		EEventTypeAlbumPurchaseSuccess,
		EEventTypeTrackPurchaseSuccess,
		EEventTypeWalletPaymentOptionsRequestStarted,
		EEventTypeWalletPaymentOptionsRequestDone,
		EEventTypeAlbumPurchaseRequestStarted,
		EEventTypeTrackPurchaseRequestStarted,
        EEventTypeAlbumPurchaseRequestDone,
        EEventTypeTrackPurchaseRequestDone,
		
	}; 
	
	static enum TAlbumAndSongPurchaserListenerErrorType {
		EErrorTypeLoginCanceled,
		EErrorTypeServerResponseEmpty,
		EErrorTypeUnknown,
		
		EErrorTypeAlbumAlreadyBought,
		EErrorTypeTrackAlreadyBought,
		
		EErrorTypeOrderIdEmpty,
		EErrorTypePurchaseCancel,
        EErrorTypeWalletRechargeFailure,
        EErrorTypeWalletRechargeCancel,

		EErrorTypeInputAddressCorrupt,
		EErrorTypeAddressInputCanceled,

	};
	
	public void offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType iEvent, String iInformation);
	public void offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType iError, String iInformation);
}
