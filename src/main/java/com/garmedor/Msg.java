package com.garmedor;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the core. Field names must match the keys in the properties bundle named after this
 * class; NLS fills them by reflection, and a field with no key gets a missing-message placeholder.
 */
public final class Msg extends NLS {

    /**
     * Separate bundle for keys built at run time (action prefixes plus suffixes), named
     * "Constructed" plus this class name in the same package, since those cannot be bound to fields.
     */
    private static final ResourceBundle constructedKeys = ResourceBundle.getBundle(Msg.class.getPackageName()
            + ".Constructed" + Msg.class.getSimpleName()); //$NON-NLS-1$

    /**
     * Keys are built from an action prefix and a suffix and looked up here. A missing key makes
     * getString throw MissingResourceException.
     */
    public static ResourceBundle constructedKeyBundle() {
        return constructedKeys;
    }

    static {
        // Fields are null until this runs. constructedKeys is set up first, since it comes earlier
        // in the text. If that bundle is missing, loading Msg fails.
        initializeMessages(Msg.class.getName(), Msg.class);
    }
    private Msg() {}

    /**
     * Each field name is its key, so renaming a field needs the same rename in the properties
     * file.
     */
    public static String Text_inlineDiffInspector;
    public static String Text_inlineDiffInspectorCount;

    public static String TextPrefPage_wrapLines;
    public static String TextPrefPage_showWhitespace;
    public static String TextPrefPage_showInlineDiffs;
    public static String TextPrefPage_showInlineDiffsShort;
    public static String TextPrefPage_foldUnchangedRegions;
    public static String TextPrefPage_showPseudoConflicts;
    public static String TextPrefPage_ignoreWhitespace;
    public static String TextPrefPage_ignoreCharCase;
    public static String TextPrefPage_ignoreLineEndings;
}
