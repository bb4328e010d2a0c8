/*
 * Singleton dispatcher that maps each event class to lists of handlers keyed by a double order
 * value. register builds the nested maps under a lock on the outer map and adds a handler at most
 * once per order. fire looks up the event's exact runtime class, sorts the orders ascending and
 * calls the handlers of each order in turn. unregister removes a handler from one order's list,
 * matching it by identity.
 */
package com.flipkart.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum EventRegistry {
    instance;

    Map<Class<? extends Event>, Map<Double, List<EventHandler>>> registry = new ConcurrentHashMap<Class<? extends Event>, Map<Double, List<EventHandler>>>();

    public void fire(Event event) {
        // The lookup uses the exact class, so handlers registered for a superclass are not called
        // for a subclass event.
        Map<Double, List<EventHandler>> doubleListMap = registry.get(event.getClass());
        if (doubleListMap != null) {
            List<Double> keys = new ArrayList<Double>(doubleListMap.keySet());
            // Lower orders run first: handlers at 2.0, 0.5 and 1.0 are called in the order 0.5,
            // 1.0, 2.0.
            Collections.sort(keys);

            for (Double key : keys) {
                final List<EventHandler> eventHandlers ;
                // copy under lock so handlers can (un)register while being notified
                synchronized (doubleListMap.get(key)) {
                     eventHandlers =  new ArrayList<EventHandler>(doubleListMap.get(key));
                }
                for (EventHandler eventHandler : eventHandlers) {
                    // The handler's boolean result is ignored, so every handler is called whatever
                    // the others return.
                    eventHandler.execute(event);
                }
            }
        }
    }

    public void register(Class<? extends Event> event, EventHandler handler, double order) {
        // Locking the outer map makes check-then-create atomic, so two concurrent registrations
        // cannot each put a fresh map or list and lose the other's handler.
        synchronized (registry) {
            if (!registry.containsKey(event)) {
                registry.put(event, new ConcurrentHashMap<Double, List<EventHandler>>());
            }

            if (registry.get(event).get(order) == null) {
                registry.get(event).put(order, new LinkedList<EventHandler>());
            }
        }

        List<EventHandler> eventHandlers = registry.get(event).get(order);
        synchronized (eventHandlers)
        {
            // contains compares with equals, so registering the same handler twice at the same
            // order stores it once; the same handler at a different order is stored again.
            if (!eventHandlers.contains(handler)) {
                eventHandlers.add(handler);
            }
        }
    }

    public void unregister(Class<? extends Event> event, EventHandler handler, double order) {
        if (registry.containsKey(event)) {
            final List<EventHandler> eventHandlers = registry.get(event).get(order);
            if(eventHandlers != null) {
                synchronized (eventHandlers)
                {
                    int index = -1;
                    for (int i = 0; i < eventHandlers.size(); i++) {
                        final EventHandler eventHandler = eventHandlers.get(i);
                        // Matches by identity, unlike the equals-based duplicate check in
                        // register; only the first match is removed.
                        if(eventHandler == handler) {
                            index = i;
                            break;
                        }
                    }
                    if(index != -1) {
                        eventHandlers.remove(index);
                    }
                }
            }
        }
    }
}
