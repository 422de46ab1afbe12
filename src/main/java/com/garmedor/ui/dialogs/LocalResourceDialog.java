package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.LineEndingChooser;
import com.garmedor.ui.UIMsg;
import com.norvabex.io.TextEncoding;

import java.io.File;
import java.util.Locale;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The resource window of local files: asks for the file a document is saved to, and the encoding
 * (or locale) and line ending it is written with. A Browse button opens the platform's file dialog.
 */
public class LocalResourceDialog extends TrayDialogEx implements ILocalResourceDialog {

    /** The width of the path field, in characters. */
    private static final int PATH_CHARS = 60;

    private final Role role;
    private final boolean load;
    private final String roleName;
    private final IPreferenceStore prefs;
    private final UriInfo uriInfo;

    private String filterPath;
    private String[] filterNames;
    private String[] filterExtensions;
    private TextEncoding encoding;
    private Locale locale;
    private String lineEnding;

    private Text txtPath;
    private EncodingChooser encodingChooser;
    private LineEndingChooser lineEndingChooser;
    /** The choice made with OK. */
    private UriInfo result;

    /**
     * @param role the role of the document; the folder chosen is remembered for it
     * @param load whether the path starts as {@code uriInfo}'s, else empty
     * @param roleName the name of the role's pane, shown in the title
     * @param prefs the preferences of the comparison: the choosers start with their choice, and the
     *        folder is remembered in them
     * @param uriInfo the document's file; the result is a copy of it with the choices made
     */
    public LocalResourceDialog(Shell shell, Role role, boolean load, String roleName, IPreferenceStore prefs,
            UriInfo uriInfo) {
        super(shell);
        this.role = role;
        this.load = load;
        this.roleName = roleName;
        this.prefs = prefs;
        this.uriInfo = uriInfo;
    }

    @Override
    public UriInfo show() {
        // Cleared so that each show returns only a choice made while that window was open.
        result = null;
        return open() == OK ? result : null;
    }

    @Override
    public void setFilterPath(String filterPath) {
        this.filterPath = filterPath;
    }

    @Override
    public void setFilterNames(String[] filterNames) {
        this.filterNames = filterNames;
    }

    @Override
    public void setFilterExtensions(String[] filterExtensions) {
        this.filterExtensions = filterExtensions;
    }

    @Override
    public void setSelectedEncoding(TextEncoding encoding) {
        this.encoding = encoding;
    }

    @Override
    public void setSelectedLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void setSelectedLineEnding(String lineEnding) {
        this.lineEnding = lineEnding;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(NLS.bind(UIMsg.LocalResourceDlg_title, roleName));
    }

    @Override
    protected int getShellStyle() {
        return super.getShellStyle() | SWT.RESIZE;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The area's grid gets three columns: label, field and the Browse button on the first row;
        // label and a chooser spanning two columns on the others.
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).numColumns = 3;

        new Label(area, SWT.NONE).setText(UIMsg.LocalResourceDlg_file);
        txtPath = new Text(area, SWT.SINGLE | SWT.BORDER);
        // A width hint of 60 characters keeps the field from sizing itself to the length of the
        // path.
        GridDataFactory.fillDefaults().grab(true, false).hint(convertWidthInCharsToPixels(PATH_CHARS), SWT.DEFAULT)
                .applyTo(txtPath);
        // When not loading, the path starts empty, so OK stays disabled until the user gives one.
        if (load) {
            txtPath.setText(uriInfo.uri());
        }
        // Added after the initial setText: the OK button does not exist yet while the dialog area
        // is made. createButtonsForButtonBar sets its first state instead.
        txtPath.addModifyListener(e -> updateOkButton());
        Button btnBrowse = new Button(area, SWT.PUSH);
        btnBrowse.setText(UIMsg.LocalResourceDlg_browse);
        // Gives Browse the dialog's standard button width.
        setButtonLayoutData(btnBrowse);
        btnBrowse.addListener(SWT.Selection, e -> browse());

        new Label(area, SWT.NONE).setText(UIMsg.LocalResourceDlg_encoding);
        encodingChooser = new EncodingChooser(area, SWT.DROP_DOWN | SWT.READ_ONLY, true, false, prefs);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(encodingChooser);
        // A locale takes priority over an encoding when both are given.
        if (locale != null) {
            encodingChooser.setSelectedLocale(locale);
        } else if (encoding != null) {
            encodingChooser.setSelectedEncoding(encoding);
        }

        new Label(area, SWT.NONE).setText(UIMsg.LocalResourceDlg_lineEnding);
        lineEndingChooser = new LineEndingChooser(area, SWT.DROP_DOWN | SWT.READ_ONLY, true, false, prefs);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(lineEndingChooser);
        // A null lineEnding preselects the default, which keeps the text's own endings.
        lineEndingChooser.setSelectedLineEnding(lineEnding);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The buttons are made after the dialog area, so this is the first point where the OK
        // button exists to be enabled from the loaded path.
        updateOkButton();
    }

    @Override
    protected void okPressed() {
        // OK is disabled for blank text, so the trimmed path is never empty here.
        String path = txtPath.getText().trim();
        UriInfo info = uriInfo.cloneUpdateUri(path, false);
        // A charset clears the locale. A chosen locale leaves the encoding that uriInfo already
        // had.
        if (encodingChooser.isCharsetSelected()) {
            info = info.cloneUpdateEncoding(encodingChooser.getSelectedEncoding(true))
                    .cloneUpdate(UriInfo.Field.LOCALE, null);
        } else {
            info = info.cloneUpdate(UriInfo.Field.LOCALE, encodingChooser.getSelectedLocale());
        }
        // The default line ending writes the text's own endings.
        String ending = lineEndingChooser.getSelectedLineEnding();
        result = info.cloneUpdate(UriInfo.Field.LINE_ENDING, ending.isEmpty() ? null : ending);

        // A root path has no parent, and then no folder is remembered.
        File folder = new File(path).getAbsoluteFile().getParentFile();
        if (folder != null) {
            // Remembered under role.toString(), the key that chooseFilterPath must be given for
            // this role.
            FileDialogEx.rememberFilterPath(role.toString(), folder.getPath(), prefs);
        }
        // result is set before the dialog closes with OK, so show() returns it.
        super.okPressed();
    }

    /**
     * Lets the user pick the file in the platform's file dialog, starting at the folder of the path
     * typed, else at the filter path.
     */
    private void browse() {
        // SWT.SAVE lets the user name a file that does not exist yet.
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText(getShell().getText());
        File file = new File(txtPath.getText().trim());
        // A bare name or a missing folder falls back to filterPath, which is null when
        // setFilterPath was not called.
        File folder = file.getParentFile();
        dialog.setFilterPath(folder != null && folder.isDirectory() ? folder.getPath() : filterPath);
        dialog.setFileName(file.getName());
        if (filterNames != null) {
            dialog.setFilterNames(filterNames);
        }
        if (filterExtensions != null) {
            dialog.setFilterExtensions(filterExtensions);
        }
        // open() returns null when the user cancels, and the field is then left as it was.
        String chosen = dialog.open();
        if (chosen != null) {
            txtPath.setText(chosen);
        }
    }

    private void updateOkButton() {
        // Blank means empty or whitespace only, so a path of spaces cannot be accepted.
        getButton(IDialogConstants.OK_ID).setEnabled(!txtPath.getText().isBlank());
    }
}
