package com.garmedor.ui;

import com.norvabex.util.OS;

/**
 * The filters that file dialogs offer by default: all files, and text files.
 */
public final class FileFilterUtil {

    private FileFilterUtil() {
    }

    /**
     * The names of the default filters, in the order of {@link #getDefaultFilterExtensions()}.
     */
    public static String[] getDefaultFilterNames() {
        return new String[] { UIMsg.FileFilter_allFiles, UIMsg.FileFilter_textFiles };
    }

    /**
     * The extension patterns of the default filters, in the order of
     * {@link #getDefaultFilterNames()}.
     */
    public static String[] getDefaultFilterExtensions() {
        // On Windows "*.*" matches every file. Elsewhere it would miss names without a dot, so "*"
        // is used.
        return new String[] { OS.WIN ? "*.*" : "*", "*.txt" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
