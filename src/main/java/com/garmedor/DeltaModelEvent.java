package com.garmedor;

import com.garmedor.interfaces.IDeltaModel;

/**
 * Tells the listeners of an {@link IDeltaModel} what happened to it.
 */
public class DeltaModelEvent {

    /**
     * What happened; each type tells what {@link DeltaModelEvent#getDetail()} holds.
     */
    public enum Type {
        /** A comparison was scheduled; the detail is its {@link org.eclipse.core.runtime.jobs.Job}. */
        COMPARE_STARTED,
        /** A comparison ended; the detail is its {@link org.eclipse.core.runtime.IStatus}. */
        COMPARE_ENDED,
        /** Differences within lines were found; the detail is the List of the deltas holding them. */
        INLINE_DIFFS_CHANGED
    }

    private final IDeltaModel source;
    private final Type type;
    private final Object detail;

    /**
     * The detail must be of the kind documented on the type, because listeners cast it by
     * getType().
     */
    public DeltaModelEvent(IDeltaModel source, Type type, Object detail) {
        this.source = source;
        this.type = type;
        this.detail = detail;
    }

    public IDeltaModel getSource() {
        return source;
    }

    public Type getType() {
        return type;
    }

    public Object getDetail() {
        return detail;
    }
}
