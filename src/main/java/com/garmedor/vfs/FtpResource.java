package com.garmedor.vfs;

import com.garmedor.App;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IRemoteStreamContent;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.norvabex.io.ByteBuffer;
import com.norvabex.io.ContentType;
import com.norvabex.io.IByteSequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file on an FTP server. It is read and written whole; its size is known once it has been loaded
 * or saved, and is 0 before.
 */
class FtpResource implements IPersistableResource, IRemoteStreamContent {

    private final FtpResourceFactory factory;
    private final String uri;
    private volatile long size;

    FtpResource(FtpResourceFactory factory, String uri) {
        this.factory = factory;
        this.uri = uri;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public IResource getParent() {
        return null;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public IResourceFactory factory() {
        return factory;
    }

    @Override
    public boolean canEverWrite() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public String getName() {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Override
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    @Override
    public ContentType contentType() {
        if (App.instance().contentTypeBoss().docType(getExtension()).isCompoundDoc()) {
            return ContentType.COMPOUND_DOC;
        }
        return "xml".equalsIgnoreCase(getExtension()) ? ContentType.TEXT_XML : ContentType.TEXT;
    }

    @Override
    public IByteSequence load(String otherUri, IProgressMonitor pm) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        factory.run(otherUri != null ? otherUri : uri, (client, path) -> client.retrieveFile(path, os));
        if (otherUri == null) {
            size = os.size();
        }
        ByteBuffer buffer = new ByteBuffer(os.size());
        buffer.append(os.toByteArray(), 0, os.size());
        return buffer;
    }

    @Override
    public void save(byte[] bytes, IProgressMonitor pm) throws IOException {
        factory.run(uri, (client, path) -> client.storeFile(path, new ByteArrayInputStream(bytes)));
        size = bytes.length;
    }
}
