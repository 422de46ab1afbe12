/*
 * Common base for these preference pages. A subclass assigns overlayPrefs an OverlayPrefStore with
 * its keys and then calls createContents here, which builds its controls, loads and starts the
 * store and fills the widgets from it. Button clicks flow through onSelect into overlayPrefs and
 * then to selectionChanged. performOk compares the overlay and underlying values for whitespace
 * and line endings, updates the active filters for those that changed, then propagates and saves
 * application state. performDefaults reloads defaults into the overlay, and dispose stops it.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IFilters;
import com.garmedor.text.Filters;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.PrefProviderPage;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.util.OS;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

abstract class BasePrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {
    /**
     * One listener serves every button; a default selection is handled exactly like a normal one.
     */
    protected final SelectionListener onSelect = new SelectionListener() {
        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
        };

        @Override
        public void widgetSelected(SelectionEvent e) {
            Button btn = (Button) e.widget;
            // The cast expects each button's data to be its preference key string, as set through
            // DialogUtil.addButton.
            String key = (String) btn.getData();
            boolean selection = btn.getSelection();

            // The value is written first, so a subclass's selectionChanged already sees the new
            // value in the store.
            overlayPrefs.setValue(key, selection);

            selectionChanged(key, selection);
        }
    };

    protected OverlayPrefStore overlayPrefs;

    /**
     * Filters come from the session view's input when a session view exists, otherwise from the
     * application's default TEXT filters.
     */
    private IFilters activeFilters() {
        DeltaView view = sessionView();
        if (view != null)
            return view.getInput().filters();
        else
            return App.instance().filterBoss().getDefaultFilters(DocType.TEXT);
    }

    protected Button addCheckBox(Composite parent, String label, PrefKey key) {
        return DialogUtil.addButton(parent, label, key.toString(), null, 2, onSelect);
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite cmpPage = DialogUtil.createPageComposite(parent);

        // Subclass controls must exist before the store is loaded and the widgets are initialised
        // from it.
        createControls(cmpPage);

        Dialog.applyDialogFont(cmpPage);

        // Relies on the subclass having assigned overlayPrefs before calling this method.
        overlayPrefs.load();
        overlayPrefs.start();

        DialogUtil.initializeFromPrefsAndNotify(getControl(), overlayPrefs);

        return cmpPage;
    }

    protected abstract void createControls(Composite parent);

    @Override
    public void dispose() {
        // The null check covers a page disposed before its store was created; the store is stopped
        // before the reference is dropped.
        if (overlayPrefs != null) {
            overlayPrefs.stop();
            overlayPrefs = null;
        }

        super.dispose();
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();

        // Loads defaults into the overlay, then refreshes the widgets from it.
        overlayPrefs.loadDefaults();

        DialogUtil.initializeFromPrefsAndNotify(getControl(), overlayPrefs);

        App.instance().stateBoss().saveState();
    }

    @Override
    public boolean performOk() {
        if (OS.OSX) {
            // Without this, a value typed into a focused Spinner on macOS could be missed when the
            // preferences are read below. Each readAndDispatch processes the posted Tab event
            // right away.
            Display display = UiUtil.display();

            Control focusControl = display.getFocusControl();
            if (focusControl instanceof Spinner) {
                // post keystroke to spinner, so that the focusLost is fired

                Event event = new Event();
                event.keyCode = SWT.TAB;
                event.type = SWT.KeyDown;
                display.post(event);
                display.readAndDispatch();

                event.type = SWT.KeyUp;
                display.post(event);
                display.readAndDispatch();
            }
        }

        IPreferenceStore prefs = doGetPreferenceStore();
        IFilters filters = activeFilters();

        String whitespace = PrefKey.C_IGNORE_WHITESPACE.toString();
        boolean enabled = overlayPrefs.getBoolean(whitespace);
        // Filters change only when the overlay differs from the stored value; for example, stored
        // false and box ticked gives updateFilter(..., true).
        if (enabled != prefs.getBoolean(whitespace)) {
            Filters.updateFilter(filters, prefs, whitespace, enabled);
        }

        String lineEndings = PrefKey.C_IGNORE_LINE_ENDINGS.toString();
        enabled = overlayPrefs.getBoolean(lineEndings);
        // Same comparison, applied to the line-endings key.
        if (prefs.getBoolean(lineEndings) != overlayPrefs.getBoolean(lineEndings)) {
            Filters.updateFilter(filters, prefs, lineEndings, enabled);
        }

        // Comes after both comparisons because they need prefs to still hold the old values.
        overlayPrefs.propagate();

        App.instance().stateBoss().saveState();

        return true;
    }

    /**
     * No-op hook; subclasses override it to enable or disable dependent widgets.
     */
    protected void selectionChanged(String key, boolean selection) {
    }
}
