/*
 * Stores the list of recommended albums in the inherited arguments under the recommendation_list
 * key, where handlers read it back.
 */
package com.flipkart.event;

import com.flipkart.components.Album;

import java.util.List;

public class AlbumRecommendationReceivedEvent extends Event {
	
	public static String KKeyRecommendationList = "recommendation_list";
	
	public AlbumRecommendationReceivedEvent(List<Album> kAlbumList) {
		super();
		args.put(KKeyRecommendationList, kAlbumList);
	}
	
}
