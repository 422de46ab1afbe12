package com.garmedor.ui.actions;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Delta.Kind;
import com.garmedor.ui.DeltaView;
import com.norvabex.eclipse.util.Goto;

import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Selects and reveals the next or previous conflict of a three-way comparison, like
 * {@link GotoDeltaAction} does with any delta.
 * <p>
 * Keys: {@code GotoConflictAction_NEXT.} and {@code GotoConflictAction_PREVIOUS.}; ids
 * {@code gotoNextConflict} and {@code gotoPreviousConflict}; action definition ids
 * {@code com.garmedor.ui.navigate.} plus the id.
 */
public class GotoConflictAction extends GotoDeltaAction {

    /**
     * @param ruler whether the action is the ruler's copy; both copies act alike
     */
    public GotoConflictAction(ResourceBundle bundle, Goto go, DeltaView view, boolean ruler) {
        super(bundle, "Conflict", go, view);
    }

    @Override
    protected Set<com.garmedor.Delta> candidates(ITextDeltaModel model) {
        // Never null, since null would mean every changed delta. With no conflicts the set is
        // empty.
        Set<com.garmedor.Delta> conflicts = new HashSet<>();
        for (DiffRange delta : model.getDeltas(false)) {
            // Only deltas whose overall kind is a conflict; the kinds between single sides are not
            // looked at.
            if (delta.isOverallKind(Kind.CONFLICT)) {
                conflicts.add(delta);
            }
        }
        return conflicts;
    }
}
