package com.garmedor.ui;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import org.eclipse.jface.viewers.IContentProvider;

/**
 * The content provider of a {@link DeltaView}.
 */
public interface IDeltaViewContentProvider extends IContentProvider {

    /**
     * Whether the user may edit the document of {@code role} in {@code dDoc}.
     */
    boolean isContentEditable(IDeltaDoc dDoc, Role role);
}
