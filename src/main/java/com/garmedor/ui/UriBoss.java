package com.garmedor.ui;

import com.garmedor.Doc;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.resources.LocalResourceFactory;
import com.garmedor.script.Role;
import com.norvabex.util.IDisposable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.osgi.util.NLS;

/**
 * Watches the local files of a comparison: when another program changes or deletes one, and the
 * change or delete alerts are on, it tells the user, and reloads a changed file if the user wants.
 */
public class UriBoss implements IDisposable {

    /** How often the files are looked at, in ms. */
    static final int PERIOD = 1000;

    private final DeltaView view;
    private final IDeltaDoc dDoc;
    /** The last modification time seen of each side's file; -1 when it does not exist. */
    private final Map<Role, Long> seen = new EnumMap<>(Role.class);
    private boolean disposed;

    /** A document that was saved or loaded again is up to date with its file. */
    private final IPropertyChangeListener onDoc = e -> {
        // The document's own save or reload changes the file time. Clearing makes the next check
        // only record the times, without an alert.
        if ("MODIFIED".equals(e.getProperty()) || "CONTENT".equals(e.getProperty())) { //$NON-NLS-1$ //$NON-NLS-2$
            seen.clear();
        }
    };

    public UriBoss(DeltaView view, IDeltaDoc dDoc) {
        this.view = view;
        this.dDoc = dDoc;
        dDoc.addPropertyChangeListener(onDoc);
        // check reschedules itself, so the files are first looked at one period from now.
        view.getControl().getDisplay().timerExec(PERIOD, this::check);
    }

    private void check() {
        // Returning without rescheduling ends the chain of timers.
        if (disposed || view.getControl().isDisposed()) {
            return;
        }
        for (Role role : view.roles()) {
            final IDoc doc = dDoc.doc(0, role);
            final Path file = doc == null ? null : localFile(doc.resource());
            if (file == null) {
                continue;
            }
            final long time = modified(file);
            // A role seen for the first time is only recorded. An unchanged time is skipped; the
            // unboxed value is compared, not the reference.
            final Long before = seen.put(role, time);
            if (before == null || before == time) {
                continue;
            }
            final String name = file.toString();
            // -1 means missing or unreadable, so an existing file that goes missing alerts once. A
            // file that comes back counts as changed.
            if (time < 0) {
                if (view.preferences().getBoolean(PrefKey.F_ENABLE_DELETE_ALERTS.toString())) {
                    MessageDialog.openWarning(view.getControl().getShell(), UIMsg.UriBoss_title,
                        NLS.bind(UIMsg.UriBoss_deleted, name));
                }
            } else if (view.preferences().getBoolean(PrefKey.F_ENABLE_CHANGE_ALERTS.toString())
                    && MessageDialog.openQuestion(view.getControl().getShell(), UIMsg.UriBoss_title,
                        NLS.bind(UIMsg.UriBoss_changed, name))) {
                ((Doc) doc).doLoad(null, null);
                // The differences are computed again for the reloaded text.
                view.compare();
            }
        }
        // Rescheduled only after any dialog has closed, so a slow answer never stacks a second
        // check.
        view.getControl().getDisplay().timerExec(PERIOD, this::check);
    }

    /**
     * Only local resources have a file; any other resource is skipped.
     */
    private static Path localFile(IResource resource) {
        if (resource == null || !resource.factory().isLocal()) {
            return null;
        }
        return LocalResourceFactory.toPath(resource.getUri());
    }

    private static long modified(Path file) {
        try {
            return Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1;
        } catch (IOException ex) {
            // A file whose time cannot be read counts as deleted.
            return -1;
        }
    }

    @Override
    public void dispose() {
        // A timer already queued cannot be withdrawn here; the flag makes its check stop.
        disposed = true;
        dDoc.removePropertyChangeListener(onDoc);
    }
}
