package com.garmedor.script;

/**
 * The part a document plays in a comparison. Two-way: REF | ONE. Three-way: ONE | REF | TWO, with
 * REF the common ancestor of ONE and TWO.
 */
public enum Role {
    /**
     * The constants' order is each role's index; reordering it changes toInt and every
     * role-indexed array.
     */
    REF, ONE, TWO;

    /**
     * The role's index, in the order REF, ONE, TWO; arrays indexed by role follow this order.
     */
    public int toInt() {
        return ordinal();
    }

    /**
     * The number of roles.
     */
    public static int count() {
        // values() makes a new array on each call.
        return values().length;
    }

    /**
     * The role of index {@code ix} (see {@link #toInt()}).
     */
    public static Role fromInt(int ix) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return values()[ix];
    }

    /**
     * The name shown for the role's pane: the side it is shown on, or "Ancestor" for REF in a
     * three-way comparison.
     */
    public String getDisplayName(boolean threeWay) {
        switch (this) {
            case REF:
                return threeWay ? "Ancestor" : "Left";
            case ONE:
                return threeWay ? "Left" : "Right";
            default:
                // TWO exists only in three-way comparisons, where it is always on the right.
                return "Right";
        }
    }
}
