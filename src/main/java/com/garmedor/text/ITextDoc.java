package com.garmedor.text;

import com.garmedor.interfaces.IDoc;
import com.norvabex.io.TextEncoding;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;

/**
 * The text document of one role of a comparison.
 */
public interface ITextDoc extends IDoc {

    /**
     * The text.
     */
    IDocument document();

    /**
     * The preferences of the comparison, or null when the document belongs to none.
     */
    IPreferenceStore preferences();

    /**
     * The encoding the text is read and saved with.
     */
    TextEncoding getEncoding();

    /**
     * @param reload whether the text is read anew with the encoding
     */
    void setEncoding(TextEncoding encoding, boolean reload);

    /**
     * @param encoding a charset name
     * @param reload whether the text is read anew with the encoding
     */
    void setEncoding(String encoding, boolean reload);

    /**
     * The locale the text is read with, or null when it is read with a charset.
     */
    Locale getLocale();

    /**
     * @param reload whether the text is read anew with the locale
     */
    void setLocale(Locale locale, boolean reload);

    /**
     * Converts the text's line endings to {@code lineEnding}, which it is then saved with.
     */
    void setLineEnding(String lineEnding);

    /**
     * Records the error met on the document's file; null clears it.
     */
    void setUriInfoError(Throwable error);
}
