/*
 * Presents an IStreamContentAccessor as an IEncodedStorage. Contents come from the accessor on
 * every call, and nothing is cached. The charset comes from the accessor's encoding only when it
 * is an IEncodedStreamContentAccessor. Name and read-only state come from IElement and IResource
 * adapters found through AdaptableUtil, and getFullPath always returns null.
 */
package com.garmedor.text.internal;

import com.garmedor.IStreamContentAccessor;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IEncodedStreamContentAccessor;
import com.garmedor.resources.IResource;
import com.norvabex.AdaptableUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StreamContentAccessorStorage implements IEncodedStorage {
    
    /**
     * Null only when built with the no-argument constructor. In that case getContents yields an
     * empty stream.
     */
    private final IStreamContentAccessor scAccessor;
    
    public StreamContentAccessorStorage() {
        scAccessor = null;
    }
    
    public StreamContentAccessorStorage(IStreamContentAccessor streamContentAccessor) {
        assert streamContentAccessor != null;
        
        this.scAccessor = streamContentAccessor;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return (T) AdaptableUtil.getAdapter(scAccessor, adapter);
    }

    @Override
    public String getCharset() throws CoreException {
        if (scAccessor instanceof IEncodedStreamContentAccessor) {
            // Any other kind of accessor gets a null charset below.
            return ((IEncodedStreamContentAccessor) scAccessor).getEncoding().charset();
        }
        
        return null;
    }

    @Override
    public InputStream getContents() throws CoreException {
        if (scAccessor != null) {
            try {
                return scAccessor.getContents();
            } catch (IOException x) {
                // Read failures surface as a CoreException with an error status, and the
                // IOException is kept as the cause.
                throw new CoreException(new Status(IStatus.ERROR, TextPlugin.getPluginId(), IStatus.ERROR, x.getLocalizedMessage(), x));
            }
        }
        
        // With no accessor, callers get a zero-length stream that reads -1 at once, never null.
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public IPath getFullPath() {
        return null;
    }

    @Override
    public String getName() {
        IElement element = (IElement) AdaptableUtil.getAdapter(scAccessor, IElement.class);
        
        // Null when the accessor does not adapt to IElement.
        return (element != null) ? element.getName() : null;
    }

    @Override
    public boolean isReadOnly() {
        IResource resource = (IResource) AdaptableUtil.getAdapter(scAccessor, IResource.class);
        
        // Read-only only when an IResource adapter exists and reports it is not writable. Without
        // a resource the storage counts as writable.
        return (resource != null) ? !resource.isWritable() : false;
    }
}
