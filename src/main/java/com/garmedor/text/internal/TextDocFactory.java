/*
 * Supplies the text-specific objects for a comparison: a TextDeltaDoc built from a DeltaDoc
 * builder, a TextDeltaModel over a delta doc, and a TextDoc for one role's resource and content
 * type. id names this factory.
 */
package com.garmedor.text.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.TextDeltaDoc;
import com.garmedor.text.TextDeltaModel;
import com.garmedor.text.TextDoc;
import com.norvabex.io.ContentType;

public class TextDocFactory extends DocFactory {

    @Override
    public TextDeltaDoc createDiffDoc(DeltaDoc.Builder builder) {
        return new TextDeltaDoc(builder);
    }

    @Override
    public ITextDeltaModel createDiffModel(IDeltaDoc dDoc) {
        return new TextDeltaModel(dDoc);
    }

    public IDoc createDoc(IDeltaDoc owner, Role role, IResource resource, ContentType cType) {
        // Each side document is tied to its owning delta doc and to the role it plays in it.
        return new TextDoc(owner, role, resource, cType);
    }

    public String id() {
        return "com.garmedor.text.textDocFactory";
    }
}
