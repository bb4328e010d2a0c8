/*
 * Callback for song list clicks; the only event defined is a song deletion.
 */
package com.flipkart.library.observers;

public interface SongListClickObserver {
	static enum TClickEvent {
		EEventDeleteSong,
	}

	public void offerSongClickEvent(Object iObject, TClickEvent iEvent, Object iData);
}
