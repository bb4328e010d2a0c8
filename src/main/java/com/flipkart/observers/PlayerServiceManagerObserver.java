/*
 * Callback through which PlayerServiceManager reports that the player service has connected.
 */
package com.flipkart.observers;

public interface PlayerServiceManagerObserver {
	enum TPlayerServiceManagerEvent {
		EEventConnected
	}

	void offerPlayerServiceManagerEvent(TPlayerServiceManagerEvent aEvent);
}
