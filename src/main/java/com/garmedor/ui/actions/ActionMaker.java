package com.garmedor.ui.actions;

import org.eclipse.ui.actions.ActionFactory;

/**
 * The workbench's global actions that the panes' editors handle themselves.
 */
public enum ActionMaker {
    UNDO(ActionFactory.UNDO),
    REDO(ActionFactory.REDO);

    private final ActionFactory factory;

    ActionMaker(ActionFactory factory) {
        this.factory = factory;
    }

    /**
     * The id of the global action, the id its handler is set under.
     */
    public String getId() {
        // The workbench's id for the action, the one a global action handler is set under.
        return factory.getId();
    }
}
