package com.garmedor.ui;

import com.garmedor.PrefKey;
import com.norvabex.io.TextEncoding;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Chooses what text is read and written with: a charset, or a locale. One drop-down or list offers
 * the platform's charsets, then the locales. The choice is loaded from and saved to the preferences
 * {@link PrefKey#T_USE_LOCALE}, {@link PrefKey#T_ENCODING_CHARSET} and
 * {@link PrefKey#T_ENCODING_LOCALE}. {@link SWT#Selection} listeners of the chooser are told when
 * the user selects an entry.
 */
public class EncodingChooser extends Composite {

    /** Entries shown in a list without scrolling. */
    private static final int LIST_LINES = 12;

    private final IPreferenceStore prefs;
    private final boolean saveOnSelect;
    private final List<Charset> charsets;
    private final List<Locale> locales;

    /** The drop-down, or null when the entries are in {@link #list}. */
    private final Combo combo;
    private final org.eclipse.swt.widgets.List list;

    /** The encoding last given to {@link #setSelectedEncoding(TextEncoding)}, or null. */
    private TextEncoding received;

    /**
     * Makes a chooser that shows the choice of {@code prefs}.
     *
     * @param style the style of the drop-down or list
     * @param dropDown whether the entries are offered in a drop-down, else in a list
     * @param saveOnSelect whether each selection is saved to {@code prefs} at once, else only by
     *        {@link #toPrefs()}
     */
    public EncodingChooser(Composite parent, int style, boolean dropDown, boolean saveOnSelect,
            IPreferenceStore prefs) {
        super(parent, SWT.NONE);
        this.prefs = prefs;
        this.saveOnSelect = saveOnSelect;
        GridLayoutFactory.fillDefaults().applyTo(this);

        // Entry indices are charsets first, then locales, and every index lookup below relies on
        // this order. availableCharsets is sorted by name.
        charsets = new ArrayList<>(Charset.availableCharsets().values());
        // Locales with an empty display name are left out, since they would give an empty entry.
        locales = Arrays.stream(Locale.getAvailableLocales())
                .filter(locale -> !locale.getDisplayName().isEmpty())
                .sorted(Comparator.comparing(Locale::getDisplayName))
                .collect(Collectors.toList());
        String[] items = new String[charsets.size() + locales.size()];
        for (int ix = 0; ix < items.length; ix++) {
            items[ix] = ix < charsets.size() ? charsets.get(ix).name()
                    : NLS.bind(UIMsg.EncodingChooser_locale, locales.get(ix - charsets.size()).getDisplayName());
        }

        Control widget;
        if (dropDown) {
            combo = new Combo(this, style);
            combo.setItems(items);
            combo.setVisibleItemCount(LIST_LINES);
            list = null;
            widget = combo;
            GridDataFactory.fillDefaults().grab(true, false).applyTo(combo);
        } else {
            list = new org.eclipse.swt.widgets.List(this, style | SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
            list.setItems(items);
            combo = null;
            widget = list;
            // Tall enough for LIST_LINES entries without scrolling.
            GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, LIST_LINES * list.getItemHeight())
                    .applyTo(list);
        }
        widget.addListener(SWT.Selection, e -> {
            // Saved before listeners are told, so a listener reading the preferences sees the new
            // choice.
            if (this.saveOnSelect) {
                toPrefs();
            }
            // Selections of the inner widget are passed on as events of the chooser itself.
            notifyListeners(SWT.Selection, new Event());
        });
        // Runs last, once the widget and both lists exist.
        reload();
    }

    /**
     * The index of the selected entry, or -1 when none is selected.
     */
    public int getSelectionIndex() {
        return combo != null ? combo.getSelectionIndex() : list.getSelectionIndex();
    }

    /**
     * True when {@code index} is that of an entry: a charset or a locale.
     */
    public boolean isValidSelection(int index) {
        return index >= 0 && index < charsets.size() + locales.size();
    }

    /**
     * True when a charset is selected (rather than a locale or nothing).
     */
    public boolean isCharsetSelected() {
        int index = getSelectionIndex();
        return index >= 0 && index < charsets.size();
    }

    /**
     * The selected charset as an encoding, or null when no charset is selected.
     *
     * @param keepBom whether the encoding writes a byte order mark when the one last given to
     *        {@link #setSelectedEncoding(TextEncoding)} has the same charset and writes one;
     *        otherwise it writes none
     */
    public TextEncoding getSelectedEncoding(boolean keepBom) {
        if (!isCharsetSelected()) {
            return null;
        }
        Charset charset = charsets.get(getSelectionIndex());
        // The BOM is kept only when the last given encoding had one and names the same charset, by
        // its name or an alias.
        boolean withBom = keepBom && received != null && received.bom() != null
                && isNamed(charset, received.charset());
        return new TextEncoding(charset.name(), withBom);
    }

    /**
     * Selects the charset of {@code encoding} (by its name or an alias); the selection stays when
     * the platform lacks that charset.
     */
    public void setSelectedEncoding(TextEncoding encoding) {
        // Remembered even when its charset is not offered, so keepBom still compares against it.
        received = encoding;
        selectCharset(encoding.charset());
    }

    /**
     * The selected locale, or null when no locale is selected.
     */
    public Locale getSelectedLocale() {
        int index = getSelectionIndex();
        // No selection is -1, which is below charsets.size() and so gives null.
        return index >= charsets.size() ? locales.get(index - charsets.size()) : null;
    }

    /**
     * Selects {@code locale}; the selection stays when it is not offered.
     */
    public void setSelectedLocale(Locale locale) {
        // Found by equals, so only an offered locale equal in every field matches.
        int index = locales.indexOf(locale);
        if (index >= 0) {
            select(charsets.size() + index);
        }
    }

    /**
     * Saves the selected charset or locale to the preferences; nothing when no entry is selected.
     */
    public void toPrefs() {
        if (isCharsetSelected()) {
            prefs.setValue(PrefKey.T_USE_LOCALE.toString(), false);
            prefs.setValue(PrefKey.T_ENCODING_CHARSET.toString(), charsets.get(getSelectionIndex()).name());
        } else if (getSelectedLocale() != null) {
            prefs.setValue(PrefKey.T_USE_LOCALE.toString(), true);
            prefs.setValue(PrefKey.T_ENCODING_LOCALE.toString(), getSelectedLocale().toLanguageTag());
        }
    }

    /**
     * Selects the choice that the preferences hold.
     */
    public void reload() {
        select(prefs.getBoolean(PrefKey.T_USE_LOCALE.toString()), prefs.getString(PrefKey.T_ENCODING_CHARSET.toString()),
                prefs.getString(PrefKey.T_ENCODING_LOCALE.toString()));
    }

    /**
     * Selects the default choice of the preferences.
     */
    public void performDefaults() {
        select(prefs.getDefaultBoolean(PrefKey.T_USE_LOCALE.toString()),
                prefs.getDefaultString(PrefKey.T_ENCODING_CHARSET.toString()),
                prefs.getDefaultString(PrefKey.T_ENCODING_LOCALE.toString()));
    }

    /**
     * Selects the locale of {@code localeTag} (the platform's when empty) when {@code useLocale},
     * else {@code charset} (the platform's when empty).
     */
    private void select(boolean useLocale, String charset, String localeTag) {
        if (useLocale) {
            setSelectedLocale(localeTag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(localeTag));
        } else {
            // A blank name falls back to the platform's charset; surrounding spaces are ignored.
            selectCharset(charset.isBlank() ? Charset.defaultCharset().name() : charset.trim());
        }
    }

    private void selectCharset(String name) {
        for (int ix = 0; ix < charsets.size(); ix++) {
            if (isNamed(charsets.get(ix), name)) {
                select(ix);
                return;
            }
        }
    }

    /**
     * True when {@code name} is the name or an alias of {@code charset}.
     */
    private static boolean isNamed(Charset charset, String name) {
        // Names and aliases are compared ignoring case, so utf-8 matches UTF-8.
        return charset.name().equalsIgnoreCase(name) || charset.aliases().stream().anyMatch(name::equalsIgnoreCase);
    }

    private void select(int index) {
        if (combo != null) {
            combo.select(index);
        } else {
            list.setSelection(index);
            // Scrolls the list so the selected entry is in sight.
            list.showSelection();
        }
    }
}
