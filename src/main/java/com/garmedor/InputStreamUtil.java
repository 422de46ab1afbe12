package com.garmedor;

import com.norvabex.io.ByteBuffer;
import com.norvabex.io.IByteSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading whole streams.
 */
public final class InputStreamUtil {

    private InputStreamUtil() {
    }

    /**
     * Appends the rest of {@code is} to {@code buffer}; the stream is not closed.
     *
     * @return the buffer
     */
    public static IByteSequence readStream(InputStream is, ByteBuffer buffer) throws IOException {
        // Only the first count bytes of the chunk are new. The rest may still hold an earlier
        // read, so only count bytes are appended.
        byte[] chunk = new byte[8192];
        int count;
        // read blocks until at least one byte is there and returns -1 only at the end of the
        // stream.
        while ((count = is.read(chunk)) != -1) {
            buffer.append(chunk, 0, count);
        }
        return buffer;
    }
}
