/*
 * Ties a binding to PlayerService to the host's lifecycle: onResume starts and binds the service,
 * and onPause unbinds. A three-value state tracks progress, and the connection callback accepts
 * the binder only while waiting. It then stores the service and notifies the observer with
 * EEventConnected.
 */
package com.flipkart.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.flipkart.observers.PlayerServiceManagerObserver;
import com.flipkart.service.PlayerService;

public class PlayerServiceManager {
	// Interface
	public enum TPlayerPageServiceState {
		/**
		 * NotBound moves to Waiting on resume and Waiting moves to Bound on connect. Pause returns
		 * to NotBound from either.
		 */
		EStateServiceNotBound, EStateServiceBound, EStateWaitingForServiceToBind
	}

	// Members
	private Context iContext;
	private PlayerServiceManagerObserver iObserver;
	private PlayerService iService;
	private Object iServiceLock;
	private TPlayerPageServiceState iServiceState;

	public PlayerServiceManager(Context aContext,
			PlayerServiceManagerObserver aObserver) {
		iContext = aContext;
		iObserver = aObserver;
		iService = null;
		iServiceLock = new Object();
		iServiceState = TPlayerPageServiceState.EStateServiceNotBound;
	}

	private void bindToPlayerService() {
		if (iServiceState == TPlayerPageServiceState.EStateServiceNotBound) {
			Intent intent = new Intent(iContext, PlayerService.class);
			// Starting the service as well as binding lets it keep running after unbind.
			iContext.startService(intent);
			iContext.bindService(intent, iPlayerServiceConn,
					Context.BIND_AUTO_CREATE);
			// Set before the callback can arrive, so onServiceConnected accepts the binder.
			iServiceState = TPlayerPageServiceState.EStateWaitingForServiceToBind;
		}
	}

	private ServiceConnection iPlayerServiceConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName aClassName, IBinder aBinder) {
			boolean lServiceBound = false;
			synchronized (iServiceLock) {
				// A connection that arrives after onPause has reset the state is ignored.
				if (iServiceState == TPlayerPageServiceState.EStateWaitingForServiceToBind) {
					PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) aBinder;
					iService = binder.getService();
					lServiceBound = true;
					iServiceState = TPlayerPageServiceState.EStateServiceBound;
				}
			}

			// Note: outside lock
			if ((lServiceBound) && (iObserver != null)) {
				iObserver
						.offerPlayerServiceManagerEvent(PlayerServiceManagerObserver.TPlayerServiceManagerEvent.EEventConnected);
			}
		}

		// A disconnect leaves the state and iService unchanged.
		public void onServiceDisconnected(ComponentName aClassName) {
		}
	};

	/**
	 * Null until connected, and null again after onPause.
	 */
	public PlayerService getService() {
		return iService;
	}

	public TPlayerPageServiceState getState() {
		return iServiceState;
	}

	/**
	 * Waiting also unbinds, because bindService has already registered the connection.
	 */
	private void unbindFromPlayerService() {
		if ((iServiceState == TPlayerPageServiceState.EStateServiceBound)
				|| (iServiceState == TPlayerPageServiceState.EStateWaitingForServiceToBind)) {
			iContext.unbindService(iPlayerServiceConn);
			iService = null;
			iServiceState = TPlayerPageServiceState.EStateServiceNotBound;
		}
	}

	public void onDestroy() {
	}

	public void onPause() {
		synchronized (iServiceLock) {

			if ((iServiceState == TPlayerPageServiceState.EStateServiceBound)
					|| (iServiceState == TPlayerPageServiceState.EStateWaitingForServiceToBind)) {
				unbindFromPlayerService();
				iServiceState = TPlayerPageServiceState.EStateServiceNotBound;
			}
		}
	}

	/**
	 * Does nothing unless the state is NotBound, so repeated resumes bind only once.
	 */
	public void onResume() {
		synchronized (iServiceLock) {
			bindToPlayerService();
		}
	}

}
