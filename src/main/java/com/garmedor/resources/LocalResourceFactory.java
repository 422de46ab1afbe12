/*
 * Maps a plain path or a file: URI to a Path and makes resources for it, each keeping this
 * factory. createResource turns down a folder in every case, and a missing file unless
 * createMissing is set. The dialog for choosing a file opens on the active window's shell.
 */
package com.garmedor.resources;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.garmedor.ui.dialogs.LocalResourceDialog;
import com.norvabex.util.OS;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Creates the resources of local files, named by a path or a {@code file:} URI.
 */
public class LocalResourceFactory implements IResourceFactory {

    static final String ID = "com.garmedor.localResourceFactory";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isCaseSensitive() {
        // The default file systems of Windows and macOS ignore case in names.
        return !OS.WIN && !OS.OSX;
    }

    @Override
    public boolean resourceExists(UriInfo uriInfo) {
        return Files.exists(toPath(uriInfo.uri()));
    }

    @Override
    public IResource createResource(UriInfo uriInfo, boolean createMissing) throws IOException {
        Path path = toPath(uriInfo.uri());
        // The folder test comes before the missing-file test, so even createMissing never yields a
        // resource for a folder.
        if (Files.isDirectory(path)) {
            throw new IOException("'" + uriInfo.uri() + "' is a folder");
        }
        if (!createMissing && !Files.exists(path)) {
            // NoSuchFileException is an IOException, so callers catch it with the other read
            // errors.
            throw new NoSuchFileException(uriInfo.uri(), null, "No such file or directory");
        }
        return new LocalResource(this, uriInfo.uri(), path);
    }

    @Override
    public IResourceDialog createResourceWindow(Role role, boolean load, boolean multi, String roleName,
            IPreferenceStore prefs, UriInfo uriInfo) {
        return new LocalResourceDialog(UiUtil.getActiveWindowShell(), role, load, roleName, prefs, uriInfo);
    }

    /**
     * The path of a local URI: a path, or a {@code file:} URI.
     */
    public static Path toPath(String uri) {
        return uri.startsWith("file:") ? Path.of(URI.create(uri)) : Path.of(uri);
    }
}
