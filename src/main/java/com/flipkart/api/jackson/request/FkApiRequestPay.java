/*
 * Builds the checkout pay request, sent to getUrl rather than getSurl, passing the payment co id,
 * mode and data strings through unchanged as parameters.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestPay extends FkApiRequest {
	public FkApiRequestPay(String paymentCoId, String paymentFkData,
			String paymentMode) {
		super(appSettings.instance.getUrl(), appSettings.instance
				.getVer(), Actions.checkout.value(), Methods.pay.value());
		setParam(Params.paymentcoid.value(), paymentCoId);
		setParam(Params.paymentmode.value(), paymentMode);
		setParam(Params.paymentFkData.value(), paymentFkData);
	}
}
