// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A byte order mark: the bytes written ahead of text in a Unicode encoding.
 */
public final class BomHeader {

    private static final BomHeader UTF_8 = new BomHeader(0xEF, 0xBB, 0xBF);
    private static final BomHeader UTF_16BE = new BomHeader(0xFE, 0xFF);
    private static final BomHeader UTF_16LE = new BomHeader(0xFF, 0xFE);
    private static final BomHeader UTF_32BE = new BomHeader(0x00, 0x00, 0xFE, 0xFF);
    private static final BomHeader UTF_32LE = new BomHeader(0xFF, 0xFE, 0x00, 0x00);

    private final byte[] bytes;

    private BomHeader(int... values) {
        bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
    }

    /**
     * The byte order mark that must be written ahead of text encoded with {@code charsetName}, or
     * null when the charset has none or its encoder writes one itself ("UTF-16").
     */
    public static BomHeader forCharset(String charsetName) {
        if (charsetName == null) {
            return null;
        }
        switch (charsetName.toUpperCase(Locale.ROOT).replace('_', '-')) {
            case "UTF-8":
            case "UTF8":
                return UTF_8;
            case "UTF-16BE":
            case "UTF-16-BE":
                return UTF_16BE;
            case "UTF-16LE":
            case "UTF-16-LE":
                return UTF_16LE;
            case "UTF-32":
            case "UTF-32BE":
            case "UTF-32-BE":
                // Java's UTF-32 encoder writes big-endian without a mark.
                return UTF_32BE;
            case "UTF-32LE":
            case "UTF-32-LE":
                return UTF_32LE;
            default:
                return null;
        }
    }

    /**
     * The number of bytes of the mark.
     */
    public int length() {
        return bytes.length;
    }

    /**
     * Writes the mark to {@code out}.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }
}
