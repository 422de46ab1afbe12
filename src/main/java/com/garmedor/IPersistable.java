package com.garmedor;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Something loaded from and saved to its resource.
 */
public interface IPersistable {

    /**
     * (Re)loads the content, from {@code uri} when it is not null.
     */
    void doLoad(String uri, IProgressMonitor pm);

    /**
     * Saves the content to its resource.
     *
     * @return false when the user cancelled
     */
    boolean doSave(IProgressMonitor pm) throws IOException;

    /**
     * True when the content differs from what was last loaded or saved.
     */
    boolean isModified();
}
