package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Base of the document of one role of a comparison: its resource and what the delta doc knows of
 * its file. Subclasses hold the content.
 */
public abstract class Doc implements IDoc {

    /**
     * Shared by documents that belong to no delta doc, so uriInfo() has a value for them.
     */
    private static final UriInfo NO_URI_INFO = new UriInfo("");

    private final IDeltaDoc deltaDoc;
    private final Role role;
    private final ContentType contentType;
    private IResource resource;

    /**
     * @param deltaDoc the comparison the document belongs to, or null
     * @param resource the resource the document is read from, or null
     */
    public Doc(IDeltaDoc deltaDoc, Role role, IResource resource, ContentType contentType) {
        this.deltaDoc = deltaDoc;
        this.role = role;
        this.resource = resource;
        this.contentType = contentType;
    }

    public IDeltaDoc deltaDoc() {
        return deltaDoc;
    }

    public Role role() {
        return role;
    }

    public ContentType contentType() {
        return contentType;
    }

    @Override
    public IResource resource() {
        return resource;
    }

    public boolean hasResource() {
        return resource != null;
    }

    public void setResource(IResource resource) {
        this.resource = resource;
    }

    /**
     * The URI info of the document's role.
     */
    public UriInfo uriInfo() {
        // Read on each call, so updates made through the delta doc show at once.
        return deltaDoc != null ? deltaDoc.uriInfos().get(role) : NO_URI_INFO;
    }

    /**
     * The URI info of the file that merged content is saved to instead of the document's own, or
     * null when there is none; no comparison names one yet.
     */
    public UriInfo getMergedUriInfo() {
        return null;
    }

    /**
     * The preferences of the comparison, or null when the document belongs to none.
     */
    public IPreferenceStore preferences() {
        return deltaDoc != null ? deltaDoc.preferences() : null;
    }

    /**
     * The type of the document, by its file name extension.
     */
    public DocType docType() {
        // The resource's extension wins over the one in the URI.
        String extension = resource != null ? resource.getExtension() : extension(uriInfo().uri());
        return App.instance().contentTypeBoss().docType(extension);
    }

    static String extension(String uri) {
        String name = fileName(uri);
        int dot = name.lastIndexOf('.');
        // The text after the last dot: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and a name
        // without a dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    static String fileName(String uri) {
        // Cuts after the later of the last '/' and the last '\'; "C:\d/x.txt" gives "x.txt". With
        // neither, the index is -1 + 1 = 0 and the whole URI is returned.
        return uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\')) + 1);
    }

    /**
     * The resource's name, else the file name of the URI, else the name of the role.
     */
    @Override
    public String getName() {
        if (resource != null) {
            return resource.getName();
        }
        String uri = uriInfo().uri();
        if (!uri.isEmpty()) {
            return fileName(uri);
        }
        // The role's name differs between two-way and three-way comparisons.
        return role.getDisplayName(deltaDoc != null && deltaDoc.isThreeWay());
    }

    @Override
    public boolean isWritable() {
        // A document without a resource counts as writable.
        return resource == null || resource.isWritable();
    }

    @Override
    public boolean isModifiable() {
        return isWritable();
    }

    @Override
    public boolean canEverWrite() {
        return resource == null || resource.canEverWrite();
    }

    /**
     * Records the error met on the document's file (null clears it) and tells the listeners of the
     * delta doc.
     */
    public void setUriInfoError(Throwable error) {
        if (deltaDoc == null) {
            return;
        }
        deltaDoc.updateUriInfo(role, UriInfo.Field.ALL, uriInfo().cloneUpdateError(error));
        // The event says "ERROR" when an error was set and "URI" when it was cleared.
        fireUriInfoChanged(error != null ? "ERROR" : "URI");
    }

    /**
     * Tells the listeners of the delta doc that the URI info changed: property "URI_INFO", old value
     * the role, new value {@code what}.
     */
    public void fireUriInfoChanged(String what) {
        if (deltaDoc != null) {
            deltaDoc.firePropertyChange("URI_INFO", role, what);
        }
    }

    /**
     * Tells the listeners of the delta doc that {@code property} changed, unless the value is the
     * same.
     */
    public void firePropertyChanged(String property, boolean oldValue, boolean newValue) {
        if (deltaDoc != null && oldValue != newValue) {
            deltaDoc.firePropertyChange(property, oldValue, newValue);
        }
    }

    /**
     * Writes {@code bytes} to the file of {@code uriInfo}, switching the document to a resource for
     * it when its own is for another URI.
     *
     * @return the resource written, or null when the file was created
     */
    public IResource saveByteResourceOpt(UriInfo uriInfo, byte[] bytes, SubMonitor pm) throws IOException {
        IResource target = resource;
        // A new resource is made when there is none or its URI differs. The document keeps it even
        // if the save then fails.
        if (target == null || !target.getUri().equals(uriInfo.uri())) {
            target = ResourceFactory.staticCreateResource(uriInfo, true, false);
            setResource(target);
        }
        // Thrown before anything is written.
        if (!(target instanceof IPersistableResource)) {
            throw new IOException("'" + target.getName() + "' cannot be written");
        }
        // Checked before saving, so a null return means this save created the file.
        boolean existed = target.factory().resourceExists(uriInfo);
        ((IPersistableResource) target).save(bytes, pm);
        return existed ? target : null;
    }

    /**
     * Empties the content; subclasses clear what they hold.
     */
    public void clear() {
    }

    @Override
    public void dispose() {
        // Only drops the resource reference.
        resource = null;
    }

    /**
     * Shows {@code message} in place of the empty content of a document without a resource.
     */
    public abstract void primeEmptyEditorPlaceholder(String message);

    /**
     * (Re)reads the content, from {@code uri} when it is not null.
     */
    public abstract void doLoad(String uri, IProgressMonitor pm);

    /**
     * Saves the content to its file.
     *
     * @return false when the user cancelled
     */
    public abstract boolean doSave(IProgressMonitor pm) throws IOException;

    /**
     * Saves the content to the file of {@code uriInfo}, with its encoding and line ending.
     */
    public abstract boolean doSave(UriInfo uriInfo, IProgressMonitor pm) throws IOException;

    /**
     * Saves the content to a file the user chooses.
     */
    public abstract boolean doSaveAs(SaveAs where) throws IOException;

    /**
     * Replaces the content; it then counts as unmodified.
     */
    public abstract void initialize(String content);

    public abstract boolean isModified();

    public abstract void setModified(boolean modified);
}
