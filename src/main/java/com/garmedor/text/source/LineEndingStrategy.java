package com.garmedor.text.source;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts and inserts line endings.
 */
public final class LineEndingStrategy {

    /**
     * CRLF comes first, so it counts as one ending, not two.
     */
    private static final Pattern LINE_ENDING = Pattern.compile("\\r\\n|\\r|\\n");

    private LineEndingStrategy() {
    }

    /**
     * {@code text} with every line ending replaced by {@code lineEnding}: the ending itself, or its
     * name (CRLF, LF, CR, or Windows, Unix, MacOS9).
     */
    public static String replaceAllByName(String text, String lineEnding) {
        // quoteReplacement keeps a backslash or $ in the ending literal.
        return LINE_ENDING.matcher(text).replaceAll(Matcher.quoteReplacement(toLineEnding(lineEnding)));
    }

    private static String toLineEnding(String name) {
        switch (name.toUpperCase()) {
            case "CRLF":
            case "WINDOWS":
                return "\r\n";
            case "LF":
            case "UNIX":
                return "\n";
            case "CR":
            case "MACOS9":
                return "\r";
            default:
                // Any other name is taken as the ending itself.
                return name;
        }
    }

    /**
     * {@code text} with its lines broken so that none is longer than {@code position} characters:
     * after the last blank within the limit, or at the limit when there is none. The breaks use
     * the text's first line ending, or "\n".
     */
    public static String insertLineDelimiters(String text, int position) {
        if (position <= 0) {
            return text;
        }
        Matcher firstEnding = LINE_ENDING.matcher(text);
        String lineEnding = firstEnding.find() ? firstEnding.group() : "\n";
        StringBuilder result = new StringBuilder(text.length());
        int lineLength = 0;
        int lastBlank = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(c);
            // Each \r or \n starts a new line; a CRLF resets twice, harmlessly.
            if (c == '\n' || c == '\r') {
                lineLength = 0;
                lastBlank = -1;
                continue;
            }
            lineLength++;
            if (c == ' ' || c == '\t') {
                // The index just after the blank, where a break goes.
                lastBlank = result.length();
            }
            if (lineLength > position) {
                // Break after the last blank of the line, or before this character.
                int breakAt = lastBlank > result.length() - lineLength ? lastBlank : result.length() - 1;
                result.insert(breakAt, lineEnding);
                // Only the part moved to the new line counts.
                lineLength = result.length() - breakAt - lineEnding.length();
                lastBlank = -1;
            }
        }
        return result.toString();
    }
}
