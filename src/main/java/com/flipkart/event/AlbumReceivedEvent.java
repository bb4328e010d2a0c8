/*
 * Stores the given album in the inherited arguments under the Album key.
 */
package com.flipkart.event;

import com.flipkart.components.Album;

public class AlbumReceivedEvent extends Event{

	public static String KKeyAlbum = "Album";
	
	public AlbumReceivedEvent(Album kAlbum) {
		super();
		args.put(KKeyAlbum, kAlbum);
	}
	
}
