/*
 * Builds a search request for a keyword, where the category chooses both the method and the
 * request type the reply is tagged with.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestSearch extends FkApiRequest {
	public enum SearchCategory{ALBUM,ARTIST,TRACK,VERTICAL};
	
	public FkApiRequestSearch(final String keyword,final SearchCategory category) {
		super(appSettings.instance.getUrl(),
				appSettings.instance.getVer(), Actions.search.value(),
				Methods.digitalmusic.value());
		// The switch replaces the digitalmusic method set by the super call, and only VERTICAL
		// adds searchGroup=true. TRACK falls to the default branch, and a null category throws
		// NullPointerException at the switch.
		switch (category) {
			case ALBUM:
				method = Methods.digitalalbums.value();
				setRequestType(RequestType.ALBUM);
				break;
			case ARTIST:
				method = Methods.digitalartists.value();
				setRequestType(RequestType.ARTIST);
				break;
			case VERTICAL:
				method = Methods.digitalmusic.value();
				setRequestType(RequestType.SEARCH_VERTICAL);
				setParam(Params.searchGroup.value(), "true");
				break;
			default:
				method = Methods.digitalsongs.value();
				setRequestType(RequestType.TRACK);
		}
		setParam(Params.query.value(), keyword);
	}
}
