package com.garmedor.text;

import com.garmedor.script.Role;

import org.eclipse.swt.SWT;

/**
 * Which side a merge command sends a delta to.
 */
public enum MergeDirection {
    /**
     * No constants: the type only groups the static destination method.
     */
    ;

    /**
     * The role that a merge from {@code role} goes to: two-way the other side; three-way from ONE
     * or TWO to REF, or between ONE and TWO when they are shown side by side (orientation
     * {@code SWT.HORIZONTAL | SWT.VERTICAL}).
     *
     * @param orientation the panes' orientation
     * @return the destination, or null when the layout has none for {@code role} (REF three-way,
     *         which has a neighbour on either side)
     */
    public static Role destination(Role role, boolean threeWay, int orientation) {
        if (!threeWay) {
            // Two-way: REF and ONE go to each other; any other role has no destination.
            return role == Role.REF ? Role.ONE : role == Role.ONE ? Role.REF : null;
        }
        if (role == Role.REF) {
            return null;
        }
        // Only both flags together mean side by side; either flag alone sends the merge to REF.
        if (orientation == (SWT.HORIZONTAL | SWT.VERTICAL)) {
            return role == Role.ONE ? Role.TWO : Role.ONE;
        }
        return Role.REF;
    }
}
