package com.garmedor.ui;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the core user interface. Field names must match the keys in the properties bundle
 * named after this class; NLS fills them by reflection, and a field with no key gets a
 * missing-message placeholder.
 */
public final class UIMsg extends NLS {

    /**
     * Separate bundle for keys built at run time (action prefixes plus suffixes), named
     * "Constructed" plus this class name in the same package, since those cannot be bound to fields.
     */
    private static final ResourceBundle constructedKeys = ResourceBundle.getBundle(UIMsg.class.getPackageName()
            + ".Constructed" + UIMsg.class.getSimpleName()); //$NON-NLS-1$

    /**
     * For keys built at run time, e.g. "GotoEditAction_" plus the direction plus "label".
     */
    public static ResourceBundle constructedKeyBundle() {
        return constructedKeys;
    }

    static {
        // Runs after constructedKeys is set. If the Constructed bundle is missing, class
        // initialization fails before any field is filled.
        initializeMessages(UIMsg.class.getName(), UIMsg.class);
    }
    /**
     * Only static access.
     */
    private UIMsg() {}

    /**
     * Each field is filled from the key of the same name, so renaming a field needs the key
     * renamed too.
     */
    public static String DiffView_ResourceAttrDlgBox_title;
    public static String DiffView_ResourceAttrDlgBox_msg;

    public static String MergeArrow_toolTipText;
    public static String MergeArrow_gestureClick;
    public static String MergeArrow_gestureMod1Click;
    public static String MergeArrow_gestureMod1ShiftClick;
    public static String MergeArrow_gestureOrKey;

    public static String BirdsEye_toolTip;

    public static String GeneralPrefPage_passiveMode;
    public static String GeneralPrefPage_explicitMode;
    public static String GeneralPrefPage_userDirIsRoot;

    public static String SelectEncodingDlg_title;
    public static String SelectEncodingDlg_apply;

    public static String BaseFiltersPrefPage_newFilter;
    public static String BaseFiltersPrefPage_editFilter;
    public static String RegexAlert_invalidRegex;

    public static String EncodingChooser_locale;
    public static String LineEndingChooser_default;
    public static String LineEndingChooser_windows;
    public static String LineEndingChooser_unix;
    public static String LineEndingChooser_macOS9;
    public static String FileFilter_allFiles;
    public static String FileFilter_textFiles;
    public static String LocalResourceDlg_title;
    public static String LocalResourceDlg_file;
    public static String LocalResourceDlg_browse;
    public static String LocalResourceDlg_encoding;
    public static String LocalResourceDlg_lineEnding;
    public static String HeaderFooterPrintOp_page;

    public static String DeltaActionController_saveAs;
    public static String DeltaActionController_saveAsRemote;
    public static String DeltaActionController_createReportHtml;
    public static String DeltaActionController_compareSummary;
    public static String DeltaActionController_print;
    public static String DeltaActionController_reportTitle;
    public static String DeltaActionController_summary;

    /**
     * UriBoss_changed and UriBoss_deleted get the file name bound as {0}.
     */
    public static String UriBoss_title;
    public static String UriBoss_changed;
    public static String UriBoss_deleted;
}
