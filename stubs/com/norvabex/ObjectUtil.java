// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex;

import java.util.Objects;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * True when both are null or {@code a.equals(b)}.
     */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
