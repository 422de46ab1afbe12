/*
 * Holds a fold build's outcome as two index-aligned immutable lists: each span in virtual lines
 * and, at the same index, the per-side regions that span collapses.
 */
package com.garmedor.text.fold;

import java.util.List;

public final class FoldBuildResult {

    private final List<FoldSpan> spans;
    private final List<List<FoldRegion>> regionsBySpan;

    /**
     * Copies both lists, so later edits to the caller's lists do not show here.
     */
    FoldBuildResult(List<FoldSpan> spans, List<List<FoldRegion>> regionsBySpan) {
        this.spans = List.copyOf(spans);
        this.regionsBySpan = regionsBySpan.stream().map(List::copyOf).toList();
    }

    public static FoldBuildResult empty() {
        return new FoldBuildResult(List.of(), List.of());
    }

    public List<FoldSpan> spans() {
        return spans;
    }

    /**
     * Linear search; a span that is not present yields an empty list rather than null.
     */
    public List<FoldRegion> regionsFor(FoldSpan span) {
        for (int i = 0; i < spans.size(); i++) {
            if (spans.get(i).equals(span)) {
                return regionsBySpan.get(i);
            }
        }
        return List.of();
    }

    public List<FoldRegion> regionsAt(int index) {
        return regionsBySpan.get(index);
    }

    public int size() {
        return spans.size();
    }

    public boolean isEmpty() {
        return spans.isEmpty();
    }
}
