package com.garmedor.ui;

/**
 * Something that tells {@link IDeltaListener}s of delta changes.
 */
public interface IDeltaNotifier {

    /**
     * Adds a listener; adding one twice has no effect.
     */
    void addDeltaListener(IDeltaListener listener);

    /**
     * Removes a listener; does nothing if it is not registered.
     */
    void removeDeltaListener(IDeltaListener listener);
}
