// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

/**
 * File name helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Replaces the extension of the last segment of a path or URI, or appends one when it has
     * none; e.g. {@code replaceExtension("/a/b.pdf", "txt")} gives {@code "/a/b.txt"}. A leading dot
     * (as in {@code ".profile"}) does not start an extension.
     *
     * @param path a file path or URI ({@code /} or {@code \} separated)
     * @param extension the new extension, with or without its leading dot
     */
    public static String replaceExtension(String path, String extension) {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        int nameStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
        int dot = path.lastIndexOf('.');
        String base = dot > nameStart ? path.substring(0, dot) : path;
        return ext.isEmpty() ? base : base + '.' + ext;
    }
}
