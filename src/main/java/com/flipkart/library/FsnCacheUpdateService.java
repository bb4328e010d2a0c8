/*
 * Keeps the FSN cache in step with the device's external audio media store. start registers a
 * ContentObserver and moves the service from EStateOff to EStateInactive, and can launch an
 * FsnCacheUpdater right away. Each media change seen while inactive launches a new updater and
 * marks the service active. Changes that arrive during an active run are ignored. When the current
 * updater reports EEventComplete, the service returns to inactive and fires a LibraryUpdatedEvent,
 * and stop unregisters the observer and cancels any running updater. All reads and writes of
 * iState and iCacheUpdater happen while holding iStateLock.
 */
package com.flipkart.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

import com.flipkart.commonlib.Logger;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.library.LibraryUpdatedEvent;
import com.flipkart.listeners.FsnCacheUpdaterObserver;
import com.flipkart.listeners.FsnCacheUpdaterObserver.TCacheUpdaterEvent;
import com.flipkart.storage.LibraryStorageManager;

public class FsnCacheUpdateService {
    /**
     * Off means not observing. Inactive means observing with no update running. Active means
     * observing while iCacheUpdater runs; iCacheUpdater is non-null only in this state.
     */
    public enum TCacheUpdaterState {
        EStateOff, EStateInactive, EStateActive
    }

    private Object iStateLock;

    private Context iContext;

    private FsnCacheUpdater iCacheUpdater;

    // Observes changes to the external audio media store
    private ContentObserver iContentObserver;

    private TCacheUpdaterState iState = TCacheUpdaterState.EStateOff;

    public FsnCacheUpdateService(Context aContext) {
        iContext = aContext;
        iStateLock = new Object();
        iCacheUpdater = null;
        iContentObserver = null;
    }

    public static long insertEntryInCache(final String aMd5, final String aFsn, Context aContext) {
        // A null or empty md5 or fsn is rejected before any storage is opened; for example, an
        // empty fsn throws IllegalArgumentException.
        if (null == aMd5 || aMd5.length() == 0 || null == aFsn || aFsn.length() == 0) {
            throw new IllegalArgumentException();
        }

        LibraryStorageManager lcLibraryStorageManager = new LibraryStorageManager(aContext);
        lcLibraryStorageManager.open();
        // The storage manager is closed in finally, so it is released even when the insert throws;
        // the insert's result is returned as is.
        try {
            return lcLibraryStorageManager.insertFsnCacheTableRow(aMd5, aFsn, true);
        } finally {
            lcLibraryStorageManager.close();
        }
    }

