/*
 * Keeps the list of content type entries, which maps file extensions to document types, and tells
 * listeners after each change. It starts with three built-in entries and can be reset to them. It
 * also finds the charset of text from the byte order mark at its start. Both the stream length
 * check and the encoding detection read at most four bytes and pass them to one shared lookup.
 */
package com.garmedor;

import com.garmedor.interfaces.IContentTypeBoss;
import com.garmedor.resources.IResource;
import com.norvabex.io.TextEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's {@link IContentTypeBoss}.
 */
class ContentTypeBoss implements IContentTypeBoss {

    /** Files above 50 MB are not compared as text. */
    private static final long TEXT_COMPARE_MAX_FILE_SIZE = 50L * 1024 * 1024;

    private static final List<ContentTypeEntry> DEFAULT_ENTRIES = List.of(
            new ContentTypeEntry("txt", DocType.TEXT, ""),
            new ContentTypeEntry("xml", DocType.TEXT, ""),
            new ContentTypeEntry("pdf", DocType.PDF, ""));

    /**
     * Copy-on-write, so lookups can iterate while entries are replaced from another thread.
     */
    private final List<ContentTypeEntry> entries = new CopyOnWriteArrayList<>(DEFAULT_ENTRIES);
    /**
     * Copy-on-write lets a listener remove itself inside changed() without breaking the
     * notification loop.
     */
    private final List<IChangeListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public List<ContentTypeEntry> userContentTypeEntries() {
        // A copy, so callers can change it without touching the kept entries.
        return new ArrayList<>(entries);
    }

    @Override
    public DocType docType(String extension) {
        // The first entry whose extension matches, ignoring case, wins; "PDF" gives PDF. An
        // extension with no entry, including an empty one, gives TEXT.
        for (ContentTypeEntry entry : entries) {
            if (entry.extension().equalsIgnoreCase(extension)) {
                return entry.docType();
            }
        }
        return DocType.TEXT;
    }

    @Override
    public void replaceEntry(ContentTypeEntry oldEntry, ContentTypeEntry newEntry) {
        // ContentTypeEntry does not override equals, so the old entry is found by identity. One
        // not found is appended instead, and listeners are told either way.
        int ix = entries.indexOf(oldEntry);
        if (ix < 0) {
            entries.add(newEntry);
        } else {
            entries.set(ix, newEntry);
        }
        fireChanged();
    }

    @Override
    public void removeEntry(ContentTypeEntry entry) {
        // Listeners are told only when something was actually removed.
        if (entries.remove(entry)) {
            fireChanged();
        }
    }

    @Override
    public void restoreDefaults() {
        setEntries(DEFAULT_ENTRIES);
    }

    /**
     * Replaces all entries, e.g. with the saved ones.
     */
    void setEntries(List<ContentTypeEntry> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
        fireChanged();
    }

    @Override
    public void addListener(IChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IChangeListener listener) {
        listeners.remove(listener);
    }

    private void fireChanged() {
        for (IChangeListener listener : listeners) {
            listener.changed();
        }
    }

    @Override
    public long textCompareMaxFileSize() {
        return TEXT_COMPARE_MAX_FILE_SIZE;
    }

    @Override
    public int getBOMLength(InputStream is, long size) throws IOException {
        // Without mark support the head cannot be read back, so no mark is reported.
        if (!is.markSupported()) {
            return 0;
        }
        byte[] head = new byte[4];
        is.mark(head.length);
        // Reads no more than the stream's size or four bytes; a size of 0 or less reads nothing
        // and gives 0. The cast cannot overflow because the value is at most 4.
        int count = is.readNBytes(head, 0, (int) Math.min(head.length, Math.max(size, 0)));
        // The stream is back at its start, so the caller reads the mark again and skips the
        // returned length.
        is.reset();
        String charset = bomCharset(head, count);
        if (charset == null) {
            return 0;
        }
        // UTF-32 gives 4 bytes, UTF-8 gives 3, and UTF-16 gives 2.
        return charset.startsWith("UTF-32") ? 4 : charset.equals("UTF-8") ? 3 : 2;
    }

    @Override
    public TextEncoding detectEncoding(IResource resource) throws IOException {
        // Resources that cannot give a stream report no encoding.
        if (!(resource instanceof IStreamContentAccessor)) {
            return null;
        }
        byte[] head = new byte[4];
        int count;
        // The stream is closed after reading the head.
        try (InputStream is = ((IStreamContentAccessor) resource).getContents()) {
            count = is.readNBytes(head, 0, head.length);
        }
        String charset = bomCharset(head, count);
        return charset == null ? null : new TextEncoding(charset, true);
    }

    /**
     * The charset whose byte order mark starts {@code head}, or null.
     */
    private static String bomCharset(byte[] head, int count) {
        // Bytes beyond the count read are -1, which no test matches, so short input cannot match a
        // longer mark.
        int b0 = count > 0 ? head[0] & 0xFF : -1;
        int b1 = count > 1 ? head[1] & 0xFF : -1;
        int b2 = count > 2 ? head[2] & 0xFF : -1;
        int b3 = count > 3 ? head[3] & 0xFF : -1;
        // The UTF-32LE test must come before UTF-16LE, whose two-byte mark starts it.
        if (b0 == 0xFF && b1 == 0xFE && b2 == 0 && b3 == 0) {
            return "UTF-32LE";
        } else if (b0 == 0 && b1 == 0 && b2 == 0xFE && b3 == 0xFF) {
            return "UTF-32BE";
        } else if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            return "UTF-8";
        } else if (b0 == 0xFE && b1 == 0xFF) {
            return "UTF-16BE";
        } else if (b0 == 0xFF && b1 == 0xFE) {
            return "UTF-16LE";
        }
        return null;
    }
}
