package com.garmedor.resources;

import com.norvabex.io.IByteSequence;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A resource whose bytes are loaded and saved whole.
 */
public interface IPersistableResource extends IResource {

    /**
     * The bytes of the resource, or of {@code uri} when it is not null.
     */
    IByteSequence load(String uri, IProgressMonitor pm) throws IOException;

    /**
     * Replaces the resource's bytes, creating the file when it is missing.
     */
    void save(byte[] bytes, IProgressMonitor pm) throws IOException;
}
