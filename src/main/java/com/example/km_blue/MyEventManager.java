/*
 * A process-wide broadcaster. Listeners can be added and removed at any time, and postMsg calls
 * each one synchronously with a new MyEvent.
 */
package com.example.km_blue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands messages from the modules to every registered MyListener, on the posting thread. The
 * side that shows them to JS registers a listener.
 */
public class MyEventManager {
    /**
     * Copy-on-write lets postMsg iterate while listeners are added or removed; each post sees the
     * list as it was when the iteration began.
     */
    private static final List<MyListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adding the same listener twice makes it receive each message twice. One remove takes out
     * only one copy.
     */
    public static void addListener(MyListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(MyListener listener) {
        listeners.remove(listener);
    }

    public static void postMsg(String msg, String type) {
        MyEvent event = new MyEvent(MyEventManager.class, msg, type);
        for (MyListener listener : listeners) {
            // An exception from a listener stops delivery to the listeners after it and reaches
            // the poster.
            listener.onChange(event);
        }
    }
}
