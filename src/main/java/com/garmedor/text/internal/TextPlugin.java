/*
 * Bundle activator for the text comparison plugin. The constructor stores the instance in a static
 * field, and the static helpers rely on it to find the bundle's symbolic name and to load images
 * from the bundle. They therefore need the plugin to have been constructed first, or getPluginId
 * dereferences null. Stopping cancels jobs in the range differencer's job family before the normal
 * shutdown.
 */
package com.garmedor.text.internal;

import com.garmedor.differencer.range.RangeDifferencerJob;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This plugin is the starting point for the text comparison and merging.
 */
public class TextPlugin extends AbstractUIPlugin {

    public static ImageDescriptor createImageDescriptorFor(String fileName) {
        // fileName is relative to the bundle root, unlike getImageDescriptor, which adds the icons
        // folder.
        URL url = Platform.getBundle(getPluginId()).getEntry(fileName);
        return ImageDescriptor.createFromURL(url);
    }

    public static TextPlugin getDefault() {
        return plugin;
    }
    public static Image getImage(String path) {
        ImageDescriptor imgDescr = getImageDescriptor(path);
        // Each call creates a new SWT Image that the caller must dispose. Null comes back only
        // when no descriptor is found.
        return (imgDescr != null) ? imgDescr.createImage() : null;
    }
    public static ImageDescriptor getImageDescriptor(String path) {
        // For example, "arrow.png" resolves to "icons/arrow.png" inside this bundle.
        return imageDescriptorFromPlugin(getPluginId(), "icons/" + path);
    }
    public static String getPluginId() {
        return getDefault().getId();
    }

    private static TextPlugin plugin;

    public TextPlugin() {
        plugin = this;
    }

    public String getId() {
        return getBundle().getSymbolicName();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        try {
            // Inside try so that super.stop still runs if cancelling the job family throws.
            Job.getJobManager().cancel(RangeDifferencerJob.JOB_FAMILY);
        } finally {
            super.stop(context);
        }
    }
}
