/*
 * Builds a delta document for previews. The builder gets the role URIs, the preferences and the
 * PREVIEW content type. Each per-role document is a PreviewDoc, which reports DocType.PREVIEW just
 * as the delta document does.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.TextDeltaDoc;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.TextMsg;
import com.norvabex.io.ContentType;

import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

public class PreviewDeltaDoc extends TextDeltaDoc {

    /**
     * It is an inner class so that getName can read the enclosing document's three-way state.
     */
    private class PreviewDoc extends TextDoc {
        public PreviewDoc(IDeltaDoc owner, Role role) {
            super(owner, role, null, ContentType.PREVIEW);
        }

        @Override
        public DocType docType() {
            return DocType.PREVIEW;
        }

        @Override
        public String getName() {
            // The display name of the role depends on whether the enclosing document is three-way,
            // and the preview title follows it after a space.
            return role().getDisplayName(PreviewDeltaDoc.this.isThreeWay()) + " " + TextMsg.PreviewDoc_title;
        }
    }

    public PreviewDeltaDoc(Map<Role, UriInfo> uriInfos, IPreferenceStore prefs) {
        super(new DeltaDoc.Builder().uriInfos(uriInfos).prefs(prefs).contentType(ContentType.PREVIEW));
    }

    @Override
    protected IDoc createDoc(IDocFactory factory, Role role, IResource resource) {
        // The factory and resource are not used here; each role gets a PreviewDoc bound to this
        // document.
        return new PreviewDoc(this, role);
    }

    @Override
    public DocType docType() {
        return DocType.PREVIEW;
    }
}
