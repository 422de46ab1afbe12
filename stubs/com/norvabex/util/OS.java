// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.util;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;

/**
 * The window system the program runs on, read from SWT.
 */
public final class OS {

    /** Windows (win32). */
    public static final boolean WIN = Util.isWindows();

    /** macOS (cocoa). */
    public static final boolean OSX = Util.isMac();

    /** GTK, i.e. Linux and other Unix systems. */
    public static final boolean GTK = Util.isGtk();

    private OS() {
    }

    /**
     * The display name of the MOD1 key: Command on macOS, Ctrl elsewhere.
     */
    public static String mod1Key() {
        return LegacyActionTools.findModifierString(OSX ? SWT.COMMAND : SWT.CTRL);
    }
}
