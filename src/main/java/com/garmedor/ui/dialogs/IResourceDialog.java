package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;

/**
 * A window that asks the user for the resource of a document (see
 * {@link com.garmedor.resources.IResourceFactory#createResourceWindow}).
 */
public interface IResourceDialog {

    /**
     * Opens the window and waits until it is closed.
     *
     * @return the chosen resource with the encoding, locale and line ending chosen for it, or null
     *         when the user cancelled
     */
    UriInfo show();
}
