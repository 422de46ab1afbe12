// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null or the empty string.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The string itself, or the empty string for null.
     */
    public static String makeSafe(String s) {
        return s == null ? "" : s;
    }
}
