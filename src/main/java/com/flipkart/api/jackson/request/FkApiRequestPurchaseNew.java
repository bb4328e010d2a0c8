/*
 * Builds the checkout placeOrder request for an item id. It sends address fields when a new
 * address is given and a wallet flag when the payment is by wallet.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

import java.util.Map;

public class FkApiRequestPurchaseNew extends FkApiRequest {
	
	private static String KKeyCreateAddress = "create_address";
	private static String KValueCreateAddressTrue = "true";
	private static String KValueCreateAddressFalse = "false";
	
	public FkApiRequestPurchaseNew(String id, PaymentMode paymentMode, Map<String, String> address) {
		super(appSettings.instance.getSurl(), appSettings.instance.getVer(), Actions.checkout.value(), 
				Methods.placeOrder.value());
		
		if (address != null) {
			setParam(KKeyCreateAddress, KValueCreateAddressTrue);
			for (String key : address.keySet()) {
				setParam(key, address.get(key));
			}
		} else {
			setParam(KKeyCreateAddress, KValueCreateAddressFalse);
		}
		setParam(Params.id.value(), id);
		// Only WALLET adds isWallet=true; any other mode, null included, sends no wallet
		// parameter.
		if(paymentMode == PaymentMode.WALLET){
			setParam(Params.isWallet.value(), "true");
		}
		
	}
}
