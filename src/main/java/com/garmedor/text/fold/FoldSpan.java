/*
 * A half-open range of virtual lines hidden by one fold, compared by value on both bounds.
 */
package com.garmedor.text.fold;

public final class FoldSpan {

    public final int virtualStartLine;
    public final int virtualEndLine;

    /**
     * The start must be non-negative and the end not before the start; equal bounds give an empty
     * span.
     */
    public FoldSpan(int virtualStartLine, int virtualEndLine) {
        if (virtualStartLine < 0) {
            throw new IllegalArgumentException("virtualStartLine < 0");
        }
        if (virtualEndLine < virtualStartLine) {
            throw new IllegalArgumentException("virtualEndLine < virtualStartLine");
        }
        this.virtualStartLine = virtualStartLine;
        this.virtualEndLine = virtualEndLine;
    }

    /**
     * For a span from 8 to 14, this is 6.
     */
    public int collapsedLineCount() {
        return virtualEndLine - virtualStartLine;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof FoldSpan other) {
            return this.virtualStartLine == other.virtualStartLine
                    && this.virtualEndLine == other.virtualEndLine;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines both bounds, consistent with equals.
        return 31 * virtualStartLine + virtualEndLine;
    }

    @Override
    public String toString() {
        // The closing ")" marks the end bound as exclusive.
        return "FoldSpan[" + virtualStartLine + ", " + virtualEndLine + ")";
    }
}
