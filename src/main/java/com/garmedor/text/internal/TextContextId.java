package com.garmedor.text.internal;

/**
 * General context IDs for help.
 */
public final class TextContextId {

    /**
     * Every context ID below is prefixed with the plugin's bundle ID, so this requires the plugin
     * to be activated before the class loads.
     */
    public static final String _PREFIX = TextPlugin.getPluginId() + "."; //$NON-NLS-1$


    /** Comparison window */
    public static final String TEXT_COMPARISON_WINDOW = _PREFIX + "text_comparison_window_context"; //$NON-NLS-1$

    /** Text Merge general preference page */
    public static final String TEXT_PREF_PAGE = _PREFIX + "prpg_text_context"; //$NON-NLS-1$

    /** All display preference page */
    public static final String ALL_DISPLAY_PREF_PAGE = _PREFIX + "prpg_all_display_context"; //$NON-NLS-1$

    /** Text display preference page */
    public static final String TEXT_DISPLAY_PREF_PAGE = _PREFIX + "prpg_text_display_context"; //$NON-NLS-1$

    /** Text filters preference page */
    public static final String TEXT_FILTERS_PREF_PAGE = _PREFIX + "prpg_text_filters_context"; //$NON-NLS-1$

    /** All remote preference page */
    public static final String ALL_REMOTE_PREF_PAGE = _PREFIX + "prpg_all_remote_context"; //$NON-NLS-1$

    /** All comparisons preference page */
    public static final String ALL_COMPARISONS_PREF_PAGE = _PREFIX + "prpg_all_context"; //$NON-NLS-1$

    /** Content types preference page */
    public static final String CONTENT_TYPES_PREF_PAGE = _PREFIX + "prpg_all_content_types_context"; //$NON-NLS-1$

    /** Set Encoding dialog */
    public static final String SET_ENCODING_DIALOG = _PREFIX + "set_encoding_dialog_context"; //$NON-NLS-1$

    /**
     * Holds constants only.
     */
    private TextContextId() {
        // Prevent instantiation
    }

}
