package com.garmedor.interfaces;

import com.garmedor.DeltaModelEvent;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The deltas of a comparison, found by a background job.
 */
public interface IDeltaModel {

    /**
     * Told of the events of a delta model, on the thread they happen on.
     */
    interface IListener {
        /**
         * This may be called on a background job's thread, so a listener that touches widgets must
         * move to the UI thread itself.
         */
        void handleEvent(DeltaModelEvent event);
    }

    /**
     * Compares the documents anew in a background job; a comparison still running is cancelled.
     * Listeners are told {@link DeltaModelEvent.Type#COMPARE_STARTED} now and
     * {@link DeltaModelEvent.Type#COMPARE_ENDED} when the new deltas are in place.
     *
     * @return the scheduled job
     */
    Job compare();

    void addListener(IListener listener);

    void removeListener(IListener listener);
}
