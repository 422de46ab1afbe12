// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.jface.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Layout helpers for dialogs and preference pages built on grid layouts, and the binding of
 * preference controls: a control whose data is a preference key (a String) shows that key's value.
 */
public final class DialogUtil {

    /** Data key of the second button of a two-choice pair; its value is the first button. */
    private static final String OPPOSITE_OF = DialogUtil.class.getName() + ".oppositeOf";

    /** Indent of an indented composite, in horizontal dialog units. */
    private static final int INDENT_DLUS = 10;

    private DialogUtil() {
    }

    /**
     * Layout data that fills and grabs both directions.
     */
    public static GridData createFillGridData() {
        return GridDataFactory.fillDefaults().grab(true, true).create();
    }

    /**
     * A grid layout.
     *
     * @param numColumns the number of columns
     * @param marginWidth the left and right margins
     * @param marginHeight the top and bottom margins
     * @param spacing the horizontal and vertical spacing between cells
     */
    public static GridLayout createGridLayout(int numColumns, int marginWidth, int marginHeight, int spacing) {
        return GridLayoutFactory.fillDefaults().numColumns(numColumns).margins(marginWidth, marginHeight)
                .spacing(spacing, spacing).create();
    }

    /**
     * The composite of a page's content: one column without margins, filling the parent's width.
     * Callers may change its {@link GridLayout}.
     */
    public static Composite createPageComposite(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(1).applyTo(cmp);
        GridDataFactory.fillDefaults().grab(true, false).span(horizontalSpan(parent), 1).applyTo(cmp);
        Dialog.applyDialogFont(cmp);
        return cmp;
    }

    /**
     * A composite without margins that spans {@code hSpan} columns of the parent.
     *
     * @param grabVertical whether it grabs the excess vertical space
     */
    public static Composite createComposite(Composite parent, int numColumns, int hSpan, boolean grabVertical) {
        Composite cmp = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(numColumns).applyTo(cmp);
        GridDataFactory.fillDefaults().grab(true, grabVertical).span(hSpan, 1).applyTo(cmp);
        return cmp;
    }

    /**
     * Like {@link #createComposite(Composite, int, int, boolean)}, indented from the left, for
     * controls that depend on the control above them.
     */
    public static Composite createIndentComposite(Composite parent, int numColumns, int hSpan) {
        Composite cmp = createComposite(parent, numColumns, hSpan, false);
        ((GridData) cmp.getLayoutData()).horizontalIndent = convertHorizontalDLUsToPixels(parent, INDENT_DLUS);
        return cmp;
    }

    /**
     * One section (a column) of a panel that lays its sections out side by side.
     */
    public static Composite createSectionComposite(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(1).applyTo(cmp);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(cmp);
        return cmp;
    }

    /**
     * A bold title over a section, spanning all columns of the parent.
     *
     * @param separator whether a horizontal line follows the title
     */
    public static void createSectionTitle(Composite parent, String title, boolean separator) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(title);
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
        GridDataFactory.fillDefaults().grab(true, false).span(horizontalSpan(parent), 1).applyTo(label);
        if (separator) {
            Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridDataFactory.fillDefaults().grab(true, false).span(horizontalSpan(parent), 1).applyTo(line);
        }
    }

    /**
     * Adds a check box bound to a boolean preference: its data is {@code key}, so
     * {@link #initializeFromPrefsAndNotify(Control, IPreferenceStore)} sets it and the listener
     * reads the key from it. With {@code falseLabel}, two radio buttons are made instead: the
     * first ({@code label}, returned) selected when the preference is true, the second
     * ({@code falseLabel}) when it is false; only the first carries the key and the listener, which
     * SWT also notifies when the second is chosen and the first is deselected.
     *
     * @param falseLabel the label of the choice for false, or null for a check box
     * @param hSpan the number of columns the button spans
     * @return the check box, or the radio button for true
     */
    public static Button addButton(Composite parent, String label, String key, String falseLabel, int hSpan,
            SelectionListener listener) {
        Button button = new Button(parent, falseLabel == null ? SWT.CHECK : SWT.RADIO);
        button.setText(label);
        button.setData(key);
        GridDataFactory.swtDefaults().span(hSpan, 1).applyTo(button);
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        if (falseLabel != null) {
            Button opposite = new Button(parent, SWT.RADIO);
            opposite.setText(falseLabel);
            opposite.setData(OPPOSITE_OF, button);
            GridDataFactory.swtDefaults().span(hSpan, 1).applyTo(opposite);
        }
        return button;
    }

    /**
     * Sets every control under {@code root} whose data is a preference key to the key's value in
     * {@code prefs} (buttons to the boolean, spinners to the int value), then notifies its
     * selection listeners so that dependent controls follow.
     */
    public static void initializeFromPrefsAndNotify(Control root, IPreferenceStore prefs) {
        if (root == null || root.isDisposed() || prefs == null) {
            return;
        }
        Object data = root.getData();
        if (root instanceof Button) {
            Button button = (Button) root;
            Object opposite = button.getData(OPPOSITE_OF);
            if (data instanceof String) {
                button.setSelection(prefs.getBoolean((String) data));
                notifySelection(button);
            } else if (opposite instanceof Button && ((Button) opposite).getData() instanceof String) {
                button.setSelection(!prefs.getBoolean((String) ((Button) opposite).getData()));
            }
        } else if (root instanceof Spinner && data instanceof String) {
            ((Spinner) root).setSelection(prefs.getInt((String) data));
            notifySelection(root);
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                initializeFromPrefsAndNotify(child, prefs);
            }
        }
    }

    /**
     * Adds an empty line spanning all columns of the parent.
     */
    public static void insertSpace(Composite parent) {
        insertSpace(parent, false);
    }

    /**
     * Adds an empty line spanning all columns of the parent.
     *
     * @param large whether the space is twice the usual height
     */
    public static void insertSpace(Composite parent, boolean large) {
        Label space = new Label(parent, SWT.NONE);
        GridData gd = GridDataFactory.fillDefaults().grab(true, false).span(horizontalSpan(parent), 1).create();
        if (large) {
            gd.heightHint = 2 * space.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        }
        space.setLayoutData(gd);
    }

    private static void notifySelection(Control control) {
        Event event = new Event();
        event.widget = control;
        control.notifyListeners(SWT.Selection, event);
    }

    /** All columns of the parent's grid layout, or 1. */
    private static int horizontalSpan(Composite parent) {
        return parent.getLayout() instanceof GridLayout ? Math.max(1, ((GridLayout) parent.getLayout()).numColumns) : 1;
    }

    private static int convertHorizontalDLUsToPixels(Control control, int dlus) {
        GC gc = new GC(control);
        try {
            gc.setFont(JFaceResources.getDialogFont());
            FontMetrics metrics = gc.getFontMetrics();
            return Dialog.convertHorizontalDLUsToPixels(metrics, dlus);
        } finally {
            gc.dispose();
        }
    }
}
