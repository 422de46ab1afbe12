package com.garmedor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to content as a stream of bytes.
 */
public interface IStreamContentAccessor {

    /**
     * A new stream over the content; the caller closes it.
     */
    InputStream getContents() throws IOException;
}
