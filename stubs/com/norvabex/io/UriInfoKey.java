// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

/**
 * Keys of the optional properties stored with a URI.
 */
public enum UriInfoKey {
    /** The {@link java.util.Locale} the text was read with. */
    LOCALE,
    /** The line ending (a {@link String}) the text is written with. */
    LINE_ENDING
}
