package com.garmedor.ui.dialogs;

import com.garmedor.ui.UiUtil;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A tray dialog that can show a page of the product's help through its help button and F1.
 */
public class TrayDialogEx extends TrayDialog {

    public TrayDialogEx(Shell shell) {
        super(shell);
    }

    /**
     * Shows the help page {@code topic} when the user asks for help (F1 or the dialog's help button)
     * while the focus is within {@code parent}. Call it while the dialog area is made, so that the
     * button bar gets its help button.
     *
     * @param context the kind of page {@code topic} belongs to
     */
    public void attachWebHelp(Composite parent, UiUtil.HelpContext context, String topic) {
        // Must come before the button bar is made, or the dialog gets no help button.
        setHelpAvailable(true);
        // SWT passes a help request up to the nearest ancestor with a help listener, so this
        // covers all of parent's descendants that have no listener of their own.
        parent.addHelpListener(e -> UiUtil.showHelp(topic, context));
    }
}
