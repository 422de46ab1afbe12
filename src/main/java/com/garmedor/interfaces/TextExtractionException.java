package com.garmedor.interfaces;

import org.eclipse.osgi.util.NLS;

/**
 * The text of a compound document could not be extracted.
 */
public class TextExtractionException extends Exception {

    /**
     * Only the cause and the document name are kept; the message is built from them each time.
     */
    private static final long serialVersionUID = 1L;

    private final String document;

    private TextExtractionException(Throwable cause, String document) {
        super(cause);
        this.document = document;
    }

    /**
     * {@code t} itself when it is a TextExtractionException, else one caused by it.
     */
    public static TextExtractionException of(Throwable t) {
        // Returning an existing TextExtractionException unwrapped keeps its cause as the first
        // failure, not a second wrapper.
        return t instanceof TextExtractionException ? (TextExtractionException) t : new TextExtractionException(t, null);
    }

    /**
     * The same failure, told for the document named {@code document}.
     */
    public TextExtractionException forDocument(String document) {
        // A new exception with the same cause and stack trace; this one keeps its own document.
        TextExtractionException ex = new TextExtractionException(getCause(), document);
        ex.setStackTrace(getStackTrace());
        return ex;
    }

    @Override
    public String getMessage() {
        String cause = getCause() != null ? getCause().getLocalizedMessage() : null;
        // In the pattern, doubled quotes print as one quote. A null document prints as empty.
        return NLS.bind("Couldn''t extract the text of ''{0}'': {1}", document == null ? "" : document, cause);
    }
}
