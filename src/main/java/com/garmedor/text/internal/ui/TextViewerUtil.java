package com.garmedor.text.internal.ui;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.JFaceTextUtil;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ILineRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;

/**
 * Coordinate mapping methods that consider the specific interfaces implemented by {@link ITextViewer}.
 */
public final class TextViewerUtil {
    /**
     * When false, model lines are mapped to widget lines through the {@link ITextViewer} before
     * querying the pixel positions from the text widget.
     */
    private static final boolean USE_STYLED_TEXT= false;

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
     * @return a Point object where {@link Point#x} has the first document line and
     *          {@link Point#y} has the number of lines enclosed by <code>pos</code>.
     */
    public static Point lineIndexRangeFromPosition(ITextViewer tViewer, Position pos) {
        // A null position maps to an empty range at line 0 rather than failing.
        if (null == tViewer)
            throw new NullPointerException("tViewer");
        if (null == pos)
            return new Point(0, 0);
        Point lnRange= new Point(0, 0);
        IDocument doc= tViewer.getDocument();
        int docLength= doc.getLength();
        if (docLength == 0)
            return lnRange;

        int startLine, lineCount;
        // An offset equal to the document length is handled apart, because it may sit at the start
        // of an empty last line or past the end of a non-empty one.
        if (pos.offset == docLength) {
            // Special case for last position of the Document
            try {
                startLine= doc.getLineOfOffset(pos.offset);
                // At the start of the last (empty) line the position counts as that one line;
                // otherwise it lies after the last line and covers none.
                if (pos.offset == doc.getLineOffset(startLine)) {
                    lineCount= 1;
                } else {
                    startLine++;
                    lineCount= 0;
                }
            } catch (BadLocationException e) {
                startLine= doc.getNumberOfLines();
                lineCount= 0;
            }
            lnRange.x= startLine;
            lnRange.y= lineCount;
            return lnRange;
        }
        // Offsets outside the document yield (0, 0), not an error.
        if (pos.offset < 0 || docLength < pos.offset)
            return lnRange;
        try {
            startLine= doc.getLineOfOffset(pos.offset);
        } catch (BadLocationException e) {
            startLine= 0;
        }
        lineCount= 0;
        // A zero-length position keeps a count of 0 lines, marking an insertion point between
        // lines.
        if (0 < pos.length) {
            int endLine;
            try {
                int endOffset= pos.offset + pos.length;
                if (endOffset <= 0)
                    return lnRange;
                // End offsets inside the document give the line holding the end, so a range ending
                // at a line start excludes that line.
                if (endOffset < docLength)
                    endLine= doc.getLineOfOffset(endOffset);
                else {
                    int numberOfLines= doc.getNumberOfLines();
                    // At the document end, an empty last line is already the line after the range;
                    // otherwise the line count itself serves as the end line so the last line is
                    // included.
                    if (endOffset == docLength && (numberOfLines == 0 || doc.getLineLength(numberOfLines - 1) == 0))
                        endLine= doc.getLineOfOffset(endOffset);
                    else
                        endLine= numberOfLines;
                }
            } catch (BadLocationException e) {
                endLine= startLine;
            }
            lineCount= endLine - startLine;
        }
        lnRange.x= startLine;
        lnRange.y= lineCount;
        return lnRange;
    }

    /**
     * Returns the bounds of the text enclosed by a position in the text widget.
     * 
     * @param tViewer
     * @param pos
     * @return Returns a Point object where {@link Point#x} has the pixel position and
     *          {@link Point#y} has the pixel range of the given enclosed text.
     * @throws NullPointerException when <code>tViewer</code> is <b>null</b>
     * @see com.garmedor.text.internal.ui.TextViewerUtil#lineIndexRangeFromPosition(ITextViewer, Position)
     */
    public static Point linePixelRangeFromPosition(ITextViewer tViewer, Position pos) {
        Point lnRange= lineIndexRangeFromPosition(tViewer, pos);
        // The line range never holds -1, so this early return never happens.
        if (lnRange.x == -1 && lnRange.y == -1)
            return lnRange;

        StyledText stText= tViewer.getTextWidget();

        int lnFirst= lnRange.x;
        int lnCount= lnRange.y;

        if (!TextViewerUtil.USE_STYLED_TEXT) {
            // Model lines are mapped to widget lines before asking the widget for pixels
            int wLnFirst= ViewerCoords.toWidgetLine(tViewer, lnFirst);
            lnRange.x= stText.getLinePixel(wLnFirst);
            if (0 < lnRange.y) {
                int wLnLast= ViewerCoords.toWidgetLine(tViewer, lnFirst + lnCount);
                // Height is the pixel distance from the first line's top to the top of the line
                // after the range; a zero line count keeps a height of 0.
                lnRange.y= stText.getLinePixel(wLnLast) - lnRange.x;
            }
        }
        return lnRange;
    }

    /**
     * @param tViewer The viewer that holds the text of the given Position. When computing the height
     *          of the Position denoted by <code>pos</code>, failure to specify the correct 
     *          viewer yields an erroneous value.
     * @param pos Position within the text rendered by <code>tViewer</code>.
     * @return  height of the wrapped (in pixels) or unwrapped (in lines) text contained in Position <code>pos</code>.
     * @throws NullPointerException When <code>tViewer</code> parameter is <b>null</b>.
     * @see #linePixelRangeFromPosition(ITextViewer, Position)
     * @see #lineIndexRangeFromPosition(ITextViewer, Position)
     */
    public static int positionHeight(ITextViewer tViewer, Position pos) {
        // With word wrap, line counts understate the height, so pixels are returned instead; the
        // unit of the result depends on the wrap setting.
        return tViewer.getTextWidget().getWordWrap() ? linePixelRangeFromPosition(tViewer, pos).y : lineIndexRangeFromPosition(tViewer, pos).y;
    }

    public static int visibleLineCount(ITextViewer tViewer) {
        int lineCount= 0;
        // No visible range yields 0 lines.
        ILineRange lnRange= JFaceTextUtil.getVisibleModelLines(tViewer);
        if (lnRange != null)
            lineCount= lnRange.getNumberOfLines();
        return lineCount;
    }

    /**
     * @param tViewer
     * @return a Point object where {@link Point#x} has the pixel position and
     *          {@link Point#y} has the pixel range of the visible lines of the Text in <code>tViewer</code>.
     */
    public static Point visibleLinePixelRange(ITextViewer tViewer) {
        Point ptRange= new Point(0, 0);
        ILineRange lnRange= JFaceTextUtil.getVisibleModelLines(tViewer);
        // A viewer without visible lines yields (0, 0).
        if (lnRange == null)
            return ptRange;

        StyledText stText= tViewer.getTextWidget();
        int lnFirst= lnRange.getStartLine();
        int lnCount= lnRange.getNumberOfLines();

        if (!USE_STYLED_TEXT) {
            int wLnFirst= ViewerCoords.toWidgetLine(tViewer, lnFirst);
            ptRange.x= stText.getLinePixel(wLnFirst);
            if (0 < lnCount) {
                int wLnLast= ViewerCoords.toWidgetLine(tViewer, lnFirst + lnCount);
                // Like the position range, height runs to the top of the line after the last
                // visible one.
                ptRange.y= stText.getLinePixel(wLnLast) - ptRange.x;
            }
        }
        return ptRange;
    }

    /**
     * Utility classes can't be instantiated (even internally).<br/>
     * By convention they are declared final.
     */
    private TextViewerUtil() {}
}
