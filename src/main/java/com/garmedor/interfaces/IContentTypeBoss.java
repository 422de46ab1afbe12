package com.garmedor.interfaces;

import com.garmedor.ContentTypeEntry;
import com.garmedor.DocType;
import com.garmedor.resources.IResource;
import com.norvabex.io.TextEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Knows which document type each file extension is compared as, and how text files are read.
 */
public interface IContentTypeBoss {

    /**
     * Told when the entries change.
     */
    interface IChangeListener {
        /**
         * Nothing says which entries changed, so a listener reads them anew.
         */
        void changed();
    }

    /**
     * The extension entries the user can edit, starting from the defaults.
     */
    List<ContentTypeEntry> userContentTypeEntries();

    /**
     * The document type of files with {@code extension}; {@link DocType#TEXT} when no entry names
     * it.
     */
    DocType docType(String extension);

    /**
     * Replaces {@code oldEntry} with {@code newEntry}, or adds {@code newEntry} when
     * {@code oldEntry} is null.
     */
    void replaceEntry(ContentTypeEntry oldEntry, ContentTypeEntry newEntry);

    /**
     * Once no entry names an extension, docType gives TEXT for it.
     */
    void removeEntry(ContentTypeEntry entry);

    /**
     * Puts the default entries back in place of the user's.
     */
    void restoreDefaults();

    /**
     * The listener is told through changed() on every change of the entries.
     */
    void addListener(IChangeListener listener);

    void removeListener(IChangeListener listener);

    /**
     * Files larger than this many bytes are not compared as text.
     */
    long textCompareMaxFileSize();

    /**
     * The length of the byte order mark at the stream's position, or 0. The stream is left where it
     * was when it supports marking; otherwise nothing is read and 0 is returned.
     *
     * @param size the number of bytes left in the stream
     */
    int getBOMLength(InputStream is, long size) throws IOException;

    /**
     * The encoding that the resource's byte order mark tells, or null when it has none.
     */
    TextEncoding detectEncoding(IResource resource) throws IOException;
}
