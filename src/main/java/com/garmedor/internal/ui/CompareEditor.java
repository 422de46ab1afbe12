package com.garmedor.internal.ui;

import com.garmedor.DeltaDoc;
import com.garmedor.Relation;
import com.garmedor.Doc;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.text.internal.TextDocFactory;
import com.garmedor.text.internal.ui.TextViewFactory;
import com.garmedor.ui.DeltaView;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/**
 * The editor that shows the comparison of the files of a {@link CompareEditorInput}: two-way
 * REF | ONE, or three-way ONE | REF | TWO with REF the common ancestor.
 */
public class CompareEditor extends EditorPart {

    public static final String ID = "com.garmedor.compareEditor"; //$NON-NLS-1$

    private ITextDeltaDoc deltaDoc;
    private DeltaView view;

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }

    @Override
    public void createPartControl(Composite parent) {
        final String[] uris = ((CompareEditorInput) getEditorInput()).uris();
        // Three or more URIs map in order to ONE, REF, TWO. Two map to REF, ONE, matching the
        // input's LEFT RIGHT or LEFT ANCESTOR RIGHT.
        final Role[] roles = uris.length > 2 ? new Role[] { Role.ONE, Role.REF, Role.TWO }
            : new Role[] { Role.REF, Role.ONE };
        final Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
        // URIs beyond the roles are dropped. With fewer URIs than roles, the last roles get no
        // UriInfo.
        for (int i = 0; i < uris.length && i < roles.length; i++) {
            uriInfos.put(roles[i], new UriInfo(uris[i]));
        }
        final TextDocFactory factory = new TextDocFactory();
        final DeltaDoc.Builder builder = new DeltaDoc.Builder().uriInfos(uriInfos).docFactory(factory);
        // createMissing is true, so a missing first file still yields a content type. A folder or
        // an unserved scheme throws, and the builder goes on without one.
        try {
            // The comparison has the content type of its first file, as it has its document type.
            builder.contentType(ResourceFactory.staticCreateResource(uriInfos.get(roles[0]), true, true).contentType());
        } catch (IOException ex) {
            // the delta doc tells the file's error when it reads it
        }
        deltaDoc = factory.createDiffDoc(builder);
        deltaDoc.addPropertyChangeListener(e -> {
            if ("MODIFIED".equals(e.getProperty())) { //$NON-NLS-1$
                // asyncExec runs the dirty notification on the display's thread, whichever thread
                // the delta doc fires from.
                parent.getDisplay().asyncExec(() -> firePropertyChange(PROP_DIRTY));
            }
        });
        view = new TextViewFactory().createDiffView(parent, 0);
        view.setInput(deltaDoc);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == DeltaView.class) {
            return adapter.cast(view);
        }
        return super.getAdapter(adapter);
    }

    @Override
    public boolean isDirty() {
        for (Role role : Role.values()) {
            // The workbench may ask before createPartControl has run; with no delta doc the editor
            // is clean. Roles without a document give null and are skipped.
            final IDoc doc = deltaDoc != null ? deltaDoc.doc(0, role) : null;
            if (doc instanceof Doc && ((Doc) doc).isModified()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        for (Role role : Role.values()) {
            final IDoc doc = deltaDoc.doc(0, role);
            if (doc instanceof Doc && ((Doc) doc).isModified()) {
                try {
                    ((Doc) doc).doSave(monitor);
                } catch (IOException ex) {
                    // The first failed save stops the loop, so later documents stay unsaved. The
                    // cancelled monitor tells the caller the save did not complete.
                    MessageDialog.openError(getSite().getShell(), getPartName(), ex.getMessage());
                    monitor.setCanceled(true);
                    return;
                }
            }
        }
    }

    @Override
    public void doSaveAs() {
        // Save As is an action of the focused pane (DeltaActionController)
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void setFocus() {
        // The pane that had the focus last gets it back; at first the leftmost one.
        final Role role = view.getFocusRole();
        view.setFocus(role != null ? role : Relation.firstRole(view.isThreeWay()));
    }

    @Override
    public void dispose() {
        // The view disposes itself with its controls.
        if (view != null && !view.getControl().isDisposed()) {
            view.getControl().dispose();
        }
        if (deltaDoc != null) {
            deltaDoc.dispose();
        }
        super.dispose();
    }
}
