/*
 * Forwards each event to every listener in its public list in insertion order. The constructor
 * seeds the list with one SampleProbe built from the given context and config. An exception from
 * one listener stops delivery to the rest.
 */
package app.registry2;

import android.content.Context;

import java.util.ArrayList;

import eventsource.Event;

public final class ListenerBroadcaster implements SampleListener {
    public final ArrayList<SampleListener> listeners = new ArrayList<>();

    public ListenerBroadcaster(Context context, TimingConfig config) {
        listeners.add(new SampleProbe(context, config));
    }

    @Override public void onEvent(Event event) {
        for (SampleListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
