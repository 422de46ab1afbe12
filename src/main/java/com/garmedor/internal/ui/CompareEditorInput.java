/*
 * Holds the files of one comparison and gives the workbench its name, tool tip and identity. The
 * URI array is copied when the input is built and again when it is read, so no caller can change
 * it afterwards. The name joins the file names, and the tool tip joins the full URIs one per line.
 */
package com.garmedor.internal.ui;

import java.util.Arrays;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The files of one comparison, in the order they are shown: LEFT RIGHT, or LEFT ANCESTOR RIGHT.
 */
public class CompareEditorInput implements IEditorInput {

    private final String[] uris;

    public CompareEditorInput(String... uris) {
        // Copying here keeps later changes to the caller's array out of the input.
        this.uris = uris.clone();
    }

    public String[] uris() {
        return uris.clone();
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        // Each URI is cut after its last '/', so "/a/b.txt" and "/c/d.txt" give "b.txt - d.txt". A
        // URI without '/' gives lastIndexOf -1 and is kept whole.
        return String.join(" - ", Arrays.stream(uris).map(u -> u.substring(u.lastIndexOf('/') + 1)) //$NON-NLS-1$
            .toArray(String[]::new));
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return String.join("\n", uris); //$NON-NLS-1$
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // The arrays are compared element by element in order, so the same files with left and
        // right swapped make a different input; hashCode follows the same arrays.
        return o instanceof CompareEditorInput && Arrays.equals(uris, ((CompareEditorInput) o).uris);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(uris);
    }
}
