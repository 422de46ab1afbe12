package com.garmedor.text;

import com.garmedor.DeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.internal.TextDocFactory;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;

/**
 * A comparison of texts.
 */
public class TextDeltaDoc extends DeltaDoc implements ITextDeltaDoc {

    public TextDeltaDoc(DeltaDoc.Builder builder) {
        super(builder);
    }

    /**
     * Without a factory in the builder, the documents are {@link TextDoc}s.
     */
    @Override
    protected IDoc createDoc(IDocFactory factory, Role role, IResource resource) {
        // A factory given in the builder wins; otherwise a new TextDocFactory is made on each
        // call.
        return super.createDoc(factory != null ? factory : new TextDocFactory(), role, resource);
    }

    @Override
    protected IDeltaModel createDiffModel() {
        // TextDeltaModel casts the comparison to ITextDeltaDoc, which this class implements.
        return new TextDeltaModel(this);
    }

    @Override
    public Map<Role, IDocument> documents() {
        // One entry per role, including roles the comparison does not use; a value can be null.
        Map<Role, IDocument> documents = new EnumMap<>(Role.class);
        for (Role role : Role.values()) {
            documents.put(role, document(role));
        }
        return documents;
    }

    /**
     * The text of {@code role}, or null when its document is not a text document.
     */
    @Override
    public IDocument document(Role role) {
        IDoc doc = doc(0, role);
        // Only text documents have an IDocument; any other kind gives null instead of failing.
        return doc instanceof ITextDoc ? ((ITextDoc) doc).document() : null;
    }
}
