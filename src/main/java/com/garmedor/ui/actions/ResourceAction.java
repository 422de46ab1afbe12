package com.garmedor.ui.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ResourceLocator;

/**
 * An action whose label, tooltip, image and description are read from a resource bundle, under the
 * keys {@code <prefix>label}, {@code <prefix>tooltip}, {@code <prefix>image} and
 * {@code <prefix>description}. A missing key leaves its attribute unset; a missing label shows the
 * key.
 */
public class ResourceAction extends Action {

    /**
     * @param pluginId the bundle that holds the image file named under {@code <prefix>image}; null
     *        for the bundle of the action's class
     * @param prefix the prefix of the keys; null for the simple name of the action's class plus "."
     * @param style an {@link org.eclipse.jface.action.IAction} style, e.g. {@code AS_PUSH_BUTTON}
     */
    public ResourceAction(String pluginId, ResourceBundle bundle, String prefix, int style) {
        // The text is null here and set from the bundle below.
        super(null, style);
        if (prefix == null) {
            // Defaults to the runtime class, so a ShowInAction would read keys starting
            // "ShowInAction.".
            prefix = getClass().getSimpleName() + ".";
        }
        String label = string(bundle, prefix + "label");
        // A missing label shows its key, e.g. "ShowInAction.label".
        setText(label != null ? label : prefix + "label");
        setToolTipText(string(bundle, prefix + "tooltip"));
        setDescription(string(bundle, prefix + "description"));
        String image = string(bundle, prefix + "image");
        if (image != null) {
            // An image that cannot be found gives an empty Optional, so the action gets no image.
            setImageDescriptor((pluginId != null ? ResourceLocator.imageDescriptorFromBundle(pluginId, image)
                    : ResourceLocator.imageDescriptorFromBundle(getClass(), image)).orElse(null));
        }
    }

    private static String string(ResourceBundle bundle, String key) {
        // containsKey also looks in parent bundles and avoids MissingResourceException. The bundle
        // must not be null.
        return bundle.containsKey(key) ? bundle.getString(key) : null;
    }
}
