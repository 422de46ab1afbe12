package com.garmedor;

import java.util.List;

/**
 * The kind of document a comparison shows, chosen by the file extension (see
 * {@link com.garmedor.interfaces.IContentTypeBoss}).
 */
public enum DocType {
    /** Text, compared as it is. */
    TEXT("Text", false),
    /** PDF, compared through the text extracted from it. */
    PDF("PDF", true),
    /** The sample texts of a preference page's preview. */
    PREVIEW("", false);

    private final String displayName;
    private final boolean compoundDoc;

    DocType(String displayName, boolean compoundDoc) {
        this.displayName = displayName;
        this.compoundDoc = compoundDoc;
    }

    /**
     * True when the document's text is extracted by a document reader.
     */
    public boolean isCompoundDoc() {
        return compoundDoc;
    }

    /**
     * The name shown for the type; empty for types the user cannot choose.
     */
    public String contentDisplayName() {
        return displayName;
    }

    /**
     * The type's index in {@link #orderedTypes()}.
     */
    public int index() {
        // The index is the ordinal, so reordering or inserting constants changes the index of the
        // types after them.
        return ordinal();
    }

    /**
     * The type of index {@code ix} (see {@link #index()}).
     */
    public static DocType fromIndex(int ix) {
        // An index outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        return values()[ix];
    }

    /**
     * All types in index order, the ones the user can choose first.
     */
    public static List<DocType> orderedTypes() {
        // "User-choosable first" holds only through declaration order. PREVIEW must stay last, and
        // new choosable types go before it.
        return List.of(values());
    }
}
