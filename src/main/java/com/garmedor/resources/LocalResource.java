/*
 * Reads and writes one local file at a fixed path. Every read goes through load, which takes all
 * bytes into a buffer, and getContents wraps that buffer in a stream. A file that does not exist
 * reads as empty, has size 0 and counts as writable, so a resource created for a missing file can
 * still be saved.
 */
package com.garmedor.resources;

import com.garmedor.App;
import com.garmedor.IStreamContentAccessor;
import com.garmedor.InputStreamUtil;
import com.norvabex.io.ByteBuffer;
import com.norvabex.io.ByteSequenceInputStream;
import com.norvabex.io.ContentType;
import com.norvabex.io.IByteSequence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A local file. Its content is read whole, so the stream of {@link #getContents()} holds all bytes.
 */
class LocalResource implements IPersistableResource, IStreamContentAccessor {

    private final LocalResourceFactory factory;
    private final String uri;
    private final Path path;

    LocalResource(LocalResourceFactory factory, String uri, Path path) {
        this.factory = factory;
        this.uri = uri;
        this.path = path;
    }

    @Override
    public long getSize() {
        try {
            // Files.size throws for a missing file, which gives the size 0 that IResource
            // promises.
            return Files.size(path);
        } catch (IOException ex) {
            return 0;
        }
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
        // A missing file counts as writable because save creates it.
        return Files.isWritable(path) || !Files.exists(path);
    }

    @Override
    public String getName() {
        Path name = path.getFileName();
        // getFileName is null for a root path, which falls back to the URI.
        return name != null ? name.toString() : uri;
    }

    @Override
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        // With the last dot, "a.tar.gz" gives "gz", "README" gives "" and ".project" gives
        // "project".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    @Override
    public ContentType contentType() {
        // The compound-document check comes first, so it wins over the xml extension test.
        if (App.instance().contentTypeBoss().docType(getExtension()).isCompoundDoc()) {
            return ContentType.COMPOUND_DOC;
        }
        return "xml".equalsIgnoreCase(getExtension()) ? ContentType.TEXT_XML : ContentType.TEXT;
    }

    @Override
    public InputStream getContents() throws IOException {
        return new ByteSequenceInputStream(load(null, null));
    }

    @Override
    public IByteSequence load(String uri, IProgressMonitor pm) throws IOException {
        Path file = uri == null ? path : LocalResourceFactory.toPath(uri);
        ByteBuffer buffer = new ByteBuffer();
        // A missing file gives an empty buffer rather than an error.
        if (Files.exists(file)) {
            try (InputStream is = Files.newInputStream(file)) {
                InputStreamUtil.readStream(is, buffer);
            }
        }
        return buffer;
    }

    @Override
    public void save(byte[] bytes, IProgressMonitor pm) throws IOException {
        // A read-only file is saved only after the user agreed to overwrite it (TextDoc asks).
        if (!isWritable()) {
            path.toFile().setWritable(true);
        }
        // Files.write with no options creates a missing file and truncates an existing one.
        Files.write(path, bytes);
    }
}
