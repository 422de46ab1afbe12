package com.garmedor.text;

import org.eclipse.swt.SWT;

/**
 * How a delta's text is merged into the destination side.
 */
public enum MergeOp {
    /** Adds the source text after the destination text. */
    APPEND,
    /** Removes the destination text. */
    DELETE,
    /** Puts the source text in place of the destination text. */
    REPLACE;

    /**
     * The operation of a click with the modifier keys of {@code stateMask}: a plain click replaces,
     * MOD1 appends, MOD1+MOD2 deletes.
     */
    public static MergeOp getOperation(int stateMask) {
        if ((stateMask & SWT.MOD1) == 0) {
            return REPLACE;
        }
        // MOD2 counts only with MOD1: MOD2 alone is a plain click and replaces.
        return (stateMask & SWT.MOD2) != 0 ? DELETE : APPEND;
    }

    /**
     * The operation's index.
     */
    public int toInt() {
        // Follows declaration order: APPEND 0, DELETE 1, REPLACE 2; reordering the constants
        // changes the index.
        return ordinal();
    }
}
