package com.garmedor;

import com.garmedor.interfaces.IFilters;
import com.garmedor.text.Filters;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Keeps the default filters of each document type; every comparison starts with a copy of them.
 */
public class FilterBoss {

    private final Map<DocType, IFilters> defaults = new EnumMap<>(DocType.class);

    /**
     * The default filters of {@code docType}. They start with the built-in filters, set as the
     * global preferences say.
     */
    public synchronized IFilters getDefaultFilters(DocType docType) {
        // Built once per type under the lock. Later changes to the global preferences do not reach
        // defaults already made.
        return defaults.computeIfAbsent(docType, t -> {
            IFilters filters = new Filters();
            IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
            // Only these two global preferences are applied to the built-in filters.
            for (PrefKey key : new PrefKey[] { PrefKey.C_IGNORE_WHITESPACE, PrefKey.C_IGNORE_LINE_ENDINGS }) {
                Filters.updateFilter(filters, prefs, key.toString(), prefs.getBoolean(key.toString()));
            }
            return filters;
        });
    }

    /**
     * Replaces the default filters of {@code docType}, e.g. with the saved ones.
     */
    synchronized void setDefaultFilters(DocType docType, IFilters filters) {
        // Comparisons that already took their filters keep the ones they got.
        defaults.put(docType, filters);
    }
}
