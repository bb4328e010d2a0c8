/*
 * Builds the checkout request for the payment options of one product and quantity. It also sends a
 * response URL and can add a new address to create.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

import java.util.Map;

public class FkApiRequestPaymentOptions extends FkApiRequest {
	private static String KKeyProductId = "id";
	private static String KKeyProductQuantity = "quantity";
	private static String KKeyResponseUrl = "resp_url";
	private static String KKeyCreateAddress = "create_address";
	private static String KValueCreateAddressTrue = "true";
	private static String KValueCreateAddressFalse = "false";
	
	public FkApiRequestPaymentOptions(final String productId, int quantity, final String responseUrl, final Map<String, String> addressDetail) {
		super(appSettings.instance.getSurl(), appSettings.instance.getVer(), Actions.checkout.value(), 
				Methods.getPaymentOptions.value());
		
		setParam(KKeyProductId, productId);
		setParam(KKeyProductQuantity, Integer.toString(quantity));
		setParam(KKeyResponseUrl, responseUrl);
		// A non-null map, even an empty one, sets create_address to true and sends each entry as a
		// parameter named by its key. A null map sends create_address=false and no address fields.
		if (addressDetail != null) {
			setParam(KKeyCreateAddress, KValueCreateAddressTrue);
			for (String key : addressDetail.keySet()) {
				setParam(key, addressDetail.get(key));
			}
		} else {
			setParam(KKeyCreateAddress, KValueCreateAddressFalse);
		}
	}

}
