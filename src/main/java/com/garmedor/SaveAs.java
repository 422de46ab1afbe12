package com.garmedor;

/**
 * Where "Save As" offers to save a document.
 */
public enum SaveAs {
    /** Through the factory of the document's current resource. */
    PRESERVE,
    /** To a local file. */
    LOCAL,
    /** To a remote file. */
    REMOTE
}
