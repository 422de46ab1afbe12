package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The folder a file dialog starts in: the folder of the current file, else the one last chosen
 * under a key (e.g. a role), else the user's home folder.
 */
public final class FileDialogEx {

    /** The prefix of the preference keys that hold the last folders. */
    private static final String LAST_FOLDER = FileDialogEx.class.getSimpleName() + ".lastFolder."; //$NON-NLS-1$

    private FileDialogEx() {
    }

    /**
     * The folder to start a file dialog in: that of {@code uriInfo}'s file when it exists, else the
     * folder last remembered under {@code key} in {@code prefs}, else the user's home folder.
     */
    public static String chooseFilterPath(UriInfo uriInfo, String key, IPreferenceStore prefs) {
        // An empty uriInfo goes straight to the folder that was remembered.
        if (!uriInfo.isEmpty()) {
            // getAbsoluteFile gives a bare name a parent: "a.txt" resolves against the working
            // directory. A root path has no parent and gives null.
            File folder = new File(uriInfo.uri()).getAbsoluteFile().getParentFile();
            // A folder that no longer exists on disk falls through to the remembered one.
            if (folder != null && folder.isDirectory()) {
                return folder.getPath();
            }
        }
        String last = prefs.getString(LAST_FOLDER + key);
        // getString returns an empty string when nothing has been remembered under the key.
        return last.isEmpty() ? System.getProperty("user.home") : last; //$NON-NLS-1$
    }

    /**
     * Remembers {@code folder} under {@code key} in {@code prefs}, for
     * {@link #chooseFilterPath(UriInfo, String, IPreferenceStore)}.
     */
    public static void rememberFilterPath(String key, String folder, IPreferenceStore prefs) {
        prefs.setValue(LAST_FOLDER + key, folder);
    }
}
