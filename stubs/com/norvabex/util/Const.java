// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.util;

/**
 * Shared constants.
 */
public final class Const {

    /** The line ending of the running platform, used to break lines in messages and tool tips. */
    public static final String LINE_ENDING = System.lineSeparator();

    private Const() {
    }
}
