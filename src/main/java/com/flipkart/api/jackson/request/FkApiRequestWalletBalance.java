/*
 * Builds a checkout request with no parameters that asks for the wallet balance, sent to getSurl.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestWalletBalance extends FkApiRequest {

	public FkApiRequestWalletBalance() {

		super(appSettings.instance.getSurl(), appSettings.instance.getVer(), Actions.checkout.value(), Methods.getWalletBalance.value());

	}
}
