package com.garmedor.text.source;

import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * The file extensions whose blocks are partitioned and coloured, and the block rules of each:
 * C-like sources ({@code /* *}{@code /} and {@code //} comments, quoted strings), markup
 * ({@code <!-- -->} comments), scripts ({@code #} comments, quoted strings) and settings files
 * ({@code #} comments). Extensions are compared without regard to case.
 */
public final class SourceConfig {

    /** Content type of comment blocks. */
    public static final String COMMENT = "__source_comment"; //$NON-NLS-1$
    /** Content type of string and character literals. */
    public static final String STRING = "__source_string"; //$NON-NLS-1$

    /**
     * Shared; blockIds hands out copies so callers cannot change it.
     */
    private static final String[] BLOCK_IDS = { COMMENT, STRING };

    private enum Syntax { C_LIKE, MARKUP, SCRIPT, SETTINGS }

    /**
     * Keys are lower case because lookups are lowercased; a duplicate key fails at class
     * initialization.
     */
    private static final Map<String, Syntax> SYNTAX_BY_EXTENSION = Map.ofEntries(
            Map.entry("java", Syntax.C_LIKE), Map.entry("c", Syntax.C_LIKE), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("h", Syntax.C_LIKE), Map.entry("cpp", Syntax.C_LIKE), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("hpp", Syntax.C_LIKE), Map.entry("cs", Syntax.C_LIKE), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("js", Syntax.C_LIKE), Map.entry("ts", Syntax.C_LIKE), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("go", Syntax.C_LIKE), //$NON-NLS-1$
            Map.entry("xml", Syntax.MARKUP), Map.entry("xsd", Syntax.MARKUP), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("xsl", Syntax.MARKUP), Map.entry("html", Syntax.MARKUP), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("htm", Syntax.MARKUP), //$NON-NLS-1$
            Map.entry("sh", Syntax.SCRIPT), Map.entry("py", Syntax.SCRIPT), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("rb", Syntax.SCRIPT), Map.entry("pl", Syntax.SCRIPT), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("yml", Syntax.SCRIPT), Map.entry("yaml", Syntax.SCRIPT), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("properties", Syntax.SETTINGS), Map.entry("conf", Syntax.SETTINGS), //$NON-NLS-1$ //$NON-NLS-2$
            Map.entry("cfg", Syntax.SETTINGS)); //$NON-NLS-1$

    private SourceConfig() {}

    public static boolean isKnownFileExtension(String fileExtension) {
        return syntax(fileExtension) != null;
    }

    /**
     * A new scanner for the blocks of {@code fileExtension}'s syntax, or null for an unknown
     * extension.
     */
    public static BlockScanner blockScanner(String fileExtension) {
        Syntax syntax = syntax(fileExtension);
        if (syntax == null) {
            return null;
        }
        IToken comment = new Token(COMMENT);
        IToken string = new Token(STRING);
        switch (syntax) {
        case C_LIKE:
            // (char) 0 means no escape character; the final true makes an unclosed comment run to
            // the end of the document.
            return new BlockScanner(new MultiLineRule("/*", "*/", comment, (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
                    new EndOfLineRule("//", comment), //$NON-NLS-1$
                    new SingleLineRule("\"", "\"", string, '\\'), //$NON-NLS-1$ //$NON-NLS-2$
                    new SingleLineRule("'", "'", string, '\\')); //$NON-NLS-1$ //$NON-NLS-2$
        case MARKUP:
            return new BlockScanner(new MultiLineRule("<!--", "-->", comment, (char) 0, true)); //$NON-NLS-1$ //$NON-NLS-2$
        case SCRIPT:
            return new BlockScanner(new EndOfLineRule("#", comment), //$NON-NLS-1$
                    new SingleLineRule("\"", "\"", string, '\\'), //$NON-NLS-1$ //$NON-NLS-2$
                    new SingleLineRule("'", "'", string, '\\')); //$NON-NLS-1$ //$NON-NLS-2$
        // SETTINGS: comments only, no strings.
        default:
            return new BlockScanner(new EndOfLineRule("#", comment)); //$NON-NLS-1$
        }
    }

    /**
     * The content types of the blocks that {@link #blockScanner(String)} returns; the same for
     * every extension (a syntax without strings just never yields {@link #STRING}).
     */
    public static String[] blockIds(String fileExtension) {
        // The extension is not used; the copy keeps BLOCK_IDS unchanged.
        return BLOCK_IDS.clone();
    }

    private static Syntax syntax(String fileExtension) {
        // Locale.ROOT so that case folding does not depend on the default locale; null is an
        // unknown extension.
        return fileExtension == null ? null : SYNTAX_BY_EXTENSION.get(fileExtension.toLowerCase(Locale.ROOT));
    }
}
