// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

import java.io.UnsupportedEncodingException;

/**
 * A read-only sequence of bytes, e.g. the content of a file held in memory.
 */
public interface IByteSequence {

    /**
     * The number of bytes.
     */
    int length();

    /**
     * The byte at {@code index}, 0 &le; index &lt; {@link #length()}.
     */
    byte byteAt(int index);

    /**
     * Copies {@code count} bytes starting at {@code index} into {@code dst} at {@code dstOffset}.
     */
    void copyTo(int index, byte[] dst, int dstOffset, int count);

    /**
     * Decodes the bytes from {@code offset} on (e.g. past a byte order mark) with the named charset.
     *
     * @throws UnsupportedEncodingException when the charset is not supported
     */
    String toString(String charsetName, int offset) throws UnsupportedEncodingException;

    /**
     * Decodes the bytes from {@code offset} on with the platform's default charset.
     */
    String toString(int offset);
}
