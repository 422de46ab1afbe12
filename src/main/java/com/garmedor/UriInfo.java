package com.garmedor;

import com.norvabex.io.TextEncoding;
import com.norvabex.io.UriInfoKey;

import java.util.Locale;

/**
 * What is known of a compared file: its URI, the encoding, line ending and locale it is read and
 * written with (null when not chosen), and the last error met on it. Immutable; the clone methods
 * give changed copies.
 */
public final class UriInfo {

    /**
     * The parts of a URI info that {@link com.garmedor.interfaces.IDeltaDoc#updateUriInfo} changes.
     */
    public enum Field {
        ENCODING, LINE_ENDING, LOCALE, ALL
    }

    private final String uri;
    private final TextEncoding textEncoding;
    private final String lineEnding;
    private final Locale locale;
    private final Throwable error;

    /**
     * @param uri the file's URI or path; null or empty for no file
     */
    public UriInfo(String uri) {
        // Null becomes empty, so uri is never null and isEmpty and toString need no null check.
        this(uri == null ? "" : uri, null, null, null, null);
    }

    private UriInfo(String uri, TextEncoding textEncoding, String lineEnding, Locale locale, Throwable error) {
        this.uri = uri;
        this.textEncoding = textEncoding;
        this.lineEnding = lineEnding;
        this.locale = locale;
        this.error = error;
    }

    public String uri() {
        return uri;
    }

    public TextEncoding textEncoding() {
        return textEncoding;
    }

    public String lineEnding() {
        return lineEnding;
    }

    public Locale locale() {
        return locale;
    }

    /**
     * The last error met reading or writing the file, or null.
     */
    public Throwable error() {
        return error;
    }

    /**
     * True when there is no file.
     */
    public boolean isEmpty() {
        return uri.isEmpty();
    }

    /**
     * The value of {@code key}, or {@code defaultValue} when it is not set.
     */
    public Object property(UriInfoKey key, Object defaultValue) {
        // Every key other than LOCALE gives the line ending. The encoding cannot be read here.
        Object value = key == UriInfoKey.LOCALE ? locale : lineEnding;
        return value != null ? value : defaultValue;
    }

    public UriInfo cloneUpdateEncoding(TextEncoding textEncoding) {
        return new UriInfo(uri, textEncoding, lineEnding, locale, error);
    }

    /**
     * A copy with another URI.
     *
     * @param keepError whether the copy keeps the error; otherwise it has none
     */
    public UriInfo cloneUpdateUri(String uri, boolean keepError) {
        // The URI is normalized as in the public constructor. Encoding, line ending and locale
        // carry over.
        return new UriInfo(uri == null ? "" : uri, textEncoding, lineEnding, locale, keepError ? error : null);
    }

    public UriInfo cloneUpdateError(Throwable error) {
        return new UriInfo(uri, textEncoding, lineEnding, locale, error);
    }

    /**
     * A copy with {@code field} set to {@code value}: a TextEncoding, line ending String, Locale, or
     * for {@link Field#ALL} the UriInfo itself.
     */
    public UriInfo cloneUpdate(Field field, Object value) {
        // value must match field, or the cast throws ClassCastException. A null value is passed
        // through and clears that field.
        switch (field) {
            case ENCODING:
                return cloneUpdateEncoding((TextEncoding) value);
            case LINE_ENDING:
                return new UriInfo(uri, textEncoding, (String) value, locale, error);
            case LOCALE:
                return new UriInfo(uri, textEncoding, lineEnding, (Locale) value, error);
            default:
                // ALL returns value as the whole new info, not a copy of this one.
                return (UriInfo) value;
        }
    }

    @Override
    public String toString() {
        return uri;
    }
}
