/*
 * Immutable settings that decide whether unchanged stretches of a comparison may fold: an on/off
 * flag, the lines kept visible at each end of a gap, and the fewest lines a fold must hide. Value
 * equality covers all three fields.
 */
package com.garmedor.text.fold;

public final class FoldPolicy {

    public static final int CONTEXT_LINES = 3;
    public static final int MIN_COLLAPSED_LINES = 4;
    /**
     * Folding is off by default, with 3 context lines and a 4-line minimum.
     */
    public static final FoldPolicy DEFAULTS = fromEnabled(false);

    private final boolean enabled;
    private final int contextLines;
    private final int minCollapsedLines;

    /**
     * Zero is accepted for both counts; only negative values are rejected.
     */
    public FoldPolicy(boolean enabled, int contextLines, int minCollapsedLines) {
        if (contextLines < 0) {
            throw new IllegalArgumentException("contextLines < 0");
        }
        if (minCollapsedLines < 0) {
            throw new IllegalArgumentException("minCollapsedLines < 0");
        }
        this.enabled = enabled;
        this.contextLines = contextLines;
        this.minCollapsedLines = minCollapsedLines;
    }

    public static FoldPolicy fromEnabled(boolean enabled) {
        return new FoldPolicy(enabled, CONTEXT_LINES, MIN_COLLAPSED_LINES);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int contextLines() {
        return contextLines;
    }

    public int minCollapsedLines() {
        return minCollapsedLines;
    }

    /**
     * A gap folds when the lines left after removing the context at both ends still reach the
     * minimum. With the defaults, a 10-line gap leaves 10 - 6 = 4 and folds, while a 9-line gap
     * leaves 3 and does not.
     */
    public boolean isGapFoldable(int gapLines) {
        return gapLines - 2 * contextLines >= minCollapsedLines;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof FoldPolicy other) {
            return this.enabled == other.enabled
                    && this.contextLines == other.contextLines
                    && this.minCollapsedLines == other.minCollapsedLines;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = Boolean.hashCode(enabled);
        h = 31 * h + contextLines;
        h = 31 * h + minCollapsedLines;
        return h;
    }

    @Override
    public String toString() {
        return "FoldPolicy[enabled=" + enabled
                + ", contextLines=" + contextLines
                + ", minCollapsedLines=" + minCollapsedLines + "]";
    }
}
