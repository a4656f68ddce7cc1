/*
 * Single-method callback taking an Event; ListenerBroadcaster implements it and relays events.
 */
package app.registry2;

import eventsource.Event;

public interface SampleListener {
    void onEvent(Event event);
}
