package com.garmedor.text.internal.ui;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;

/**
 * Coordinate mapping methods that consider the specific interfaces implemented by {@link ITextViewer}.
 */
public final class ViewerCoords {
    // Can be used for translating offset <-> widget offset
    // ITextViewerExtension5#modelOffset2WidgetOffset() and
    // ITextViewerExtension5#widgetOffset2ModelOffset()
    // Can be used for translating line <-> widget line
    // ITextViewerExtension5#modelLine2WidgetLine() and
    // ITextViewerExtension5#widgetLine2ModelLine()

    // Note that when translating positions you do not translate the offset
    // and position's length separately. Translate the offset and the end
    // position offset resp. and calculate the position's length from these
    // translated offsets.

    /**
     * Gets a document containing the same text as the viewer's text widget.
     * 
     * @param viewer The source viewer.
     * @return The input document ({@link ITextViewer#getDocument()}).
     */
    public static IDocument masterDocument(ITextViewer viewer) {
        // The input document, not the widget's possibly projected content.
        return viewer.getDocument();
    }

    /**
     * Falls back to the given line when the viewer provides no mapping for it.
     * 
     * @param viewer The source viewer.
     * @param masterLine Number of the line in the model.
     */
    public static int toWidgetLine(ITextViewer viewer, int masterLine) {
        // Only extension-5 viewers can map lines; others use the model line as is.
        if (viewer instanceof ITextViewerExtension5) {
            int wLine= ((ITextViewerExtension5) viewer).modelLine2WidgetLine(masterLine);
            // A negative result means the line has no widget line, so the model line is returned
            // instead, which may not match the widget.
            if (wLine >= 0)
                return wLine;
        }
        return masterLine;
    }

    /**
     * Falls back to the given offset when the viewer provides no mapping for it.
     * 
     * @param viewer The source viewer.
     * @param masterOffset Offset in the model.
     */
    public static int toWidgetOffset(ITextViewer viewer, int masterOffset) {
        if (viewer instanceof ITextViewerExtension5) {
            // Same fallback: a negative result returns the model offset unchanged.
            int wOff= ((ITextViewerExtension5) viewer).modelOffset2WidgetOffset(masterOffset);
            if (wOff >= 0)
                return wOff;
        }
        return masterOffset;
    }

    /**
     * Falls back to the given offset when the viewer provides no mapping for it.
     * 
     * @param viewer The source viewer.
     * @param widgetOffset Offset in the viewer's text widget.
     */
    public static int toModelOffset(ITextViewer viewer, int widgetOffset) {
        if (viewer instanceof ITextViewerExtension5) {
            // A negative result means the widget offset has no model offset; the input is returned
            // as is.
            int mOff= ((ITextViewerExtension5) viewer).widgetOffset2ModelOffset(widgetOffset);
            if (mOff >= 0)
                return mOff;
        }
        return widgetOffset;
    }

    /**
     * Falls back to the given line when the viewer provides no mapping for it.
     * 
     * @param viewer The source viewer.
     * @param widgetLine Number of the line in the viewer's text widget.
     */
    public static int toModelLine(ITextViewer viewer, int widgetLine) {
        if (viewer instanceof ITextViewerExtension5) {
            // Same fallback for lines with no model line.
            int mLine= ((ITextViewerExtension5) viewer).widgetLine2ModelLine(widgetLine);
            if (mLine >= 0)
                return mLine;
        }
        return widgetLine;
    }

    private ViewerCoords() {}
}
