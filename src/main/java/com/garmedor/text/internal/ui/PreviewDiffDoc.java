/*
 * Builds a preview-typed text diff model that creates its own per-role documents instead of using
 * the supplied factory; each is an inner PreviewDoc named from its role plus a preview title.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.DiffDoc;
import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.TextDiffDoc;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.TextMsg;
import com.norvabex.io.ContentType;

import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

public class PreviewDiffDoc extends TextDiffDoc {
    public PreviewDiffDoc(Map<Role, UriInfo> uriInfos, IPreferenceStore prefs) {
        // The builder passes the role URIs, preferences and preview content type to the text diff
        // superclass.
        super(new DiffDoc.Builder().uriInfos(uriInfos).prefs(prefs)
                .contentType(ContentType.PREVIEW));
    }

    @Override
    protected IDoc createDoc(IDocFactory factory, Role role, IResource res) {
        // Factory and resource are ignored, so every role gets a PreviewDoc tied to this model.
        return new PreviewDoc(this, role);
    }

    @Override
    public DocType docType() {
        return DocType.PREVIEW;
    }

    /**
     * Non-static so getName can read the outer model's three-way flag.
     */
    private class PreviewDoc extends TextDoc {
        public PreviewDoc(IDiffDoc model, Role role) {
            super(model, role, null, ContentType.PREVIEW);
        }

        @Override
        public DocType docType() {
            return DocType.PREVIEW;
        }

        @Override
        public String getName() {
            // The role label depends on whether the outer model is three-way, and is followed by a
            // space and the preview title.
            return new StringBuilder().append(role().getDisplayName(PreviewDiffDoc.this.isThreeWay()))
                    .append(' ').append(TextMsg.PreviewDoc_title).toString();
        }
    }
}
