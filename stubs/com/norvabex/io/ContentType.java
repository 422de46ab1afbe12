// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

/**
 * The kind of content a file holds, which decides how it is compared.
 */
public enum ContentType {
    /** Plain text. */
    TEXT(Kind.TEXT),
    /** XML text. */
    TEXT_XML(Kind.TEXT),
    /** The sample texts of a preview, held in memory. */
    PREVIEW(Kind.TEXT),
    /** A compound document (PDF, office formats) whose text is extracted for comparison. */
    COMPOUND_DOC(Kind.COMPOUND),
    /** Binary content, not compared as text. */
    BINARY(Kind.BINARY);

    private enum Kind {
        TEXT, COMPOUND, BINARY
    }

    private final Kind kind;

    ContentType(Kind kind) {
        this.kind = kind;
    }

    /**
     * True for binary content, which has no text to compare.
     */
    public boolean isBinary() {
        return kind == Kind.BINARY;
    }

    /**
     * True for compound documents, whose text is extracted by a document reader.
     */
    public boolean isCompoundDoc() {
        return kind == Kind.COMPOUND;
    }

    /**
     * True for content that is text.
     *
     * @param includeCompoundDocs whether compound documents, compared through their extracted
     *        text, count as text
     */
    public boolean isText(boolean includeCompoundDocs) {
        return kind == Kind.TEXT || (includeCompoundDocs && kind == Kind.COMPOUND);
    }
}
