package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;
import com.garmedor.ui.IEditIterator;
import com.garmedor.ui.UIMsg;
import com.norvabex.eclipse.util.Goto;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Moves the caret to the next or previous place the user has edited; disabled when there is none.
 * The view must be an {@link IEditIterator}.
 * <p>
 * Keys (in {@link UIMsg#constructedKeyBundle()}): {@code GotoEditAction_NEXT.} and
 * {@code GotoEditAction_PREVIOUS.}; ids {@code gotoNextEdit} and {@code gotoPreviousEdit}; action
 * definition ids {@code com.garmedor.ui.navigate.} plus the id.
 */
public class GotoEditAction extends ResourceAction implements IUpdate {

    private final Goto go;
    private final IEditIterator edits;

    public GotoEditAction(Goto go, DeltaView view) {
        // The keys are built from go, so they come from the constructed bundle, not from fields.
        super(null, UIMsg.constructedKeyBundle(), "GotoEditAction_" + go + ".", IAction.AS_PUSH_BUTTON);
        this.go = go;
        // Throws ClassCastException at construction when the view is not an IEditIterator.
        this.edits = (IEditIterator) view;
        setId(go == Goto.NEXT ? "gotoNextEdit" : "gotoPreviousEdit");
        setActionDefinitionId("com.garmedor.ui.navigate." + getId());
    }

    @Override
    public void update() {
        // Any go other than NEXT counts as previous.
        setEnabled(go == Goto.NEXT ? edits.hasNextEdit() : edits.hasPreviousEdit());
    }

    @Override
    public void run() {
        if (go == Goto.NEXT) {
            edits.nextEdit();
        } else {
            edits.previousEdit();
        }
    }
}
