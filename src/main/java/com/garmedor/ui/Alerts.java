package com.garmedor.ui;

import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;

/**
 * The messages a comparison view shows the user about its input.
 */
public class Alerts {

    private final DeltaActionController controller;

    public Alerts(DeltaActionController controller) {
        this.controller = controller;
    }

    /**
     * Tells the user of the URIs of {@code dDoc} that could not be read, with their errors.
     */
    public void alertForInvalidUris(Map<Role, UriInfo> uriInfos, IDeltaDoc dDoc) {
        StringBuilder msg = new StringBuilder();
        // In Role's declared order; roles missing from the map are skipped.
        for (Role role : Role.values()) {
            UriInfo uriInfo = uriInfos.get(role);
            if (uriInfo != null && uriInfo.error() != null) {
                // One line per unreadable URI.
                if (msg.length() > 0) {
                    msg.append('\n');
                }
                msg.append(uriInfo.uri()).append(": ").append(uriInfo.error().getLocalizedMessage());
            }
        }
        // No dialog when every URI was read.
        if (msg.length() > 0) {
            // Modal: returns only when the user closes it.
            MessageDialog.openError(controller.view().getControl().getShell(),
                    JFaceResources.getString("error"), msg.toString());
        }
    }
}
