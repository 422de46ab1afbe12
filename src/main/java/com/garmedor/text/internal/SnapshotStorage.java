/*
 * Keeps an in-memory copy of a wrapped IStorage's contents. The first call to getContents or
 * getCharset reads the whole underlying stream into a byte buffer, and it also copies the charset
 * when the wrapped storage is an IEncodedStorage. Later calls are served from that copy. Path,
 * name, read-only state and adapters are passed straight through to the wrapped storage.
 */
package com.garmedor.text.internal;

import com.norvabex.io.ByteBuffer;
import com.norvabex.io.ByteSequenceInputStream;
import com.norvabex.io.IByteSequence;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A wrapper for an IStorage that keeps a snapshot of the contents of the
 * storage in memory, taken on first access.
 */
public class SnapshotStorage implements IEncodedStorage {

    /**
     * Size of each read chunk. A 10,000-byte stream needs at least three reads (4096, 4096, 1808)
     * plus the final read that returns -1.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Stays null when the wrapped storage does not report an encoding.
     */
    private String charset;
    /**
     * A non-null value marks the snapshot as taken, and runPendingTakeSnapshot tests exactly this.
     */
    private IByteSequence contents;
    private final IStorage storage;

    public SnapshotStorage(IStorage storage) {
        Assert.isNotNull(storage);
        this.storage = storage;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return storage.getAdapter(adapter);
    }

    @Override
    public String getCharset() throws CoreException {
        // Forces the snapshot first, because charset is only filled in by takeSnapshot.
        runPendingTakeSnapshot();
        return charset;
    }

    public InputStream getContents() throws CoreException {
        runPendingTakeSnapshot();
        // Each call wraps the same snapshot in a new stream, so repeated callers never read the
        // wrapped storage again.
        return new ByteSequenceInputStream(contents);
    }

    public IPath getFullPath() {
        return storage.getFullPath();
    }

    public String getName() {
        return storage.getName();
    }

    public boolean isReadOnly() {
        return storage.isReadOnly();
    }

    /**
     * Synchronized so that two threads hitting first access together do not both read the storage.
     * If the read fails, contents stays null and the next call retries.
     */
    private synchronized void runPendingTakeSnapshot() throws CoreException {
        if (contents == null) {
            takeSnapshot();
        }
    }

    private void takeSnapshot() throws CoreException {
        try {
            ByteBuffer byteBuffer = new ByteBuffer();
            InputStream inputStream = storage.getContents();
            try {
                byte[] bytes = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = inputStream.read(bytes)) != -1) {
                    byteBuffer.append(bytes, 0, bytesRead);
                }
            } finally {
                // Closed in finally so the stream is released even when a read throws.
                inputStream.close();
            }
            // Assigned only after the stream has been read to its end, so a partial read never
            // becomes the snapshot.
            contents = byteBuffer;
        } catch (IOException x) {
            // Turns the IOException into an error status under this plugin's id and keeps the
            // original exception as the cause.
            throw new CoreException(new Status(IStatus.ERROR, TextPlugin.getPluginId(), IStatus.ERROR, x.getLocalizedMessage(), x));
        }

        if (storage instanceof IEncodedStorage) {
            charset = ((IEncodedStorage) storage).getCharset();
        }
    }
}
