package com.garmedor.text;

import com.garmedor.PrefKey;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * An ordered set of filters, each enabled or not. Besides the user's filters it may hold the
 * built-in filters of the preferences that ignore white space and line endings; those are not
 * shown, and follow their preference.
 */
public class Filters implements IFilters {

    /** The built-in filter of {@link PrefKey#C_IGNORE_WHITESPACE}. */
    public static final TextFilter WHITESPACE = new TextFilter("[^\\S\\r\\n]+", TextFilter.Target.CHARS,
            "White space", false);
    /** The built-in filter of {@link PrefKey#C_IGNORE_LINE_ENDINGS}. */
    public static final TextFilter LINE_ENDINGS = new TextFilter("\\r\\n|\\r|\\n", TextFilter.Target.CHARS,
            "Line endings", false);

    private final List<IFilter> filters = new ArrayList<>();
    /**
     * Holds only filters that are in the list; every method keeps it a subset. Lookup uses the
     * filters' equals and hashCode.
     */
    private final Set<IFilter> disabled = new HashSet<>();

    /**
     * Enables or disables the built-in filter of the preference {@code key} in {@code filters},
     * adding it when it is missing. Keys without a built-in filter are ignored.
     *
     * @param prefs the store that holds {@code key}; the caller writes the new value to it
     */
    public static void updateFilter(IFilters filters, IPreferenceStore prefs, String key, boolean enabled) {
        // The preference is matched by the key's string form.
        TextFilter builtIn = PrefKey.C_IGNORE_WHITESPACE.toString().equals(key) ? WHITESPACE
                : PrefKey.C_IGNORE_LINE_ENDINGS.toString().equals(key) ? LINE_ENDINGS : null;
        if (builtIn == null) {
            return;
        }
        // The filter is added first, because updateEnabled disables only filters already in the
        // list.
        filters.add(builtIn);
        filters.updateEnabled(builtIn, enabled);
    }

    @Override
    public synchronized List<IFilter> filters() {
        // A copy, so callers iterate without holding the lock or seeing later changes.
        return List.copyOf(filters);
    }

    @Override
    public synchronized boolean isEnabled(IFilter filter) {
        // A filter not in the list is never enabled.
        return filters.contains(filter) && !disabled.contains(filter);
    }

    @Override
    public synchronized void add(IFilter filter) {
        // No duplicates. Adding a filter already present re-enables it.
        if (!filters.contains(filter)) {
            filters.add(filter);
        }
        disabled.remove(filter);
    }

    @Override
    public synchronized void replace(IFilter oldFilter, IFilter newFilter, boolean keepEnabled) {
        // Without keepEnabled the new filter is enabled. With it, a missing old filter counts as
        // disabled.
        boolean enabled = !keepEnabled || isEnabled(oldFilter);
        int ix = filters.indexOf(oldFilter);
        if (ix < 0) {
            // When the old filter is missing, the new one is appended.
            filters.add(newFilter);
        } else {
            filters.set(ix, newFilter);
        }
        // Keeps the disabled set from holding a filter that left the list.
        disabled.remove(oldFilter);
        updateEnabled(newFilter, enabled);
    }

    @Override
    public synchronized void remove(IFilter filter) {
        filters.remove(filter);
        disabled.remove(filter);
    }

    @Override
    public synchronized void updateEnabled(IFilter filter, boolean enabled) {
        if (enabled) {
            disabled.remove(filter);
        } else if (filters.contains(filter)) {
            disabled.add(filter);
        }
    }

    @Override
    public synchronized IFilters copy() {
        Filters copy = new Filters();
        // The filter objects are shared, but the lists are separate, so later enabling or
        // disabling in one does not reach the other.
        copy.filters.addAll(filters);
        copy.disabled.addAll(disabled);
        return copy;
    }
}
