package com.garmedor;

import com.norvabex.io.TextEncoding;

import java.nio.charset.Charset;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The encoding that preferences give for text whose file does not tell its own.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * The encoding of {@link PrefKey#T_ENCODING_CHARSET}, or the platform's when that is empty.
     */
    public static TextEncoding getTextEncoding(IPreferenceStore prefs) {
        // A null from fromCharset, e.g. for an empty preference, falls back to the JVM's default
        // charset.
        TextEncoding encoding = TextEncoding.fromCharset(prefs.getString(PrefKey.T_ENCODING_CHARSET.toString()));
        return encoding != null ? encoding : new TextEncoding(Charset.defaultCharset().name());
    }

    /**
     * The charset name of {@link #getTextEncoding(IPreferenceStore)}.
     */
    public static String getEncoding(IPreferenceStore prefs) {
        return getTextEncoding(prefs).charset();
    }
}
