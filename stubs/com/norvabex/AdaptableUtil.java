// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex;

import org.eclipse.core.runtime.Adapters;

/**
 * Adapter lookup for objects that may or may not be adaptable.
 */
public final class AdaptableUtil {

    private AdaptableUtil() {
    }

    /**
     * Returns {@code source} adapted to {@code adapter}: the object itself when it is an instance,
     * else what {@code IAdaptable.getAdapter} or the platform's adapter manager yields.
     *
     * @return the adapter, or null when {@code source} is null or cannot be adapted
     */
    public static <T> T getAdapter(Object source, Class<T> adapter) {
        if (source == null || adapter == null) {
            return null;
        }
        return Adapters.adapt(source, adapter, true);
    }
}
