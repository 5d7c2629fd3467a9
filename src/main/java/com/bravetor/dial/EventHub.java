package com.bravetor.dial;

import java.util.Observable;

/**
 * Singleton Observable that passes posted events on to its observers.
 */
class EventHub extends Observable {
    /**
     * Created eagerly when the class loads.
     */
    private static EventHub instance = new EventHub();

    // Prevent direct creation of a new instance
    private EventHub() {

    }

    /**
     * Get the singleton Instance.
     *
     * @return Current instance.
     */
    static EventHub getInstance() {
        return instance;
    }

    static void post(int message, Object value) {
        // Every post wraps the message and value in a new TimerEvent.
        getInstance().notifyChanged(new TimerEvent(message, value));
    }

    /**
     * Set the Observable changed and notify Observers.
     *
     * @param data Data to send
     */
    void notifyChanged(final Object data) {
        // setChanged and notifyObservers run under one lock so concurrent posts cannot clear each
        // other's changed flag. Observers run on the posting thread while that lock is held.
        synchronized (this) {
            setChanged();
            notifyObservers(data);
        }
    }
}
