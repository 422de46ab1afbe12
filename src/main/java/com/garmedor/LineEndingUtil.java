package com.garmedor;

/**
 * Names of line endings, as documents and preferences store them.
 */
public final class LineEndingUtil {

    private LineEndingUtil() {
    }

    /**
     * The name of {@code ending}: CRLF, LF or CR; any other text is returned as it is.
     */
    public static String nameFromEnding(String ending) {
        // A switch on a null String throws NullPointerException, so ending must not be null.
        switch (ending) {
            case "\r\n":
                return "CRLF"; //$NON-NLS-1$
            case "\n":
                return "LF"; //$NON-NLS-1$
            case "\r":
                return "CR"; //$NON-NLS-1$
            default:
                return ending;
        }
    }
}
