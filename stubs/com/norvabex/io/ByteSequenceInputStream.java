// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

import java.io.InputStream;
import java.util.Objects;

/**
 * An input stream that reads a byte sequence; the sequence is not copied.
 */
public class ByteSequenceInputStream extends InputStream {

    private final IByteSequence sequence;
    private int pos;
    private int mark;

    public ByteSequenceInputStream(IByteSequence sequence) {
        this.sequence = Objects.requireNonNull(sequence, "sequence");
    }

    /**
     * The sequence this stream reads, whatever has been read of it.
     */
    public IByteSequence getSequence() {
        return sequence;
    }

    @Override
    public synchronized int read() {
        return pos < sequence.length() ? sequence.byteAt(pos++) & 0xFF : -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        int count = Math.min(len, sequence.length() - pos);
        if (count <= 0) {
            return -1;
        }
        sequence.copyTo(pos, b, off, count);
        pos += count;
        return count;
    }

    @Override
    public synchronized long skip(long n) {
        long count = Math.max(0, Math.min(n, sequence.length() - pos));
        pos += (int) count;
        return count;
    }

    @Override
    public synchronized int available() {
        return Math.max(0, sequence.length() - pos);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        mark = pos;
    }

    @Override
    public synchronized void reset() {
        pos = mark;
    }
}
