// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

import java.util.Locale;
import java.util.Objects;

/**
 * A text encoding: a charset name (as {@link String#getBytes(String)} takes it) and whether a byte
 * order mark is written ahead of the text.
 */
public final class TextEncoding {

    private final String charset;
    private final boolean withBom;

    /**
     * An encoding without byte order mark.
     */
    public TextEncoding(String charset) {
        this(charset, false);
    }

    /**
     * @param charset the charset name, e.g. "UTF-8"
     * @param withBom whether a byte order mark is written ahead of the text
     */
    public TextEncoding(String charset, boolean withBom) {
        this.charset = Objects.requireNonNull(charset, "charset").trim();
        this.withBom = withBom;
    }

    /**
     * The encoding named {@code charset}, without byte order mark; null for a null or blank name.
     */
    public static TextEncoding fromCharset(String charset) {
        if (charset == null || charset.isBlank()) {
            return null;
        }
        return new TextEncoding(charset);
    }

    /**
     * The charset name.
     */
    public String charset() {
        return charset;
    }

    /**
     * The byte order mark to write ahead of the encoded text, or null when none is written.
     */
    public BomHeader bom() {
        return withBom ? BomHeader.forCharset(charset) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextEncoding)) {
            return false;
        }
        TextEncoding other = (TextEncoding) o;
        return withBom == other.withBom && charset.equalsIgnoreCase(other.charset);
    }

    @Override
    public int hashCode() {
        return charset.toUpperCase(Locale.ROOT).hashCode() * 31 + (withBom ? 1 : 0);
    }

    /**
     * The charset name, followed by " BOM" when a byte order mark is written.
     */
    @Override
    public String toString() {
        return withBom ? charset + " BOM" : charset;
    }
}
