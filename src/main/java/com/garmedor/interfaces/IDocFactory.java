package com.garmedor.interfaces;

import com.garmedor.DeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

/**
 * Creates the delta doc, documents and delta model of one kind of comparison.
 */
public interface IDocFactory {

    /**
     * This identifies the kind of comparison whose documents and models this factory creates.
     */
    String id();

    /**
     * The document of {@code role} in {@code owner}, read from {@code resource} (null for none).
     */
    IDoc createDoc(IDeltaDoc owner, Role role, IResource resource, ContentType cType);

    IDeltaDoc createDiffDoc(DeltaDoc.Builder builder);

    IDeltaModel createDiffModel(IDeltaDoc dDoc);
}
