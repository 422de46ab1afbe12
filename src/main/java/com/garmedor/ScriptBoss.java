package com.garmedor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners that scripts register of the events of comparisons.
 */
public class ScriptBoss {

    /**
     * The events told.
     */
    public enum Event {
        COMPARE_STARTED, COMPARE_ENDED
    }

    /**
     * Told of every event.
     */
    public interface IListener {
        /**
         * @param detail more about the event, or null
         * @param source the delta doc compared
         */
        void handleEvent(Event event, Object detail, Object source);
    }

    /**
     * Copy-on-write lets a listener add or remove listeners while an event is told, without
     * ConcurrentModificationException. The current event still goes to the old list.
     */
    private final List<IListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every listener of {@code event}.
     */
    public void fireEvent(Event event, Object detail, Object source) {
        for (IListener listener : listeners) {
            // An exception from a listener leaves this method, and the listeners after it are not
            // told.
            listener.handleEvent(event, detail, source);
        }
    }
}
