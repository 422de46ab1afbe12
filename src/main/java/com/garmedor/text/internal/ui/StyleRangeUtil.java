package com.garmedor.text.internal.ui;

import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

/**
 * Custom implementation of the method {@code StyleRange.mergeWith}.
 * 
 * <p>
 * The method {@link #applyStyleRange} implements {@code mergeWith()} but without
 * checking the maxima of the merged range. Instead it uses the last specified
 * range values.
 * 
 * <p>
 * The following table shows the values of a merge operation:
 * 
 * <table border="1">
 * 	<tr><th>field</th><th>result</th></tr>
 * 	<tr><td>font</td><td>last style if not null</td></tr>
 * 	<tr><td>foreground</td><td>last style if not null or SWT.UNDERLINE_LINK underline</td></tr>
 * 	<tr><td>background</td><td>last style if not null</td></tr>
 * 	<tr><td>fontStyle</td><td>OR</td></tr>
 * 	<tr><td>strikeout</td><td>OR</td></tr>
 * 	<tr><td>strikeoutColor</td><td>last style if not null</td></tr>
 * 	<tr><td>underline</td><td>OR</td></tr>
 * 	<tr><td>underlineColor</td><td>last style if not null</td></tr>
 * 	<tr><td>underlineStyle</td><td>last style if not 0 and current not SWT.UNDERLINE_LINK</td></tr>
 * 	<tr><td>borderStyle</td><td>last style if not 0</td></tr>
 * 	<tr><td>borderColor</td><td>last style if not null</td></tr>
 * 	<tr><td>metrics</td><td>last style if not null</td></tr>
 * </table>
 */
public final class StyleRangeUtil {

    /**
     * Copies style fields only; start and length of to are never touched. With combine the class
     * table applies; otherwise every style field is overwritten, null values included.
     */
    private static void applyStyle(StyleRange from, StyleRange to,
            boolean combine) {
        if (combine) {
            if (from.font != null) {
                to.font = from.font;
            }
            to.fontStyle |= from.fontStyle;
            if (from.metrics != null) {
                to.metrics = from.metrics;
            }
            // A link underline brings its own colouring, so a link style replaces foreground even
            // when its foreground is null.
            if (from.foreground != null
                    || from.underlineStyle == SWT.UNDERLINE_LINK) {
                to.foreground = from.foreground;
            }
            if (from.background != null) {
                to.background = from.background;
            }
            to.strikeout |= from.strikeout;
            if (from.strikeoutColor != null) {
                to.strikeoutColor = from.strikeoutColor;
            }
            to.underline |= from.underline;
            // Once the target has a link underline, later styles cannot replace it.
            if (from.underlineStyle != SWT.NONE
                    && to.underlineStyle != SWT.UNDERLINE_LINK) {
                to.underlineStyle = from.underlineStyle;
            }
            if (from.underlineColor != null) {
                to.underlineColor = from.underlineColor;
            }
            if (from.borderStyle != 0) {
                to.borderStyle = from.borderStyle;
            }
            if (from.borderColor != null) {
                to.borderColor = from.borderColor;
            }
        } else {
            to.font = from.font;
            to.fontStyle = from.fontStyle;
            to.metrics = from.metrics;
            to.foreground = from.foreground;
            to.background = from.background;
            to.strikeout = from.strikeout;
            to.strikeoutColor = from.strikeoutColor;
            to.underline = from.underline;
            to.underlineStyle = from.underlineStyle;
            to.underlineColor = from.underlineColor;
            to.borderStyle = from.borderStyle;
            to.borderColor = from.borderColor;
        }
    }
    
