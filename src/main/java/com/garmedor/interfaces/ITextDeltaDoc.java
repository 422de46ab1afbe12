package com.garmedor.interfaces;

import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.jface.text.IDocument;

/**
 * A comparison of texts.
 */
public interface ITextDeltaDoc extends IDeltaDoc {

    /**
     * The text of every role (of triad 0).
     */
    Map<Role, IDocument> documents();

    /**
     * The text of {@code role} (of triad 0).
     */
    IDocument document(Role role);
}
