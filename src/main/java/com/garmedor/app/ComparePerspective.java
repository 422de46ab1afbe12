/*
 * Lays out the start perspective: it adds no views and only shows the editor area.
 */
package com.garmedor.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The comparison fills the editor area.
 */
public class ComparePerspective implements IPerspectiveFactory {

    /**
     * The workbench advisor's initial perspective id.
     */
    public static final String ID = "com.garmedor.app.perspective"; //$NON-NLS-1$

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(true);
    }
}