    /**
     * Apply or merge the given {@code newRange} with the ranges in {@code currentRanges}.
     * 
     * @param currentRanges
     *            the list of ranges currently applied and sorted according to
     *            the range {@code start} value
     * @param newRange
     *            the new range to be applied
     * @param spill
     *            the range to reuse for the new parts, or {@code null}
     * @param combine
     *            if the new range should be combined with the overlapping
     *            ranges or just reset them
     */
    public static void applyStyleRange(List<StyleRange> currentRanges, StyleRange newRange, StyleRange spill, boolean combine) {
        // A zero-length range leaves the list unchanged.
        if (newRange.length == 0) {
            return;
        }
        // When spill is given, newRange is first clipped to spill's extent.
        checkConsistency(newRange, spill);
        
        int start = newRange.start;
        int length = newRange.length;
        int end = start + length;
        // With no ranges yet, spill, or newRange itself when spill is null, becomes the only
        // entry, so the caller's object can end up in the list.
        if (currentRanges.size() == 0) {
            if (spill ==  null) {
                spill = newRange;
            }
            spill.start = start;
            spill.length = length;
            applyStyle(newRange, spill, combine);
            currentRanges.add(spill);
        } else {
            IRegion window = new Region(start, length);
            
            // Every range before firstIndex ends at or before start; if none is left, appending
            // keeps the list sorted.
            int firstIndex = getFirstIndexInWindow(currentRanges, window);
            if (firstIndex == currentRanges.size()) {
                if (spill ==  null) {
                    spill = newRange;
                }
                spill.start = start;
                spill.length = length;
                applyStyle(newRange, spill, combine);
                currentRanges.add(spill);
                return;
            }
            // Only ranges starting before end can overlap; each insertion below shifts lastIndex
            // by one.
            int lastIndex = getFirstIndexAfterWindow(currentRanges, window);
            for (int i = firstIndex; i < lastIndex && length > 0; i++) {
                StyleRange current = currentRanges.get(i);
                
                int currentStart = current.start;
                int currentEnd = currentStart + current.length;
                // The remainder lies wholly before current, so it goes in front of it to keep the
                // start order.
                if (end <= currentStart) {
                    currentRanges.add(i, newRange);
                    return;
                }
                if (start < currentEnd) {
                    StyleRange last = null;
                    // Cloned before current is trimmed, so the tail past end keeps the old style.
                    if (end < currentEnd) {
                        last = (StyleRange) current.clone();
                    }
                    // newRange begins in a gap, which becomes its own range, a new one or a copy of
                    // spill, so that spill is free for the part past the last range; current is cut
                    // to the overlap. Current [10,20) and new [5,15) give [5,10), [10,15) and tail
                    // [15,20).
                    if (start < currentStart) {
                        StyleRange gap = spill == null ? new StyleRange() : (StyleRange) spill.clone();
                        gap.start = start;
                        gap.length = currentStart - start;
                        applyStyle(newRange, gap, combine);
                        currentRanges.add(i, gap);
                        // Step past the inserted gap so i points at current again.
                        i++;
                        lastIndex++;
                        current.length = Math.min(end, currentEnd) - currentStart;
                        applyStyle(newRange, current, combine);
                    }
                    // newRange begins inside current: current keeps the head and a clone takes the
                    // overlap. Current [10,20) and new [12,15) give [10,12), [12,15) and [15,20).
                    // When start equals currentStart the head is empty and current is restyled in
                    // place.
                    if (start >= currentStart) {
                        current.length = start - currentStart;
                        if (current.length > 0) {
                            current = (StyleRange) current.clone();
                            i++;
                            lastIndex++;
                            currentRanges.add(i, current);
                        }
                        applyStyle(newRange, current, combine);
                        current.start = start;
                        current.length = Math.min(end, currentEnd) - start;
                    }
                    // last is non-null here because the same condition set it above.
                    if (end < currentEnd){
                        last.start = end;
                        last.length = currentEnd - end;
                        i++;
                        lastIndex++;
                        currentRanges.add(i, last);
                    }
                    // Advancing newRange itself carries the unhandled rest to the next range;
                    // length drops to 0 once end is reached, ending the loop.
                    newRange.start = currentEnd;
                    newRange.length = Math.max(end - currentEnd, 0);
                    start = newRange.start;
                    length = newRange.length;
                }
            }
            // Anything past the last overlapping range goes in at lastIndex, where starts stay
            // ascending.
            if (length > 0) {
                if (spill ==  null) {
                    spill = newRange;
                }
                spill.start = start;
                spill.length = end - start;
                applyStyle(newRange, spill, combine);
                currentRanges.add(lastIndex, spill);
            }
        }
    }
    
    /**
     * Narrows newRange to lie within spill. Moving start keeps the length, so the end moves before
     * it is clipped: spill [10,20) and new [5,25) give [10,20).
     */
    private static void checkConsistency(StyleRange newRange, StyleRange spill) {
        if (newRange == null) {
            throw new NullPointerException("range");
        }
        if (spill != null) {
            if (newRange.start < spill.start) {
                newRange.start = spill.start;
            }
            int spillEnd = spill.start + spill.length;
            int newEnd = newRange.start + newRange.length;
            if (newEnd > spillEnd) {
                newRange.length -= (newEnd - spillEnd);
            }
        }
    }
    
    /**
     * The changed backgrounds reach the widget only through setStyleRanges.
     */
    public static void clearStyleBackground(StyledText text){
        StyleRange[] styleRanges = text.getStyleRanges();
        for(StyleRange range: styleRanges){
            range.background = null;
        }
        text.setStyleRanges(styleRanges);
    }
    
    /**
     * Binary search for the first range starting at or after the window end; the list must be
     * sorted by start. Entries up to start begin before windowEnd, entries from end at or after
     * it, with -1 and size as sentinels.
     */
    private static int getFirstIndexAfterWindow(List<StyleRange> ranges, IRegion window) {
        if (window != null) {
            int windowEnd = window.getOffset() + window.getLength();
            int start = -1;
            int end = ranges.size();
            while ((end - start) > 1) {
                int mid = (start + end) >> 1;
                if (ranges.get(mid).start < windowEnd) {
                    start = mid;
                } else {
                    end = mid;
                }
            }
            return end;
        }
        return ranges.size();
    }
    
    /**
     * Binary search for the first range ending after the window start; this needs the ends
     * ascending too, which holds for sorted, non-overlapping ranges.
     */
    private static int getFirstIndexInWindow(List<StyleRange> ranges, IRegion window) {
        if (window != null) {
            int windowStart = window.getOffset();
            int start = -1;
            int end = ranges.size();
            while ((end - start) > 1) {
                int mid = (start + end) >> 1;
                StyleRange range = ranges.get(mid);
                if (range.start + range.length > windowStart) {
                    end = mid;
                } else {
                    start = mid;
                }
            }
            return end;
        }
        return 0;
    }
    
    private StyleRangeUtil() {
        // should not be instantiated
    }

}
