package com.garmedor.ui;

import com.garmedor.PrefKey;

import java.util.Locale;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Chooses the line ending text is written with: the default (empty), or CRLF, LF or CR. The choice
 * is loaded from and saved to the preference {@link PrefKey#T_LINE_ENDING}, as the ending's name.
 * {@link SWT#Selection} listeners of the chooser are told when the user selects an entry.
 */
public class LineEndingChooser extends Composite {

    /** The values of the entries: empty for the default, else the names of the endings. */
    private static final String[] NAMES = { "", "CRLF", "LF", "CR" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private final IPreferenceStore prefs;
    private final boolean saveOnSelect;

    /** The drop-down, or null when the entries are in {@link #list}. */
    private final Combo combo;
    private final org.eclipse.swt.widgets.List list;

    /**
     * Makes a chooser that shows the line ending of {@code prefs}.
     *
     * @param style the style of the drop-down or list
     * @param dropDown whether the entries are offered in a drop-down, else in a list
     * @param saveOnSelect whether each selection is saved to {@code prefs} at once, else only by
     *        {@link #saveToPreferences()}
     */
    public LineEndingChooser(Composite parent, int style, boolean dropDown, boolean saveOnSelect,
            IPreferenceStore prefs) {
        super(parent, SWT.NONE);
        this.prefs = prefs;
        this.saveOnSelect = saveOnSelect;
        GridLayoutFactory.fillDefaults().applyTo(this);

        // The entries must stay in the order of NAMES and of the indices in setSelectedLineEnding:
        // default, CRLF, LF, CR.
        String[] items = { UIMsg.LineEndingChooser_default, UIMsg.LineEndingChooser_windows,
                UIMsg.LineEndingChooser_unix, UIMsg.LineEndingChooser_macOS9 };
        Control widget;
        if (dropDown) {
            combo = new Combo(this, style);
            combo.setItems(items);
            list = null;
            widget = combo;
        } else {
            list = new org.eclipse.swt.widgets.List(this, style | SWT.SINGLE | SWT.BORDER);
            list.setItems(items);
            combo = null;
            widget = list;
        }
        // The widget grows only sideways; a list does not take extra height.
        GridDataFactory.fillDefaults().grab(true, false).applyTo(widget);
        widget.addListener(SWT.Selection, e -> {
            // Saved before listeners are told, so they read the new value from the preferences.
            if (this.saveOnSelect) {
                saveToPreferences();
            }
            notifyListeners(SWT.Selection, new Event());
        });
        // An empty, unknown or null stored value selects the default entry.
        setSelectedLineEnding(prefs.getString(PrefKey.T_LINE_ENDING.toString()));
    }

    /**
     * The name of the selected line ending (CRLF, LF or CR), or the empty string for the default.
     */
    public String getSelectedLineEnding() {
        int index = combo != null ? combo.getSelectionIndex() : list.getSelectionIndex();
        // No selection (-1) reads as the default rather than failing on NAMES[-1].
        return NAMES[Math.max(index, 0)];
    }

    /**
     * Selects {@code lineEnding}: the ending itself, or its name (CRLF, LF, CR, or Windows, Unix,
     * MacOS9); anything else, and null, selects the default.
     */
    public void setSelectedLineEnding(String lineEnding) {
        int index = 0;
        // Upper-cased with Locale.ROOT so that a locale's case rules cannot alter the letters
        // being matched. The control characters of the endings themselves are unchanged by it.
        switch (lineEnding == null ? "" : lineEnding.toUpperCase(Locale.ROOT)) { //$NON-NLS-1$
            case "\r\n": //$NON-NLS-1$
            case "CRLF": //$NON-NLS-1$
            case "WINDOWS": //$NON-NLS-1$
                index = 1;
                break;
            case "\n": //$NON-NLS-1$
            case "LF": //$NON-NLS-1$
            case "UNIX": //$NON-NLS-1$
                index = 2;
                break;
            case "\r": //$NON-NLS-1$
            case "CR": //$NON-NLS-1$
            case "MACOS9": //$NON-NLS-1$
                index = 3;
                break;
            default:
                break;
        }
        if (combo != null) {
            combo.select(index);
        } else {
            list.setSelection(index);
        }
    }

    /**
     * Selects the default line ending of the preferences.
     */
    public void performDefaults() {
        setSelectedLineEnding(prefs.getDefaultString(PrefKey.T_LINE_ENDING.toString()));
    }

    /**
     * Saves the selected line ending to the preferences.
     */
    public void saveToPreferences() {
        // The stored value is a name from NAMES, empty for the default, which
        // setSelectedLineEnding reads back.
        prefs.setValue(PrefKey.T_LINE_ENDING.toString(), getSelectedLineEnding());
    }
}
