package com.garmedor.resources;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.IResourceDialog;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Creates the resources of one kind of URI.
 */
public interface IResourceFactory {

    /**
     * The id the factory is found by (see {@link ResourceFactory#getFactory(String)}).
     */
    String id();

    /**
     * True when the resources are local files.
     */
    boolean isLocal();

    /**
     * True when URIs that differ only in case name different resources.
     */
    boolean isCaseSensitive();

    /**
     * True when a file is at the URI; no resource is created. The local factory counts a folder as
     * existing, though its createResource rejects a folder.
     */
    boolean resourceExists(UriInfo uriInfo);

    /**
     * The resource of {@code uriInfo}.
     *
     * @param createMissing whether a missing file gives an empty resource instead of an error
     */
    IResource createResource(UriInfo uriInfo, boolean createMissing) throws IOException;

    /**
     * A window that asks for a resource of this factory for the document of {@code role}, with the
     * encoding and line ending it is written with.
     *
     * @param load whether the window starts with {@code uriInfo}'s resource, else with none
     * @param multi whether several resources may be chosen (local windows choose one)
     * @param roleName the name of the role's pane
     */
    IResourceDialog createResourceWindow(Role role, boolean load, boolean multi, String roleName,
            IPreferenceStore prefs, UriInfo uriInfo);
}
