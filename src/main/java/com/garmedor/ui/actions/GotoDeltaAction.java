package com.garmedor.ui.actions;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.norvabex.eclipse.util.Goto;

import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Selects and reveals the next or previous delta of the view, counted from the delta at the caret
 * of the focused pane, or from the selected delta when the caret is in none. Disabled when there is
 * none in that direction.
 * <p>
 * Keys: {@code GotoDeltaAction_NEXT.} and {@code GotoDeltaAction_PREVIOUS.}; ids
 * {@code gotoNextDelta} and {@code gotoPreviousDelta}; action definition ids
 * {@code com.garmedor.ui.navigate.} plus the id.
 */
public class GotoDeltaAction extends ResourceAction implements IUpdate {

    private final Goto go;
    private final DeltaView view;

    /**
     * @param ruler whether the action is the ruler's copy; both copies act alike
     */
    public GotoDeltaAction(ResourceBundle bundle, Goto go, DeltaView view, boolean ruler) {
        this(bundle, "Delta", go, view);
    }

    /**
     * @param what the name of what the action goes to, in its keys and id
     */
    protected GotoDeltaAction(ResourceBundle bundle, String what, Goto go, DeltaView view) {
        // The key prefix is built from what and go: "Delta" with NEXT gives
        // "GotoDeltaAction_NEXT.".
        super(null, bundle, "Goto" + what + "Action_" + go + ".", IAction.AS_PUSH_BUTTON);
        this.go = go;
        this.view = view;
        // The id must be set first, because the definition id is built from it, e.g.
        // com.garmedor.ui.navigate.gotoNextDelta.
        setId("goto" + (go == Goto.NEXT ? "Next" : "Previous") + what);
        setActionDefinitionId("com.garmedor.ui.navigate." + getId());
    }

    /**
     * The deltas the action goes to; null for every changed one.
     */
    protected Set<com.garmedor.Delta> candidates(ITextDeltaModel model) {
        return null;
    }

    @Override
    public void update() {
        ITextDeltaModel model = model();
        // The same query as run with the flag true, so the action is enabled on the same
        // candidates and starting delta that run uses.
        setEnabled(model != null && model.gotoDelta(go, true, candidates(model), caretDelta()));
    }

    @Override
    public void run() {
        ITextDeltaModel model = model();
        if (model != null) {
            model.gotoDelta(go, false, candidates(model), caretDelta());
        }
    }

    private ITextDeltaModel model() {
        // The view's model must be a text delta model, or the cast throws; a null model gives
        // null.
        return (ITextDeltaModel) view.deltaModel();
    }

    /**
     * The delta at the caret of the focused pane, or null.
     */
    private DiffRange caretDelta() {
        Role role = view.getFocusRole();
        // With no focused pane the start is null, and the selected delta is used.
        return role == null ? null : view.getDeltaFromCursor(role);
    }
}
