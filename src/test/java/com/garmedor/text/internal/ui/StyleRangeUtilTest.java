/*
 * Calls StyleRangeUtil.applyStyleRange on a list holding one bold range and checks the resulting
 * list, written as half-open intervals with font styles, once for combining styles and twice for
 * replacing them.
 */
package com.garmedor.text.internal.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.junit.Test;

public class StyleRangeUtilTest {

    private static StyleRange range(int start, int length, int fontStyle) {
        return new StyleRange(start, length, null, null, fontStyle);
    }

    /**
     * Writes each range as [start,end) followed by its fontStyle number, so with SWT's bits bold
     * shows as 1, italic as 2 and both as 3.
     */
    private static String describe(List<StyleRange> ranges) {
        final StringBuilder sb = new StringBuilder();
        for (StyleRange r : ranges) {
            sb.append('[').append(r.start).append(',').append(r.start + r.length).append(')')
                .append(r.fontStyle).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void combiningInsideARangeSplitsItInThree() {
        final List<StyleRange> ranges = new ArrayList<>(List.of(range(10, 10, SWT.BOLD)));
        // With combine true, italic over [12,15) inside bold [10,20) leaves bold before it, gives
        // 1|2=3 within it and leaves bold after it.
        StyleRangeUtil.applyStyleRange(ranges, range(12, 3, SWT.ITALIC), null, true);
        assertEquals("[10,12)1 [12,15)3 [15,20)1", describe(ranges));
    }

    @Test
    public void resettingOverAGapFillsTheGapAndReplacesTheOverlap() {
        final List<StyleRange> ranges = new ArrayList<>(List.of(range(10, 10, SWT.BOLD)));
        // With combine false, the gap [5,10) becomes italic, and the overlap [10,15) is replaced
        // by italic instead of being merged.
        StyleRangeUtil.applyStyleRange(ranges, range(5, 10, SWT.ITALIC), null, false);
        assertEquals("[5,10)2 [10,15)2 [15,20)1", describe(ranges));
    }

    @Test
    public void resettingPastBothEndsOfARangeKeepsTheGapBeforeIt() {
        final List<StyleRange> ranges = new ArrayList<>(List.of(range(10, 10, SWT.BOLD)));
        // The new range covers the gap before, the whole bold range and the tail after, and each
        // part turns italic.
        StyleRangeUtil.applyStyleRange(ranges, range(5, 20, SWT.ITALIC), null, false);
        assertEquals("[5,10)2 [10,20)2 [20,25)2", describe(ranges));
    }
}
