package com.garmedor.interfaces;

import com.garmedor.resources.IResource;

/**
 * The document of one role of a comparison.
 */
public interface IDoc extends IElement {

    /**
     * The resource the document is read from and saved to; null when it has none.
     */
    IResource resource();

    /**
     * True when the document may be edited and saved as it is.
     */
    boolean isModifiable();

    /**
     * True when the document's resource can be written now.
     */
    boolean isWritable();

    /**
     * True when the document's resource is of a kind that can be written at all, even if it is
     * read-only now.
     */
    boolean canEverWrite();

    /**
     * Releases the document's content.
     */
    void dispose();
}
