/*
 * Requests recommended products for the given ids under the digital action, asking for four
 * results with product info.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestAlbumRecommendation extends FkApiRequest {
	
	private static final int COUNT = 4;
	
	public FkApiRequestAlbumRecommendation(String ids) {
		super(appSettings.instance.getUrl(), appSettings.instance.getVer(), Actions.digital.value(), Methods.getRecommendedProducts.value());
		setParam("count", String.valueOf(COUNT));
		setParam("product_info", Boolean.toString(true));
		// This map entry is sent along with the scheme that generateUrl appends from appSettings.
		setParam("scheme", "android");
		setParam("ids", ids);
	}

}
