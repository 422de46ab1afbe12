/*
 * Finds unchanged stretches between two or three compared documents that are long enough to fold.
 * Each one is reported as a span of virtual lines plus one line region per document. build walks
 * the diff ranges in order and keeps a virtual line counter that each range advances by its
 * tallest side. For an unchanged range, sameRegion maps the offsets in every document to lines.
 * tryAddFold then trims the context from both ends and keeps the fold only if every side still has
 * lines to hide.
 */
package com.garmedor.text.fold;

import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public final class FoldRegionBuilder {

    private FoldRegionBuilder() {
    }

    /**
     * The checks run in order. A null policy or map throws. A disabled policy returns empty before
     * any document is checked. An active role with no document throws. No ranges, or a lone
     * unchanged range, gives no folds.
     */
    public static FoldBuildResult build(List<DiffRange> deltas,
            FoldPolicy policy,
            Map<Role, IDocument> documents,
            boolean threeWay) {
        if (policy == null) {
            throw new NullPointerException("policy");
        }
        if (documents == null) {
            throw new NullPointerException("documents");
        }
        if (!policy.isEnabled()) {
            return FoldBuildResult.empty();
        }
        Role[] roles = activeRoles(threeWay);
        for (Role role : roles) {
            if (documents.get(role) == null) {
                throw new IllegalArgumentException("missing document for " + role);
            }
        }
        if (deltas == null || deltas.isEmpty()) {
            return FoldBuildResult.empty();
        }
        if (deltas.size() == 1 && deltas.get(0).isSame()) {
            return FoldBuildResult.empty();
        }

        List<FoldSpan> spans = new ArrayList<>();
        List<List<FoldRegion>> regionsBySpan = new ArrayList<>();

        // Virtual lines advance by the tallest side of each range.
        int virtualLine = 0;
        for (DiffRange delta : deltas) {
            if (delta.isSame()) {
                Gap gap = sameRegion(delta, documents, roles);
                // The fold is placed at the virtual line where this gap starts, before the counter
                // moves past it.
                tryAddFold(gap, virtualLine, policy, roles, spans, regionsBySpan);
                virtualLine += gap.virtualSize();
            } else {
                // A changed range adds no fold but still pushes later folds down by its tallest
                // side.
                virtualLine += maxDeltaLineHeight(delta, documents, roles);
            }
        }
        return new FoldBuildResult(spans, regionsBySpan);
    }

    public static List<FoldSpan> buildSpans(List<DiffRange> deltas,
            FoldPolicy policy,
            Map<Role, IDocument> documents,
            boolean threeWay) {
        return build(deltas, policy, documents, threeWay).spans();
    }

    private static boolean tryAddFold(Gap gap,
            int virtualGapStart,
            FoldPolicy policy,
            Role[] roles,
            List<FoldSpan> spans,
            List<List<FoldRegion>> regionsBySpan) {
        if (!gap.isEligible(policy)) {
            return false;
        }
        int ctx = policy.contextLines();
        int virtualStart = virtualGapStart + ctx;
        int virtualEnd = virtualGapStart + gap.virtualSize() - ctx;
        // With minCollapsedLines 0, a gap of exactly twice the context passes eligibility yet
        // hides nothing; this check drops it.
        if (virtualEnd <= virtualStart) {
            return false;
        }
        FoldSpan span = new FoldSpan(virtualStart, virtualEnd);
        List<FoldRegion> regions = new ArrayList<>(roles.length);
        for (Role role : roles) {
            int startLine = gap.startLine(role) + ctx;
            int endLine = gap.endLine(role) - ctx;
            // One side left with no lines cancels the whole fold. Any regions built so far are
            // discarded.
            if (endLine <= startLine) {
                return false;
            }
            regions.add(new FoldRegion(role, startLine, endLine));
        }
        spans.add(span);
        regionsBySpan.add(regions);
        return true;
    }

    /**
     * For each role, records the range's first line, its exclusive end line and their difference
     * clamped at 0. An end that maps before the start therefore counts as an empty gap.
     */
    private static Gap sameRegion(DiffRange same,
            Map<Role, IDocument> documents,
            Role[] roles) {
        Map<Role, Integer> startLines = new EnumMap<>(Role.class);
        Map<Role, Integer> endLines = new EnumMap<>(Role.class);
        Map<Role, Integer> gapLines = new EnumMap<>(Role.class);
        for (Role role : roles) {
            IDocument doc = documents.get(role);
            Position pos = same.position(role);
            int start = lineStart(doc, pos);
            int end = lineEndExclusive(doc, pos);
            startLines.put(role, start);
            endLines.put(role, end);
            gapLines.put(role, Math.max(0, end - start));
        }
        return new Gap(startLines, endLines, gapLines);
    }

    /**
     * The most lines any side of a changed range spans, or 0 when every side is empty.
     */
    static int maxDeltaLineHeight(DiffRange delta,
            Map<Role, IDocument> documents,
            Role[] roles) {
        int max = 0;
        for (Role role : roles) {
            max = Math.max(max, deltaLineHeight(documents.get(role), delta.position(role)));
        }
        return max;
    }

    /**
     * Returns end line minus start line. The result is 0 for a missing document or position, an
     * empty document, an out-of-range offset, a non-positive length or a failed lookup.
     */
    static int deltaLineHeight(IDocument doc, Position pos) {
        if (doc == null || pos == null) {
            return 0;
        }
        int docLength = doc.getLength();
        if (docLength == 0) {
            return 0;
        }
        // A range starting exactly at the document end counts as one line, whatever its length,
        // only when that offset begins the empty last line after a final delimiter.
        if (pos.offset == docLength) {
            try {
                int startLine = doc.getLineOfOffset(pos.offset);
                if (pos.offset != doc.getLineOffset(startLine)) {
                    return 0;
                }
                return 1;
            } catch (BadLocationException ignore) {
                return 0;
            }
        }
        if (pos.offset < 0 || docLength < pos.offset) {
            return 0;
        }
        int startLine = 0;
        try {
            startLine = doc.getLineOfOffset(pos.offset);
        } catch (BadLocationException ignore) {}
        if (pos.length <= 0) {
            return 0;
        }
        int endLine;
        try {
            int endOffset = pos.offset + pos.length;
            if (endOffset <= 0) {
                return 0;
            }
            if (endOffset < docLength) {
                endLine = doc.getLineOfOffset(endOffset);
            } else {
                int lineCount = doc.getNumberOfLines();
                if (endOffset == docLength && (lineCount == 0 || doc.getLineLength(lineCount - 1) == 0)) {
                    endLine = doc.getLineOfOffset(endOffset);
                } else {
                    endLine = lineCount;
                }
            }
        } catch (BadLocationException ignore) {
            endLine = startLine;
        }
        return endLine - startLine;
    }

    /**
     * The line holding the start offset; 0 when the document or position is missing or the offset
     * is rejected.
     */
    static int lineStart(IDocument doc, Position pos) {
        if (doc == null || pos == null) {
            return 0;
        }
        try {
            return doc.getLineOfOffset(pos.offset);
        } catch (BadLocationException ignore) {
            return 0;
        }
    }

    /**
     * Exclusive end line of a range; a range reaching or passing the document end maps to the line
     * count, or to the empty last line after a final line delimiter.
     */
    static int lineEndExclusive(IDocument doc, Position pos) {
        if (doc == null || pos == null) {
            return 0;
        }
        try {
            int endOffset = pos.offset + pos.length;
            int docLength = doc.getLength();
            if (endOffset >= docLength) {
                if (endOffset == docLength && docLength > 0) {
                    int lastLine = doc.getNumberOfLines() - 1;
                    if (doc.getLineLength(lastLine) == 0) {
                        return lastLine;
                    }
                }
                return doc.getNumberOfLines();
            }
            return doc.getLineOfOffset(endOffset);
        } catch (BadLocationException ignore) {
            // A rejected offset stretches the end to the line count.
            return doc.getNumberOfLines();
        }
    }

    private static Role[] activeRoles(boolean threeWay) {
        return Relation.roles(threeWay).toArray(new Role[0]);
    }

    /**
     * Line data for one unchanged range, keyed by role.
     */
    private static final class Gap {

        private final Map<Role, Integer> startLines;
        private final Map<Role, Integer> endLines;
        private final Map<Role, Integer> gapLines;

        Gap(Map<Role, Integer> startLines,
                Map<Role, Integer> endLines,
                Map<Role, Integer> gapLines) {
            this.startLines = startLines;
            this.endLines = endLines;
            this.gapLines = gapLines;
        }

        int startLine(Role role) {
            return startLines.get(role);
        }

        int endLine(Role role) {
            return endLines.get(role);
        }

        int gapLines(Role role) {
            return gapLines.get(role);
        }

        int virtualSize() {
            int max = 0;
            for (int g : gapLines.values()) {
                max = Math.max(max, g);
            }
            return max;
        }

        /**
         * Every side must be foldable on its own, so one short side blocks the fold for all sides.
         */
        boolean isEligible(FoldPolicy policy) {
            for (Map.Entry<Role, Integer> entry : gapLines.entrySet()) {
                if (!policy.isGapFoldable(entry.getValue())) {
                    return false;
                }
            }
            return true;
        }
    }
}
