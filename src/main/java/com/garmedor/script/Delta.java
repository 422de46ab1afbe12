package com.garmedor.script;

import com.garmedor.Relation;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * A difference found by a comparison, with its kind for each pair of compared roles.
 */
public abstract class Delta implements com.garmedor.Delta {

    /**
     * How one side of a relation differs from the other: for a relation holding REF, what the other
     * role did to REF; for ONE_TWO, what TWO did to ONE.
     */
    public enum Kind {
        /** Both sides are equal (as far as the comparison's options see). */
        SAME,
        /** The text is only in the other side. */
        ADDITION,
        /** The text is only in the base side. */
        DELETION,
        /** Both sides have text, and it differs. */
        CHANGE,
        /** ONE and TWO both changed REF, each in its own way. */
        CONFLICT
    }

    /**
     * Callers read this map but cannot change it.
     */
    private final Map<Relation, Kind> kinds;
    private final Kind overallKind;

    /**
     * @param kinds the kind for each relation of the comparison
     * @param overallKind the kind of the delta as a whole
     */
    protected Delta(Map<Relation, Kind> kinds, Kind overallKind) {
        // Copied so later changes to the caller's map do not show. EnumMap's constructor throws
        // for an empty map that is not itself an EnumMap.
        this.kinds = Collections.unmodifiableMap(new EnumMap<>(kinds));
        this.overallKind = overallKind;
    }

    /**
     * The kind for each relation of the comparison.
     */
    public Map<Relation, Kind> getKinds() {
        return kinds;
    }

    /**
     * True when {@code kindOrDelta} is this delta's overall kind, or a delta of the same overall
     * kind.
     */
    public boolean isOverallKind(Object kindOrDelta) {
        if (kindOrDelta instanceof Delta) {
            // Only overall kinds are compared; the per-relation kinds may differ.
            return ((Delta) kindOrDelta).overallKind == overallKind;
        }
        // Any object that is neither a Delta nor this delta's kind, null included, gives false
        // unless the overall kind is null.
        return kindOrDelta == overallKind;
    }

    /**
     * True when the sides do not differ here.
     */
    public boolean isSame() {
        // A SAME delta may still be listed; callers use this to skip it.
        return overallKind == Kind.SAME;
    }
}
