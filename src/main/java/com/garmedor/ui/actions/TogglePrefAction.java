/*
 * Ties a check-box action to one boolean preference: the box starts checked as the store's value
 * under the key, and each run writes its check state back.
 */
package com.garmedor.ui.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A check box that shows and toggles a boolean preference.
 */
public class TogglePrefAction extends ResourceAction {

    private final IPreferenceStore store;
    private final String key;

    public TogglePrefAction(ResourceBundle bundle, String prefix, IPreferenceStore store, String key) {
        super(null, bundle, prefix, IAction.AS_CHECK_BOX);
        this.store = store;
        this.key = key;
        setChecked(store.getBoolean(key));
    }

    @Override
    public void run() {
        // Writes the state as it stands when run; the store is read only once, in the constructor.
        store.setValue(key, isChecked());
    }
}
