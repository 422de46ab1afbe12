package com.garmedor.ui.dialogs;

import com.norvabex.io.TextEncoding;

import java.util.Locale;

/**
 * The resource window of local files: a file path, with the encoding (or locale) and line ending
 * the file is written with. The setters take effect when called before {@link #show()}.
 */
public interface ILocalResourceDialog extends IResourceDialog {

    /**
     * The folder the file dialog starts in.
     */
    void setFilterPath(String filterPath);

    /**
     * The names of the file dialog's filters, in the order of
     * {@link #setFilterExtensions(String[])}.
     */
    void setFilterNames(String[] filterNames);

    /**
     * The extension patterns of the file dialog's filters, e.g. {@code *.txt}.
     */
    void setFilterExtensions(String[] filterExtensions);

    /**
     * Preselects the charset of {@code encoding}; its byte order mark is kept while that charset is
     * chosen.
     */
    void setSelectedEncoding(TextEncoding encoding);

    /**
     * Preselects {@code locale} instead of a charset.
     */
    void setSelectedLocale(Locale locale);

    /**
     * Preselects {@code lineEnding} (the ending or its name); null preselects the default, which
     * keeps the text's own endings.
     */
    void setSelectedLineEnding(String lineEnding);
}
