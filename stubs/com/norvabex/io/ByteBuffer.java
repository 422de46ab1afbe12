// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;

/**
 * A growable byte sequence, filled by appending.
 */
public class ByteBuffer implements IByteSequence {

    private byte[] bytes;
    private int length;

    public ByteBuffer() {
        this(4096);
    }

    /**
     * @param capacity the initial capacity in bytes
     */
    public ByteBuffer(int capacity) {
        bytes = new byte[Math.max(capacity, 16)];
    }

    /**
     * Appends {@code count} bytes of {@code src} starting at {@code offset}.
     */
    public void append(byte[] src, int offset, int count) {
        Objects.checkFromIndexSize(offset, count, src.length);
        ensureCapacity(length + count);
        System.arraycopy(src, offset, bytes, length, count);
        length += count;
    }

    private void ensureCapacity(int capacity) {
        if (capacity < 0) {
            throw new OutOfMemoryError("Byte buffer too large");
        }
        if (capacity > bytes.length) {
            int newCapacity = Math.max(capacity, bytes.length * 2);
            if (newCapacity < 0) {
                newCapacity = Integer.MAX_VALUE - 8;
            }
            bytes = Arrays.copyOf(bytes, newCapacity);
        }
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public byte byteAt(int index) {
        Objects.checkIndex(index, length);
        return bytes[index];
    }

    @Override
    public void copyTo(int index, byte[] dst, int dstOffset, int count) {
        Objects.checkFromIndexSize(index, count, length);
        System.arraycopy(bytes, index, dst, dstOffset, count);
    }

    /**
     * A copy of the bytes.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, length);
    }

    @Override
    public String toString(String charsetName, int offset) throws UnsupportedEncodingException {
        Objects.checkFromToIndex(offset, length, length);
        return new String(bytes, offset, length - offset, charsetName);
    }

    @Override
    public String toString(int offset) {
        Objects.checkFromToIndex(offset, length, length);
        return new String(bytes, offset, length - offset, Charset.defaultCharset());
    }

    /**
     * The bytes decoded with the platform's default charset.
     */
    @Override
    public String toString() {
        return toString(0);
    }
}
