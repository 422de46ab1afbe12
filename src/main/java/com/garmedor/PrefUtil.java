package com.garmedor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * The global preferences, and the preferences of single comparisons that fall back to them.
 */
public final class PrefUtil {

    /**
     * Created on the first call, under the class lock. Every later call shares this one instance.
     */
    private static PreferenceStore globalPrefs;

    private PrefUtil() {
    }

    /**
     * The preferences of every comparison, with the defaults of {@link PrefKey}, kept in the file
     * {@code preferences.properties} of the {@link StateBoss}, which loads and saves them.
     */
    public static synchronized IPreferenceStore getGlobalPrefs() {
        if (globalPrefs == null) {
            Path file = StateBoss.stateDir().resolve(StateBoss.PREFS_FILE);
            // The state folder may not exist yet. Creating it first keeps the first save from
            // failing with NoSuchFileException.
            globalPrefs = new PreferenceStore(file.toString()) {
                @Override
                public void save() throws IOException {
                    Files.createDirectories(file.getParent());
                    super.save();
                }
            };
            // Only defaults are set here. The saved values come in later, when StateBoss loads
            // this same store.
            for (PrefKey key : PrefKey.values()) {
                putDefault(globalPrefs, key, key.defaultValue());
            }
        }
        return globalPrefs;
    }

    /**
     * New preferences for one comparison: a key not set in them has the global value, and follows
     * its changes.
     */
    public static IPreferenceStore createComparisonPrefs() {
        // The application loads the saved global values with its state; they must be in first.
        App.instance();
        // Comparison defaults are copied from the global values. If this ran before the load, they
        // would hold the enum defaults until each key changed globally.
        return new ComparisonPrefs(getGlobalPrefs());
    }

    private static void putDefault(IPreferenceStore store, PrefKey key, Object value) {
        // The value's runtime type picks the setDefault overload. Anything that is not a Boolean
        // or Integer becomes a string default.
        if (value instanceof Boolean) {
            store.setDefault(key.toString(), (Boolean) value);
        } else if (value instanceof Integer) {
            store.setDefault(key.toString(), (Integer) value);
        } else {
            store.setDefault(key.toString(), String.valueOf(value));
        }
    }

    private static Object get(IPreferenceStore store, PrefKey key) {
        // The store keeps no types, so the enum's default picks the typed getter. For
        // T_BREAK_AT_POSITION it is getInt, which gives 0 for a value that is not a number.
        Object type = key.defaultValue();
        if (type instanceof Boolean) {
            return store.getBoolean(key.toString());
        } else if (type instanceof Integer) {
            return store.getInt(key.toString());
        }
        return store.getString(key.toString());
    }

    /**
     * Preferences of one comparison. The global values are its defaults; when a global value
     * changes, listeners are told unless the comparison has set the key itself.
     */
    static final class ComparisonPrefs extends PreferenceStore {

        private final IPreferenceStore global;

        /**
         * Global changes to keys that are not PrefKeys are ignored.
         */
        private final IPropertyChangeListener onGlobal = e -> {
            PrefKey key = PrefKey.fromString(e.getProperty());
            if (key == null) {
                return;
            }
            // The old value and whether the comparison set the key itself must be read before the
            // default is replaced. Otherwise the event would carry the new value twice.
            Object oldValue = get(this, key);
            boolean ownValue = !isDefault(key.toString());
            putDefault(this, key, get(global(), key));
            // When the comparison set the key itself, its value does not change, so listeners are
            // not told.
            if (!ownValue) {
                firePropertyChangeEvent(key.toString(), oldValue, get(this, key));
            }
        };

        ComparisonPrefs(IPreferenceStore global) {
            this.global = global;
            for (PrefKey key : PrefKey.values()) {
                // Takes a snapshot of the current global values. Later changes arrive through
                // onGlobal.
                putDefault(this, key, get(global, key));
            }
            // The global store holds this listener until dispose, and with it this comparison's
            // preferences.
            global.addPropertyChangeListener(onGlobal);
        }

        private IPreferenceStore global() {
            return global;
        }

        /**
         * Does nothing: the preferences of a comparison are not kept.
         */
        @Override
        public void save() {
        }

        /**
         * Stops following the global preferences.
         */
        void dispose() {
            global.removePropertyChangeListener(onGlobal);
        }
    }
}
