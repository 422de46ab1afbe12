/*
 * Holds the plugin's localized UI strings through Eclipse NLS. The static block hands this class
 * to initializeMessages, which loads the properties bundle named after the class and assigns each
 * value to the public static String field whose name matches the key. A second ResourceBundle is
 * kept for keys that callers put together at run time, not bound to fields.
 */
package com.garmedor.text.internal;

import com.norvabex.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public final class TextMsg extends NLS {

    /**
     * The base name joins ClassUtil's package name, ".Constructed" and the simple class name.
     * ResourceBundle.getBundle throws MissingResourceException when no such bundle is found, and
     * since this runs during class initialization the class then fails to load.
     */
    private static final ResourceBundle constructedKeys = ResourceBundle.getBundle(ClassUtil.getPackageName(TextMsg.class) //
            + ".Constructed" + ClassUtil.getSimpleName(TextMsg.class)); //$NON-NLS-1$

    /**
     * Lets callers look up keys built at run time, which cannot be plain fields.
     */
    public static ResourceBundle constructedKeyBundle() {
        return constructedKeys;
    }

    static {
        // Runs after the constructedKeys initializer above, because static initializers execute in
        // textual order.
        initializeMessages(TextMsg.class.getName(), TextMsg.class);
    }
    /**
     * Private, because all access is through static members.
     */
    private TextMsg() {}

    /**
     * Each field name doubles as its properties key, so renaming a field means renaming the key
     * too, or the field is left unfilled.
     */
    public static String TextPrefPage_breakLines;
    public static String ConvertLineEndingsAction_menuItem_label_windows;
    public static String ConvertLineEndingsAction_menuItem_label_unix;
    public static String TextPrefPage_colorAndFontLink;
    public static String RegexFilterDialog_description;
    public static String RegexFilterDialog_expression;
    public static String TextFiltersPrefPage_target;
    public static String TextFiltersPrefPage_expression;
    public static String TextFiltersPrefPage_description;
    public static String RegexFilterDialog_forceLine;
    public static String RegexFilterDialog_ignoreChars;
    public static String ContentTypesPrefPage_add;
    public static String ContentTypesPrefPage_colAssociation;
    public static String ContentTypesPrefPage_colExtension;
    public static String ContentTypesPrefPage_colType;
    public static String ContentTypesPrefPage_label;
    public static String ContentTypesPrefPage_edit;
    public static String ContentTypesPrefPage_remove;
    public static String TextPrefPage_changeAlert;
    public static String TextPrefPage_deleteAlert;
    public static String TextDoc_loadingRemote;
    public static String TextPrefPage_canEditReadOnly;
    public static String ContentTypeEntryDialog_addShellText;
    public static String ContentTypeEntryDialog_editShellText;
    public static String ContentTypeEntryDialog_extensionLabel;
    public static String ContentTypeEntryDialog_typeLabel;
    public static String CompareProjection_unchangedPlaceholder;
    public static String ConvertLineEndingsAction_menuItem_label_suffix;
    public static String TextPrefPage_newEncoding;
    public static String SummaryPanel_addition;
    public static String SummaryPanel_additions;
    public static String SummaryPanel_change;
    public static String SummaryPanel_changes;
    public static String SummaryPanel_conflict;
    public static String SummaryPanel_conflicts;
    public static String TextDoc_stillLoadingRemote;
    public static String SummaryPanel_deletion;
    public static String SummaryPanel_deletions;
    public static String PreviewDoc_title;
    public static String AllPrefPage_followLinks;
    public static String TextDoc_loadingRemoteJobName;
    
    /**
     * Labels for the differencer and single-line options on the text preference page.
     */
    public static String TextPrefPage_useOptimalDifferencer;
    public static String TextPrefPage_useSingleLine;
    public static String TextPrefPage_useSuboptimalDifferencer;

    public static String TextView_introMsg;

    /**
     * Labels for the scrolling options on the display preference page.
     */
    public static String AllDisplayPrefPage_syncHScrolling;
    public static String AllDisplayPrefPage_syncVScrolling;
    public static String AllDisplayPrefPage_useCommonScrollBar;

    /**
     * Title and message of the text view's prompt box.
     */
    public static String TextView_promptBox_msg;
    public static String TextView_promptBox_title;
    public static String TextPrefPage_newEnding;
}
