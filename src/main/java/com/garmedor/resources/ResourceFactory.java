package com.garmedor.resources;

import com.garmedor.UriInfo;
import com.garmedor.vfs.FtpResourceFactory;

import java.io.IOException;
import java.util.Map;

/**
 * Finds resource factories by id, and creates resources for URIs.
 */
public final class ResourceFactory {

    /**
     * One shared factory of each kind. Map.of is immutable and would throw at class load on a
     * duplicate id.
     */
    private static final Map<String, IResourceFactory> FACTORIES = Map.of(LocalResourceFactory.ID, new LocalResourceFactory(),
            FtpResourceFactory.ID, new FtpResourceFactory());

    private ResourceFactory() {
    }

    /**
     * The factory of {@code id} (e.g. {@code com.garmedor.localResourceFactory}), or null when
     * there is none.
     */
    public static IResourceFactory getFactory(String id) {
        return FACTORIES.get(id);
    }

    /**
     * The resource of {@code uriInfo}: a file on an FTP server for an {@code ftp://} URI, a local
     * file for a path or a {@code file:} URI.
     *
     * @param createMissing whether a missing file gives an empty resource instead of an error
     * @param cmdLine whether the URI was given on the command line (local paths are resolved the
     *        same way either way)
     * @throws IOException when no factory serves the URI, or the file cannot be a resource
     */
    public static IResource staticCreateResource(UriInfo uriInfo, boolean createMissing, boolean cmdLine)
            throws IOException {
        String uri = uriInfo.uri();
        if (uri.startsWith(FtpResourceFactory.SCHEME)) {
            return getFactory(FtpResourceFactory.ID).createResource(uriInfo, createMissing);
        }
        // A scheme has two or more letters, so a Windows drive letter is not taken for one.
        if (uri.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") && !uri.startsWith("file:")) {
            throw new IOException("No resource factory serves '" + uri + "'");
        }
        // Everything else, relative paths included, is a local file.
        return getFactory(LocalResourceFactory.ID).createResource(uriInfo, createMissing);
    }
}
