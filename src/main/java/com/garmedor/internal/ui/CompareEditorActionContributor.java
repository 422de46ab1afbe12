package com.garmedor.internal.ui;

import java.lang.reflect.Method;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.LabelRetargetAction;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action bar contributor of the compare editor: routes the workbench's global edit actions to the
 * text editor of the pane that has the focus, and puts the comparison's navigation and merge
 * actions on the tool bar, where the controller of the focused comparison handles them.
 */
public class CompareEditorActionContributor extends EditorActionBarContributor {

    /** Ids of the controller's actions on the tool bar, with their labels before a handler is set. */
    private static final String[][] TOOL_BAR_ACTIONS = {
        { "gotoPreviousDelta", "Previous Difference" }, { "gotoNextDelta", "Next Difference" }, //$NON-NLS-1$
        { "gotoPreviousConflict", "Previous Conflict" }, { "gotoNextConflict", "Next Conflict" }, //$NON-NLS-1$
        { "gotoPreviousEdit", "Previous Edit" }, { "gotoNextEdit", "Next Edit" }, //$NON-NLS-1$
        { "mergeNonConflicts", "Merge Non-Conflicting Changes" }, //$NON-NLS-1$
    };

    /**
     * Filled in init; until then the entries are null.
     */
    private final LabelRetargetAction[] toolBarActions = new LabelRetargetAction[TOOL_BAR_ACTIONS.length];

    @Override
    public void init(IActionBars bars, IWorkbenchPage page) {
        for (int i = 0; i < toolBarActions.length; i++) {
            toolBarActions[i] = new LabelRetargetAction(TOOL_BAR_ACTIONS[i][0], TOOL_BAR_ACTIONS[i][1]);
            // Each retarget action follows part activation and takes the handler that the active
            // part set for its id.
            page.addPartListener(toolBarActions[i]);
        }
        // EditorActionBarContributor.init calls contributeToToolBar, so the actions must exist
        // first or the tool bar would get nulls.
        super.init(bars, page);
    }

    @Override
    public void contributeToToolBar(IToolBarManager toolBar) {
        for (LabelRetargetAction action : toolBarActions) {
            toolBar.add(action);
        }
    }

    @Override
    public void dispose() {
        for (LabelRetargetAction action : toolBarActions) {
            // Undoes the listener registration of init before the action goes away.
            getPage().removePartListener(action);
            action.dispose();
        }
        super.dispose();
    }

    /** The global actions that a pane's text editor handles. */
    private static final String[] GLOBAL_ACTIONS = {
        ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(), ActionFactory.CUT.getId(),
        ActionFactory.COPY.getId(), ActionFactory.PASTE.getId(), ActionFactory.DELETE.getId(),
        ActionFactory.SELECT_ALL.getId(), ActionFactory.FIND.getId(),
    };

    /**
     * Hands the global actions on to the editor's own actions, and the keys of the text editor's
     * commands (End, Home, Ctrl+Right, ...) to this editor: the panes' editors share the compare
     * editor's site, where the last one to register its actions would otherwise keep them.
     */
    public void activateEditor(ITextEditor editor) {
        setHandlers(editor);
        try {
            // AbstractTextEditor keeps this switch of its key bindings private.
            final Method activation = AbstractTextEditor.class.getDeclaredMethod("setActionActivation", boolean.class); //$NON-NLS-1$
            // The method is private, so access must be forced before the call.
            activation.setAccessible(true);
            activation.invoke(editor, true);
        } catch (ReflectiveOperationException ex) {
            // A failed lookup or call is thrown rather than leaving the pane's keys bound to
            // another editor.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Takes the global actions back from the editor.
     */
    public void deactivateEditor(ITextEditor editor) {
        // Null handlers leave the global actions disabled until the next pane's editor is
        // activated.
        setHandlers(null);
    }

    private void setHandlers(ITextEditor editor) {
        final IActionBars bars = getActionBars();
        for (String id : GLOBAL_ACTIONS) {
            bars.setGlobalActionHandler(id, editor != null ? editor.getAction(id) : null);
        }
        // Without this the menus and tool bar keep showing the previous handlers.
        bars.updateActionBars();
    }
}
