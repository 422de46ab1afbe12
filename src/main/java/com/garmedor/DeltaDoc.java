package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.IFilters;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Base of a comparison of the files of its URI infos. The documents are created, through
 * {@link #createDoc}, when first asked for.
 */
public abstract class DeltaDoc implements IDeltaDoc {

    /**
     * Gathers what a delta doc is made of.
     */
    public static class Builder {

        /**
         * EnumMap keyed by role, so entries come out in Role order.
         */
        private final Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
        private IPreferenceStore prefs;
        private ContentType contentType = ContentType.TEXT;
        private IDocFactory docFactory;

        /**
         * The files compared; a role without an entry has no file.
         */
        public Builder uriInfos(Map<Role, UriInfo> uriInfos) {
            // Merges with the entries given before rather than replacing them.
            this.uriInfos.putAll(uriInfos);
            return this;
        }

        /**
         * The preferences of the comparison; without them it gets new ones that fall back to the
         * global preferences.
         */
        public Builder prefs(IPreferenceStore prefs) {
            this.prefs = prefs;
            return this;
        }

        /**
         * The content type of documents without a resource; {@link ContentType#TEXT} by default.
         */
        public Builder contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * The factory that creates the documents.
         */
        public Builder docFactory(IDocFactory docFactory) {
            this.docFactory = docFactory;
            return this;
        }
    }

    /**
     * Synchronized because docs() and updateUriInfo() replace entries. Every role has an entry
     * once the constructor ends.
     */
    private final Map<Role, UriInfo> uriInfos = Collections.synchronizedMap(new EnumMap<>(Role.class));
    private final IPreferenceStore prefs;
    private final ContentType contentType;
    private final IDocFactory docFactory;
    private final boolean threeWay;
    private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();
    private Map<Role, IDoc> docs;
    private IDeltaModel model;
    private IFilters filters;
    private int remoteLoads;

    protected DeltaDoc(Builder builder) {
        // Three-way when the builder has an entry for TWO, even one without a file (a preview).
        threeWay = builder.uriInfos.containsKey(Role.TWO);
        // A role the builder left out gets an empty UriInfo, so uriInfos.get(role) never returns
        // null later on.
        for (Role role : Role.values()) {
            UriInfo uriInfo = builder.uriInfos.get(role);
            uriInfos.put(role, uriInfo != null ? uriInfo : new UriInfo(""));
        }
        prefs = builder.prefs != null ? builder.prefs : PrefUtil.createComparisonPrefs();
        contentType = builder.contentType;
        docFactory = builder.docFactory;
    }

    /**
     * The document of {@code role}, created by the factory of the builder.
     *
     * @param resource the resource of the role's file, or null
     */
    protected IDoc createDoc(IDocFactory factory, Role role, IResource resource) {
        // The builder's content type is used when there is no resource, or when reading the
        // resource's type fails.
        ContentType cType = contentType;
        if (resource != null) {
            try {
                cType = resource.contentType();
            } catch (IOException ex) {
                // The error is recorded on the role's URI info, and the document is still created
                // with the fallback type.
                updateUriInfo(role, UriInfo.Field.ALL, uriInfos.get(role).cloneUpdateError(ex));
            }
        }
        return factory.createDoc(this, role, resource, cType);
    }

    /**
     * The model of the deltas, created when first asked for.
     */
    protected abstract IDeltaModel createDiffModel();

    @Override
    public IDoc doc(int triadIx, Role role) {
        // Only triad index 0 exists; any other index throws IndexOutOfBoundsException.
        Objects.checkIndex(triadIx, 1);
        return docs().get(role);
    }

    /**
     * Synchronized, so the documents are created once even with concurrent callers. A role with an
     * empty URI gets a document with a null resource.
     */
    private synchronized Map<Role, IDoc> docs() {
        if (docs == null) {
            docs = new EnumMap<>(Role.class);
            for (Role role : Role.values()) {
                UriInfo uriInfo = uriInfos.get(role);
                IResource resource = null;
                if (!uriInfo.isEmpty()) {
                    try {
                        resource = ResourceFactory.staticCreateResource(uriInfo, false, true);
                    } catch (IOException ex) {
                        // A resource that cannot be created leaves the error on the role's URI
                        // info. The document is still made, with no resource.
                        uriInfos.put(role, uriInfo.cloneUpdateError(ex));
                    }
                }
                docs.put(role, createDoc(docFactory, role, resource));
            }
        }
        return docs;
    }

    @Override
    public synchronized IDeltaModel diffModel(int triadIx) {
        Objects.checkIndex(triadIx, 1);
        // Created once, on first call, under this object's lock.
        if (model == null) {
            model = createDiffModel();
        }
        return model;
    }

    @Override
    public Map<Role, UriInfo> uriInfos() {
        // A read-only view that shows later updates. Iterating it needs a lock on the underlying
        // synchronized map.
        return Collections.unmodifiableMap(uriInfos);
    }

    @Override
    public Map<Role, String> fileExtensions() {
        Map<Role, String> extensions = new EnumMap<>(Role.class);
        for (Role role : Role.values()) {
            // Roles without a file get an empty extension.
            extensions.put(role, Doc.extension(uriInfos.get(role).uri()));
        }
        return extensions;
    }

    /**
     * The URIs of the files in the order they are shown, separated by spaces.
     */
    @Override
    public String getHistoryEntry() {
        StringJoiner entry = new StringJoiner(" ");
        // Three-way shows ONE, REF, TWO; two-way shows REF, ONE. With REF "a.txt" and ONE "b.txt"
        // the entry is "a.txt b.txt". An empty URI still adds an empty element, which leaves a
        // doubled space.
        Role[] shown = isThreeWay() ? new Role[] { Role.ONE, Role.REF, Role.TWO } : new Role[] { Role.REF, Role.ONE };
        for (Role role : shown) {
            entry.add(uriInfos.get(role).uri());
        }
        return entry.toString();
    }

    @Override
    public void updateUriInfo(Role role, UriInfo.Field field, Object value) {
        synchronized (uriInfos) {
            // Get and put under the map's lock, so two updates of the same role cannot lose one
            // another.
            uriInfos.put(role, uriInfos.get(role).cloneUpdate(field, value));
        }
    }

    @Override
    public boolean isThreeWay() {
        return threeWay;
    }

    /**
     * The type of the documents, by the file name extension of the first file.
     */
    @Override
    public DocType docType() {
        // The first role in Role order that has a file decides. Without any file, the empty
        // extension is looked up.
        String extension = "";
        for (Role role : Role.values()) {
            if (!uriInfos.get(role).isEmpty()) {
                extension = Doc.extension(uriInfos.get(role).uri());
                break;
            }
        }
        return App.instance().contentTypeBoss().docType(extension);
    }

    @Override
    public ContentType contentType() {
        return contentType;
    }

    @Override
    public IPreferenceStore preferences() {
        return prefs;
    }

    /**
     * A copy of the default filters of the document type, made when first asked for.
     */
    @Override
    public synchronized IFilters filters() {
        if (filters == null) {
            // Made once per comparison; later calls return the same object.
            filters = App.instance().filterBoss().getDefaultFilters(docType()).copy();
        }
        return filters;
    }

    @Override
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
        // Listeners may add or remove listeners while the event is being delivered.
        for (IPropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    /**
     * A document starts loading its content in the background.
     */
    public synchronized void beginRemoteTextContentLoad() {
        // Each begin must be matched by one endRemoteTextContentLoad().
        remoteLoads++;
    }

    /**
     * A document has loaded its content in the background. When the last one has, the listeners
     * are told "CONTENT" and the documents are compared anew.
     */
    public void endRemoteTextContentLoad() {
        synchronized (this) {
            // Only the call that brings the count to zero or below goes on. An end without a begin
            // also does, and leaves the count negative.
            if (--remoteLoads > 0) {
                return;
            }
        }
        // The listeners and the new comparison run outside this object's lock.
        firePropertyChange("CONTENT", null, null);
        diffModel(0).compare();
    }

    @Override
    public synchronized void dispose() {
        // With docs set to null, a later doc() call creates the documents anew.
        if (docs != null) {
            for (IDoc doc : docs.values()) {
                doc.dispose();
            }
            docs = null;
        }
        // Preferences of this type are disposed whether they were made here or passed in through
        // the builder.
        if (prefs instanceof PrefUtil.ComparisonPrefs) {
            ((PrefUtil.ComparisonPrefs) prefs).dispose();
        }
    }
}
