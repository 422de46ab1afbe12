package com.garmedor.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Access to the workbench's display, windows and help system.
 */
public final class UiUtil {

    /**
     * The kind of page a help topic belongs to; it selects the folder of the topic.
     */
    public enum HelpContext {
        /**
         * The folder name goes into the help path: showHelp("general", PREF_PAGE) opens
         * "/<bundle>/help/prefs/general.html".
         */
        PREF_PAGE("prefs"),
        DIALOG("dialogs");

        private final String folder;

        HelpContext(String folder) {
            this.folder = folder;
        }
    }

    private UiUtil() {
    }

    /**
     * The workbench's display, or the default display when no workbench runs.
     */
    public static Display display() {
        // Outside a workbench, the default display is used instead.
        return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
    }

    /**
     * The active workbench window, or null.
     */
    public static IWorkbenchWindow getActiveWindow() {
        return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
    }

    /**
     * The shell of the active workbench window, else the active shell of the display (may be null).
     */
    public static Shell getActiveWindowShell() {
        IWorkbenchWindow window = getActiveWindow();
        // The display's active shell is null when none of its shells is active.
        return window != null ? window.getShell() : display().getActiveShell();
    }

    /**
     * Sets the help context id of {@code control} in the workbench's help system.
     */
    public static void setHelpContextId(Composite control, String contextId) {
        // Needs a running workbench; PlatformUI.getWorkbench throws IllegalStateException
        // otherwise.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
    }

    /**
     * Shows the help page of {@code topic} through the workbench's help system.
     */
    public static void showHelp(String topic, HelpContext context) {
        // The path starts with this class's bundle symbolic name, so the help files must live in
        // that bundle.
        String bundle = FrameworkUtil.getBundle(UiUtil.class).getSymbolicName();
        PlatformUI.getWorkbench().getHelpSystem()
                .displayHelpResource("/" + bundle + "/help/" + context.folder + "/" + topic + ".html");
    }

    /**
     * Asks a question with the given buttons.
     *
     * @param title the title, or null for none
     * @return the index of the button pressed, or -1 when the prompt was closed otherwise
     */
    public static int showConfirmActionPrompt(String title, String message, String[] buttonLabels) {
        MessageDialog dialog = new MessageDialog(getActiveWindowShell(), title, null, message,
                MessageDialog.QUESTION, 0, buttonLabels);
        return dialog.open();
    }
}
