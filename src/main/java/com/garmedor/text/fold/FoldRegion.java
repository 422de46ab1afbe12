/*
 * Describes one side's folded line range as a half-open range from startLine up to endLine, tagged
 * with the role of its document and compared by value over all three fields.
 */
package com.garmedor.text.fold;

import com.garmedor.script.Role;

public final class FoldRegion {

    public final Role role;
    public final int startLine;
    public final int endLine;

    /**
     * Requires a role, a non-negative start and an end that is not before the start, so an empty
     * range is accepted.
     */
    public FoldRegion(Role role, int startLine, int endLine) {
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (startLine < 0) {
            throw new IllegalArgumentException("startLine < 0");
        }
        if (endLine < startLine) {
            throw new IllegalArgumentException("endLine < startLine");
        }
        this.role = role;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public int collapsedLineCount() {
        return endLine - startLine;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof FoldRegion other) {
            return this.role == other.role
                    && this.startLine == other.startLine
                    && this.endLine == other.endLine;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = role.hashCode();
        h = 31 * h + startLine;
        h = 31 * h + endLine;
        return h;
    }

    @Override
    public String toString() {
        return "FoldRegion[" + role + ", " + startLine + ", " + endLine + "]";
    }
}
