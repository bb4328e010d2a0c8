/*
 * Product-action request on the main base URL with the given string as method, so unmatched
 * methods classify as ALBUM.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestAlbum extends FkApiRequest {

	public FkApiRequestAlbum(String androidEbooks) {
		super(appSettings.instance.getUrl(), appSettings.instance.getVer(),
				Actions.product.value(), androidEbooks);
	}

}
