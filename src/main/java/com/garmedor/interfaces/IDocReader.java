package com.garmedor.interfaces;

import com.norvabex.io.ContentType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts the text of a compound document.
 */
public interface IDocReader {

    /**
     * The text of the document in {@code is}.
     */
    String extractText(InputStream is, ContentType contentType) throws IOException, TextExtractionException;
}
