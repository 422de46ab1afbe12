// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.util;

/**
 * Argument checks.
 */
public final class Checker {

    private Checker() {
    }

    /**
     * Returns {@code value}, or throws when it is null.
     *
     * @param name the argument's name, used in the message
     * @throws NullPointerException when {@code value} is null
     */
    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }
}
