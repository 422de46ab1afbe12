package com.garmedor;

/**
 * The preference keys, each with its default value. The key string is the constant's name. The
 * prefixes tell the scope: C_ every comparison, F_ file editing, R_ remote files, T_ text.
 */
public enum PrefKey {
    /** Follow symbolic links when reading files. */
    C_FOLLOW_SYMLINKS(true),
    /** Compare letters regardless of case. */
    C_IGNORE_CHAR_CASE(false),
    /** Lines that differ only in their line ending are equal. */
    C_IGNORE_LINE_ENDINGS(false),
    /** Lines that differ only in white space are equal. */
    C_IGNORE_WHITESPACE(false),
    /** Scroll the panes together horizontally. */
    C_SYNC_H_SCROLL(true),
    /** Scroll the panes together vertically. */
    C_SYNC_V_SCROLL(true),
    /** Show one scroll bar for all panes while they scroll together. */
    C_USE_COMMON_SCROLLBAR(true),
    /** Find the smallest set of differences rather than a quick one. */
    C_USE_OPTIMAL_DIFFERENCER(true),
    /** Allow editing documents whose files are read-only. */
    F_ALLOW_READONLY_EDIT(false),
    /** Tell when a compared file changes on disk. */
    F_ENABLE_CHANGE_ALERTS(true),
    /** Tell when a compared file is deleted. */
    F_ENABLE_DELETE_ALERTS(true),
    /** Use the explicit (FTPS) mode for remote files. */
    R_EXPLICIT_MODE(false),
    /** Use the passive mode for remote files. */
    R_PASSIVE_MODE(true),
    /** Take the user's directory as the root of remote paths. */
    R_USER_DIR_IS_ROOT(true),
    /** The column at which the lines of extracted text are broken. */
    T_BREAK_AT_POSITION(80),
    /** Break the lines of extracted text at {@link #T_BREAK_AT_POSITION}. */
    T_BREAK_AT_POSITION_ON(false),
    /** Show the differences within changed lines. */
    T_DO_INLINE_DELTAS(true),
    /** The charset text is read with when the file does not tell. */
    T_ENCODING_CHARSET("UTF-8"),
    /** The locale (a language tag) text is read with when {@link #T_USE_LOCALE} is on. */
    T_ENCODING_LOCALE(""),
    /** Whether the inline difference inspector is expanded. */
    T_EXPAND_INLINE_INSPECTOR(false),
    /** Whether the settings section of the dashboard is expanded. */
    T_EXPAND_SETTINGS(false),
    /** Fold long runs of unchanged lines. */
    T_FOLD_UNCHANGED_REGIONS(false),
    /** The line ending new text is saved with; empty keeps the file's own. */
    T_LINE_ENDING(""),
    /** Show changes that ONE and TWO made alike in a three-way comparison. */
    T_SHOW_PSEUDO_CONFLICTS(false),
    /** Read text with the locale's encoding instead of a charset. */
    T_USE_LOCALE(false),
    /** Join changed ranges across the sash with single lines instead of bands. */
    T_USE_SINGLE_LINE(false),
    /** Wrap long lines in the panes. */
    T_WRAP_LINES(false);

    /**
     * The type of the default decides how PrefUtil stores and reads the key. Changing 80 to "80"
     * would make T_BREAK_AT_POSITION a string preference.
     */
    private final Object defaultValue;

    /**
     * Only Boolean, Integer and String are handled. Any other value would be stored as its
     * String.valueOf text.
     */
    PrefKey(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The default value: a {@link Boolean}, {@link Integer} or {@link String}.
     */
    public Object defaultValue() {
        return defaultValue;
    }

    /**
     * The key whose string is {@code key}, or null when there is none.
     */
    public static PrefKey fromString(String key) {
        // Unlike valueOf, an unknown or null key gives null here instead of throwing. That lets
        // listeners skip properties that are not PrefKeys.
        for (PrefKey prefKey : values()) {
            if (prefKey.toString().equals(key)) {
                return prefKey;
            }
        }
        return null;
    }
}
