package com.garmedor.ui;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.jface.util.DialogUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * The comparison settings in a view's dashboard: check boxes bound to boolean preferences of the
 * view's input, laid out in sections side by side. Subclasses add their own sections.
 */
public class CommonPrefsExpandable extends BaseExpandable {

    /** The preference page of the text filters. */
    private static final String FILTERS_PREF_PAGE = "com.garmedor.text.TextFiltersPrefPage";

    /** The check boxes by the preference key they set. */
    public final Map<String, Button> buttons = new HashMap<>();

    /**
     * One listener serves all check boxes and takes the preference key from the button's data.
     * While prefs is null, a click changes only the box.
     */
    private final SelectionListener onSelect = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            Button btn = (Button) e.widget;
            if (prefs != null) {
                prefs.setValue((String) btn.getData(), btn.getSelection());
            }
        }
    };

    public CommonPrefsExpandable(Composite parent, int style, DeltaView view) {
        super(parent, style, view);
        setText("Settings");
    }

    /**
     * Whether separators are drawn between the sections.
     */
    public boolean showSeparators() {
        // By default there are no separators; subclasses override this to draw them.
        return false;
    }

    /**
     * Adds the section of what the comparison ignores.
     */
    public void createIgnoreSection() {
        Composite cmp = DialogUtil.createSectionComposite(client());
        DialogUtil.createSectionTitle(cmp, "Ignore", false);
        addButton(cmp, Msg.TextPrefPage_ignoreWhitespace, PrefKey.C_IGNORE_WHITESPACE);
        addButton(cmp, Msg.TextPrefPage_ignoreCharCase, PrefKey.C_IGNORE_CHAR_CASE);
        addButton(cmp, Msg.TextPrefPage_ignoreLineEndings, PrefKey.C_IGNORE_LINE_ENDINGS);
    }

    /**
     * Adds the section with the way to the filter settings.
     */
    public void createFiltersSection() {
        Composite cmp = DialogUtil.createSectionComposite(client());
        DialogUtil.createSectionTitle(cmp, "Filters", false);
        Link link = new Link(cmp, SWT.NONE);
        link.setText("<a>Edit filters...</a>");
        link.addListener(SWT.Selection, e -> PreferencesUtil
                .createPreferenceDialogOn(getShell(), FILTERS_PREF_PAGE, null, null).open());
    }

    private void addButton(Composite parent, String label, PrefKey key) {
        // The map is keyed by the key's string form, which is the form prefChanged looks up.
        String strKey = key.toString();
        // The cast requires the section composite to have a GridLayout.
        buttons.put(strKey, DialogUtil.addButton(parent, label, strKey, null,
                ((GridLayout) parent.getLayout()).numColumns, onSelect));
    }

    /**
     * Also sets the check boxes from the preferences.
     */
    @Override
    public void connect(IMvcModel model, IMvcController controller) {
        // The loop below reads prefs, so it runs only after super.connect.
        super.connect(model, controller);
        for (Map.Entry<String, Button> entry : buttons.entrySet()) {
            String key = entry.getKey();
            // keys that the input's preferences do not know belong to the text editors
            IPreferenceStore store = prefs.contains(key) ? prefs : EditorsUI.getPreferenceStore();
            entry.getValue().setSelection(store.getBoolean(key));
        }
    }

    /**
     * Shows the new value of {@code key} on its check box.
     *
     * @return true if a check box shows {@code key}
     */
    public boolean prefChanged(IPreferenceStore store, String key) {
        Button btn = buttons.get(key);
        // Keys without a box, or whose box is disposed, leave everything unchanged and return
        // false.
        if (btn == null || btn.isDisposed()) {
            return false;
        }
        btn.setSelection(store.getBoolean(key));
        return true;
    }
}
