package com.garmedor.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * A temporary store over a parent store, for a preference page: it holds its own copy of the
 * values of its keys, so that the page's controls change them without touching the parent until
 * {@link #propagate()}. {@link #load()} copies the parent's values and defaults in;
 * {@link #start()} makes it follow changes of the parent's values until {@link #stop()}. Listeners
 * of the store are told of every change of its values.
 */
public class OverlayPrefStore implements IPreferenceStore {

    /**
     * The type of the value of a key.
     */
    public enum Type {
        BOOLEAN, INT, STRING
    }

    /**
     * Shortcuts, so callers can write OverlayPrefStore.BOOLEAN rather than going through Type.
     */
    public static final Type BOOLEAN = Type.BOOLEAN;
    public static final Type INT = Type.INT;
    public static final Type STRING = Type.STRING;

    /**
     * A key that the store holds, with the type of its value.
     */
    public static class OverlayKey {

        private final Type type;
        private final String key;

        public OverlayKey(Type type, String key) {
            this.type = type;
            this.key = key;
        }
    }

    private final IPreferenceStore parent;
    private final OverlayKey[] keys;
    /**
     * Holds the page's copy of the values and defaults; the parent sees them only through
     * propagate().
     */
    private final PreferenceStore store = new PreferenceStore();

    /**
     * One instance serves both start() and stop(). Each evaluation of a method reference may give
     * a new object, and removal needs the one that was added.
     */
    private final IPropertyChangeListener onParent = this::parentChanged;

    public OverlayPrefStore(IPreferenceStore parent, OverlayKey[] keys) {
        this.parent = parent;
        this.keys = keys;
    }

    private void parentChanged(PropertyChangeEvent e) {
        // Changes of parent keys outside keys are ignored.
        OverlayKey key = find(e.getProperty());
        if (key != null) {
            copyValue(key, parent, store);
        }
    }

    private OverlayKey find(String name) {
        for (OverlayKey key : keys) {
            if (key.key.equals(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Sets the value of {@code key} in {@code target} to that of {@code origin}; a default value
     * of {@code origin} makes the target's value its default.
     */
    private static void copyValue(OverlayKey key, IPreferenceStore origin, IPreferenceStore target) {
        // A default is copied as a reset to default, so the target keeps following its own default
        // value. A target already at its default is left untouched.
        if (origin.isDefault(key.key)) {
            if (!target.isDefault(key.key)) {
                target.setToDefault(key.key);
            }
            return;
        }
        // STRING and any other type go through getString.
        switch (key.type) {
            case BOOLEAN:
                target.setValue(key.key, origin.getBoolean(key.key));
                break;
            case INT:
                target.setValue(key.key, origin.getInt(key.key));
                break;
            default:
                target.setValue(key.key, origin.getString(key.key));
                break;
        }
    }

    /**
     * Copies the defaults and the values of the keys from the parent.
     */
    public void load() {
        for (OverlayKey key : keys) {
            switch (key.type) {
                case BOOLEAN:
                    // The defaults must be set before copyValue, which checks and resets values
                    // against this store's defaults.
                    store.setDefault(key.key, parent.getDefaultBoolean(key.key));
                    break;
                case INT:
                    store.setDefault(key.key, parent.getDefaultInt(key.key));
                    break;
                default:
                    store.setDefault(key.key, parent.getDefaultString(key.key));
                    break;
            }
            copyValue(key, parent, store);
        }
    }

    /**
     * Sets the values of the keys to their defaults.
     */
    public void loadDefaults() {
        for (OverlayKey key : keys) {
            // Affects only this store; the parent keeps its values until propagate().
            store.setToDefault(key.key);
        }
    }

    /**
     * Copies the values of the keys to the parent.
     */
    public void propagate() {
        for (OverlayKey key : keys) {
            // Values at their default in this store reset the parent's to the parent's default.
            copyValue(key, store, parent);
        }
    }

    /**
     * Starts following the changes of the parent's values.
     */
    public void start() {
        parent.addPropertyChangeListener(onParent);
    }

    /**
     * Stops following the changes of the parent's values.
     */
    public void stop() {
        parent.removePropertyChangeListener(onParent);
    }

    @Override
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        // Listeners hear changes made through the page and, between start() and stop(), those
        // copied from the parent.
        store.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        store.removePropertyChangeListener(listener);
    }

    @Override
    public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
        store.firePropertyChangeEvent(name, oldValue, newValue);
    }

    /**
     * Every read and write below goes to this store's own copy. Names outside keys can be set here
     * but are never copied to the parent.
     */
    @Override
    public boolean contains(String name) {
        return store.contains(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return store.getBoolean(name);
    }

    @Override
    public boolean getDefaultBoolean(String name) {
        return store.getDefaultBoolean(name);
    }

    @Override
    public double getDefaultDouble(String name) {
        return store.getDefaultDouble(name);
    }

    @Override
    public float getDefaultFloat(String name) {
        return store.getDefaultFloat(name);
    }

    @Override
    public int getDefaultInt(String name) {
        return store.getDefaultInt(name);
    }

    @Override
    public long getDefaultLong(String name) {
        return store.getDefaultLong(name);
    }

    @Override
    public String getDefaultString(String name) {
        return store.getDefaultString(name);
    }

    @Override
    public double getDouble(String name) {
        return store.getDouble(name);
    }

    @Override
    public float getFloat(String name) {
        return store.getFloat(name);
    }

    @Override
    public int getInt(String name) {
        return store.getInt(name);
    }

    @Override
    public long getLong(String name) {
        return store.getLong(name);
    }

    @Override
    public String getString(String name) {
        return store.getString(name);
    }

    @Override
    public boolean isDefault(String name) {
        return store.isDefault(name);
    }

    @Override
    public boolean needsSaving() {
        return store.needsSaving();
    }

    @Override
    public void putValue(String name, String value) {
        store.putValue(name, value);
    }

    @Override
    public void setDefault(String name, double value) {
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, float value) {
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, int value) {
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, long value) {
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, String value) {
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, boolean value) {
        store.setDefault(name, value);
    }

    @Override
    public void setToDefault(String name) {
        store.setToDefault(name);
    }

    @Override
    public void setValue(String name, double value) {
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, float value) {
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, int value) {
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, long value) {
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, String value) {
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, boolean value) {
        store.setValue(name, value);
    }
}
