package com.garmedor.ui.actions;

import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;

import java.net.URI;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Opens the folder of the focused pane's file in the desktop's file manager. Disabled unless that
 * file is local.
 * <p>
 * Keys: {@code ShowInAction.}; id {@code showIn}.
 */
public class ShowInAction extends ResourceAction implements IUpdate {

    private final DeltaView view;

    public ShowInAction(DeltaView view, ResourceBundle bundle) {
        super(null, bundle, "ShowInAction.", IAction.AS_PUSH_BUTTON);
        this.view = view;
        setId("showIn");
    }

    @Override
    public void update() {
        // The folder is looked up again on every update.
        setEnabled(folder() != null);
    }

    @Override
    public void run() {
        Path folder = folder();
        if (folder != null) {
            // Opens the folder with the desktop's default program for it; a failed launch is
            // ignored.
            Program.launch(folder.toString());
        }
    }

    /**
     * The folder of the focused pane's file, or null when it has no local file.
     */
    private Path folder() {
        Role role = view.getFocusRole();
        // Without input, no document is asked for.
        IDoc doc = (role == null || view.getInput() == null) ? null : view.doc(role);
        IResource rsrc = (doc == null) ? null : doc.resource();
        if (rsrc == null || !rsrc.factory().isLocal()) {
            return null;
        }
        String uri = rsrc.getUri();
        // A "file:" URI is parsed as a URI; anything else is taken as a plain path. A malformed
        // URI makes URI.create throw.
        Path path = uri.startsWith("file:") ? Path.of(URI.create(uri)) : Path.of(uri);
        // The parent of a root path is null, which leaves the action disabled.
        return path.toAbsolutePath().getParent();
    }
}
