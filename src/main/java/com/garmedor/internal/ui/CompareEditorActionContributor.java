package com.garmedor.internal.ui;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action bar contributor of the compare editor: routes the workbench's global edit actions to the
 * text editor of the pane that has the focus.
 */
public class CompareEditorActionContributor extends EditorActionBarContributor {

    /** The global actions that a pane's text editor handles. */
    private static final String[] GLOBAL_ACTIONS = {
        ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(), ActionFactory.CUT.getId(),
        ActionFactory.COPY.getId(), ActionFactory.PASTE.getId(), ActionFactory.DELETE.getId(),
        ActionFactory.SELECT_ALL.getId(), ActionFactory.FIND.getId(),
    };

    /**
     * Hands the global actions on to the editor's own actions.
     */
    public void activateEditor(ITextEditor editor) {
        setHandlers(editor);
    }

    /**
     * Takes the global actions back from the editor.
     */
    public void deactivateEditor(ITextEditor editor) {
        setHandlers(null);
    }

    private void setHandlers(ITextEditor editor) {
        final IActionBars bars = getActionBars();
        for (String id : GLOBAL_ACTIONS) {
            bars.setGlobalActionHandler(id, editor != null ? editor.getAction(id) : null);
        }
        bars.updateActionBars();
    }
}
