package com.garmedor.differencer.range;

import com.garmedor.Relation;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.Position;

/**
 * A range of the compared texts: its position in each role's text (TWO has none in a two-way
 * comparison) and its kinds. A range whose sides differ may hold the differences within its lines
 * as children.
 */
public class DiffRange extends Delta {

    private final Map<Role, Position> positions;
    /**
     * Both fields are volatile, so a write on one thread is seen on the others without locking.
     */
    private volatile Set<DiffRange> children;
    private volatile boolean disposed;

    /**
     * @param positions the position in each role's text
     */
    public DiffRange(Map<Role, Position> positions, Map<Relation, Kind> kinds, Kind overallKind) {
        super(kinds, overallKind);
        // The map is copied, so later changes to the caller's map do not move the range. The
        // Position objects themselves are shared with the caller.
        this.positions = new EnumMap<>(positions);
    }

    /**
     * The position in the text of {@code role}, or null when the role is not compared.
     */
    public Position position(Role role) {
        return positions.get(role);
    }

    /**
     * The offset in the text of {@code role}; 0 when the role is not compared.
     */
    public int offset(Role role) {
        Position position = positions.get(role);
        return position == null ? 0 : position.offset;
    }

    /**
     * The length in the text of {@code role}; 0 when the role is not compared.
     */
    public int length(Role role) {
        Position position = positions.get(role);
        return position == null ? 0 : position.length;
    }

    /**
     * True when the range is not marked in the pane of {@code role}: an unchanged range, a role
     * not compared, or in a three-way comparison ONE or TWO where that side did not change REF.
     */
    public boolean shouldSkipPaint(Role role) {
        if (isSame() || !positions.containsKey(role)) {
            return true;
        }
        // Only three-way ranges hold ONE_REF. In a two-way comparison ONE is the changed side and
        // is painted unless the range is unchanged.
        if (role == Role.ONE && getKinds().containsKey(Relation.ONE_REF)) {
            return getKinds().get(Relation.ONE_REF) == Kind.SAME;
        }
        // This is reached only in a three-way comparison: in two-way, TWO has no position and was
        // skipped above.
        if (role == Role.TWO) {
            return getKinds().get(Relation.REF_TWO) == Kind.SAME;
        }
        return false;
    }

    /**
     * The differences within the lines, in text order; null until they are found (see
     * {@link com.garmedor.interfaces.ITextDeltaModel#beginGetInlineDeltas(DiffRange)}) and once
     * the range is disposed, as they no longer fit the text.
     */
    public Set<DiffRange> children() {
        // Once the range is disposed this returns null, even if children were set.
        return disposed ? null : children;
    }

    void setChildren(Set<DiffRange> children) {
        // The given set is wrapped, not copied. Its text order is kept, and the caller must not
        // change it afterwards.
        this.children = Collections.unmodifiableSet(children);
    }

    /**
     * True once its text has changed or a new comparison has replaced the range.
     */
    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // Disposal is one-way; nothing clears the flag.
        disposed = true;
    }

    @Override
    public String toString() {
        return "DiffRange" + positions + getKinds();
    }
}
