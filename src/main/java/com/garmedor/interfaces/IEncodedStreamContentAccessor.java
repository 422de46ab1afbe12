package com.garmedor.interfaces;

import com.garmedor.IStreamContentAccessor;
import com.norvabex.io.TextEncoding;

/**
 * Stream content that is text in a known encoding.
 */
public interface IEncodedStreamContentAccessor extends IStreamContentAccessor {

    /**
     * The encoding of the content's bytes.
     */
    TextEncoding getEncoding();
}
