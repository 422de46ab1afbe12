package com.garmedor.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A {@link TrayDialogEx} that can show an alert at the top of its dialog area: an icon and a
 * message, without opening another window.
 */
public class AlertTrayDialog extends TrayDialogEx {

    /** The alert's composite, made when the first alert is shown. */
    private Composite alert;
    private Label alertIcon;
    private Label alertText;

    public AlertTrayDialog(Shell shell) {
        super(shell);
    }

    /**
     * Shows {@code message} at the top of the dialog area, in place of an alert shown before. The
     * dialog grows when the alert does not fit. Call it while the dialog is open.
     *
     * @param error whether the message tells of an error (else it informs)
     * @param lines the number of lines of text the alert has room for
     */
    public void showAlert(boolean error, String message, int lines) {
        Composite area = (Composite) dialogArea;
        boolean created = alert == null;
        if (created) {
            alert = new Composite(area, SWT.NONE);
            // moveAbove(null) puts the alert first among the area's children, so it shows above
            // content that was made before it.
            alert.moveAbove(null);
            GridLayoutFactory.fillDefaults().numColumns(2).applyTo(alert);
            // Spans every column of the area's grid, so the alert gets a row of its own whatever
            // number of columns the subclass set.
            GridDataFactory.fillDefaults().grab(true, false)
                    .span(((GridLayout) area.getLayout()).numColumns, 1).applyTo(alert);
            alertIcon = new Label(alert, SWT.NONE);
            GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).applyTo(alertIcon);
            alertText = new Label(alert, SWT.WRAP);
            alertText.setFont(area.getFont());
        }
        alertIcon.setImage(JFaceResources.getImage(error ? Dialog.DLG_IMG_MESSAGE_ERROR : Dialog.DLG_IMG_MESSAGE_INFO));
        alertText.setText(message);
        // Without a width hint the wrapping label would ask for its whole text on one line. The
        // height hint reserves room for lines lines even when the message is shorter, so later
        // alerts of up to that many lines fit without moving the layout.
        GridDataFactory.fillDefaults().grab(true, false)
                .hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH),
                        convertHeightInCharsToPixels(lines))
                .applyTo(alertText);

        // A dialog area of a fixed height gets the alert's height on top of it.
        GridData areaData = (GridData) area.getLayoutData();
        // Only on creation: later alerts reuse the same row, and adding the height again would
        // grow the area on every call.
        if (created && areaData.heightHint != SWT.DEFAULT) {
            areaData.heightHint += alert.computeSize(SWT.DEFAULT, SWT.DEFAULT).y
                    + ((GridLayout) area.getLayout()).verticalSpacing;
        }
        Shell shell = getShell();
        Point size = shell.getSize();
        Point wanted = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The dialog only grows, so it never shrinks below a size the user gave it.
        shell.setSize(Math.max(size.x, wanted.x), Math.max(size.y, wanted.y));
        // Lays out all descendants again, so the new text and image are placed in the grown shell.
        shell.layout(true, true);
    }
}
