package com.garmedor.theme;

/**
 * The themes the user interface can be in.
 */
public enum ThemeId {
    /**
     * The labels are fixed English text, marked as not for translation.
     */
    LIGHT("Light"), //$NON-NLS-1$
    DARK("Dark"); //$NON-NLS-1$

    private final String label;

    ThemeId(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
