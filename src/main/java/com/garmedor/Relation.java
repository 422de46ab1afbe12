package com.garmedor;

import com.garmedor.script.Role;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A pair of neighbouring roles, named in the order their panes are shown. Two-way: REF_ONE.
 * Three-way: ONE_REF and REF_TWO, or ONE_TWO when ONE and TWO are shown side by side.
 */
public enum Relation {
    /**
     * Each constant is its first role, then its last role, in the order its panes are shown.
     */
    REF_ONE(Role.REF, Role.ONE),
    REF_TWO(Role.REF, Role.TWO),
    ONE_REF(Role.ONE, Role.REF),
    ONE_TWO(Role.ONE, Role.TWO);

    private final Role first;
    private final Role last;

    Relation(Role first, Role last) {
        this.first = first;
        this.last = last;
    }

    /**
     * The role shown first (left or top).
     */
    public Role firstRole() {
        return first;
    }

    /**
     * The role shown last (right or bottom).
     */
    public Role lastRole() {
        return last;
    }

    /**
     * Both roles of the relation, first and last in their order.
     */
    public Set<Role> toSet() {
        // LinkedHashSet keeps the order first, then last. An EnumSet would use Role's declaration
        // order instead, and ONE_REF would come out REF, ONE.
        return new LinkedHashSet<>(List.of(first, last));
    }

    /**
     * The roles of a comparison: REF and ONE, plus TWO when three-way.
     */
    public static Set<Role> roles(boolean threeWay) {
        // Three-way takes every Role constant. Two-way leaves out TWO.
        return threeWay ? EnumSet.allOf(Role.class) : EnumSet.of(Role.REF, Role.ONE);
    }

    /**
     * The role of the first (leftmost) pane: REF two-way, ONE three-way.
     */
    public static Role firstRole(boolean threeWay) {
        return threeWay ? Role.ONE : Role.REF;
    }

    /**
     * The role of the last (rightmost) pane: ONE two-way, TWO three-way.
     */
    public static Role lastRole(boolean threeWay) {
        return threeWay ? Role.TWO : Role.ONE;
    }
}
