package com.garmedor;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

/**
 * Bold variants of fonts, created once per font and kept in the JFace resource manager of the
 * current display, which disposes them with the display. Call from the UI thread.
 */
public final class BoldFontCache {

    private BoldFontCache() {}

    /**
     * The bold variant of {@code font}; other style bits (italic) are kept. The caller must not
     * dispose it.
     */
    public static Font get(Font font) {
        FontDescriptor bold = FontDescriptor.createFrom(font).withStyle(SWT.BOLD);
        ResourceManager resources = JFaceResources.getResources();
        // Reuses the bold font already made for this descriptor. Only the first call for a font
        // creates one.
        Font cached = resources.find(bold);
        return cached != null ? cached : resources.create(bold);
    }
}