    private void registerForMCPEvents() {
        ContentResolver cr = iContext.getContentResolver();
        // The no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread with a Looper, and onChange is delivered on that thread.
        iContentObserver = new MCPContentObserver(new Handler());

        // Passing true also reports changes under URIs that descend from the external audio
        // content URI.
        cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, iContentObserver);
    }

    private void unregisterForMCPEvents() {
        ContentResolver cr = iContext.getContentResolver();
        cr.unregisterContentObserver(iContentObserver);
        iContentObserver = null;
    }

    private FsnCacheUpdater newCacheUpdater() {
        // A one-element array lets the anonymous observer refer to the updater it belongs to, so
        // each event carries its source and events from a stale updater can be recognised.
        final FsnCacheUpdater[] lcUpdater = new FsnCacheUpdater[1];
        lcUpdater[0] = new FsnCacheUpdater(iContext, new FsnCacheUpdaterObserver() {
            @Override
            public void offerCacheUpdaterEvent(TCacheUpdaterEvent aEvent, String aMessage) {
                FsnCacheUpdateService.this.offerCacheUpdaterEvent(lcUpdater[0], aEvent, aMessage);
            }
        });
        return lcUpdater[0];
    }

    class MCPContentObserver extends ContentObserver {
        public MCPContentObserver(Handler aHandler) {
            super(aHandler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean aSelfChange) {

            Logger.verbose("FsnCacheUpdaterService::onChange", "Pos 1");
            synchronized (iStateLock) {

                if (iState == TCacheUpdaterState.EStateOff) {
                    Logger.warn("FshCacheUpdaterService::MCPContentObserver::onChange", "Got MCP change event in state when it was not being monitored");
                } else if (iState == TCacheUpdaterState.EStateInactive) {

                    Logger.verbose("FshCacheUpdaterService::MCPContentObserver::onChange", "Got MCP change event. Updating the FSN cache now");
                    // Each change seen while inactive starts a fresh updater; later changes during
                    // that run are dropped, not queued.
                    iCacheUpdater = newCacheUpdater();
                    iCacheUpdater.start();
                    iState = TCacheUpdaterState.EStateActive;
                } else if (iState == TCacheUpdaterState.EStateActive) {
                    // An update is already running
                } else {

                    Logger.warn("FshCacheUpdaterService::MCPContentObserver::onChange", "Unknown state");
                }
            }
        }
    }

    private void offerCacheUpdaterEvent(FsnCacheUpdater aSource, TCacheUpdaterEvent aEvent, String aMessage) {
        boolean lcFirePublishEvent = false;
        // Only completion events change state; any other event type is ignored.
        if (aEvent == TCacheUpdaterEvent.EEventComplete) {
            synchronized (iStateLock) {

                if (iState == TCacheUpdaterState.EStateOff) {
                    Logger.warn("FsnCacheUpdaterService::offerCacheUpdaterEvent", "Got an event from the cache updater when the service was off");
                } else if (iState == TCacheUpdaterState.EStateInactive) {
                    Logger.warn("FsnCacheUpdaterService::offerCacheUpdaterEvent", "Got an event from the cache updater when the service was inactive");
                } else if (aSource != iCacheUpdater) {
                    Logger.warn("FsnCacheUpdaterService::offerCacheUpdaterEvent", "Got an event from a cache updater that is no longer current");
                } else if (iState == TCacheUpdaterState.EStateActive) {
                    Logger.verbose("FsnCacheUpdaterService::offerCacheUpdaterEvent", "Completed the fsn cache update process");

                    iCacheUpdater = null;
                    iState = TCacheUpdaterState.EStateInactive;
                    lcFirePublishEvent = true;
                }
            }
        }
        // The event fires after the lock is released, so listeners never run while iStateLock is
        // held.
        if (lcFirePublishEvent) {
            EventRegistry.instance.fire(new LibraryUpdatedEvent());
        }
    }

    public void start(boolean aStartTheUpdater) {
        synchronized (iStateLock) {
            // Only a start from EStateOff registers the observer; any repeated start just logs a
            // warning.
            if (iState == TCacheUpdaterState.EStateOff) {
                registerForMCPEvents();
                iState = TCacheUpdaterState.EStateInactive;

                // Passing true rebuilds the cache at once instead of waiting for the first media
                // change.
                if (aStartTheUpdater) {
                    iCacheUpdater = newCacheUpdater();
                    iCacheUpdater.start();
                    iState = TCacheUpdaterState.EStateActive;

                }
            } else if (iState == TCacheUpdaterState.EStateInactive || iState == TCacheUpdaterState.EStateActive) {
                Logger.warn("FsnCacheUpdater::start", "Start was called when the updater was already started");
            }
        }
    }

    public void stop() {
        synchronized (iStateLock) {
            if (iState == TCacheUpdaterState.EStateOff) {
                Logger.warn("FsnCacheUpdaterService::stop", "Stop was called when the updater was already stopped");
            } else if (iState == TCacheUpdaterState.EStateInactive) {
                unregisterForMCPEvents();
                iState = TCacheUpdaterState.EStateOff;
            } else if (iState == TCacheUpdaterState.EStateActive) {
                // Cancelling and clearing iCacheUpdater means a late completion from it finds the
                // service off, or a different updater current, and is only logged.
                unregisterForMCPEvents();
                iCacheUpdater.cancel();
                iCacheUpdater = null;
                iState = TCacheUpdaterState.EStateOff;
            }
        }
    }
}
