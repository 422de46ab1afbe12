package com.garmedor;

import com.garmedor.text.internal.TextPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Images from this bundle's icons folder, created once per path and kept in the plug-in's image
 * registry, which disposes them with the display. Call from the UI thread.
 */
public final class ImageCache {

    /**
     * Not meant to be created; it only holds static methods.
     */
    private ImageCache() {}

    /**
     * The image at {@code path} below the icons folder (see {@link ImageConst}), or null if the
     * bundle has no such file.
     */
    public static Image getImage(String path) {
        // Each path is the registry key. The registry builds the image from its descriptor on the
        // first get, and disposes it later.
        ImageRegistry registry = TextPlugin.getDefault().getImageRegistry();
        Image image = registry.get(path);
        if (image == null) {
            ImageDescriptor descriptor = TextPlugin.getImageDescriptor(path);
            // When there is no such file, nothing is put, so every later call looks the file up
            // again and gets null again.
            if (descriptor == null) {
                return null;
            }
            registry.put(path, descriptor);
            image = registry.get(path);
        }
        return image;
    }
}
