package com.garmedor.resources;

import com.norvabex.io.ContentType;

import java.io.IOException;

/**
 * A file that a document is read from and saved to.
 */
public interface IResource {

    /**
     * The size in bytes; 0 when the file does not exist.
     */
    long getSize();

    /**
     * The resource this one is a part of (e.g. the archive holding it), or null.
     */
    IResource getParent();

    /**
     * The URI the resource was created for.
     */
    String getUri();

    /**
     * The factory that created the resource. Its id finds it again through
     * ResourceFactory.getFactory, and it tells whether URIs are local and case sensitive.
     */
    IResourceFactory factory();

    /**
     * True when resources of this kind can be written at all.
     */
    boolean canEverWrite();

    /**
     * True when the resource can be written now.
     */
    boolean isWritable();

    /**
     * The file name.
     */
    String getName();

    /**
     * The file name's extension without the dot; empty when there is none.
     */
    String getExtension();

    /**
     * The kind of the content, which decides how it is compared.
     */
    ContentType contentType() throws IOException;
}
