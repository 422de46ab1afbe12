package com.garmedor.interfaces;

import com.garmedor.Delta;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.MergeOp;
import com.norvabex.eclipse.util.Goto;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;

/**
 * The deltas of a text comparison, the selected one, and merging.
 */
public interface ITextDeltaModel extends IDeltaModel {

    /**
     * All deltas in document order, the unchanged ranges included, so that they cover the texts.
     */
    List<DiffRange> getDeltas();

    /**
     * The deltas in document order.
     *
     * @param includeSame whether the unchanged ranges are included
     */
    List<DiffRange> getDeltas(boolean includeSame);

    /**
     * True when the texts differ somewhere.
     */
    boolean hasTrueDiffs();

    /**
     * The selected delta, or null.
     */
    DiffRange getSelected();

    /**
     * Selects {@code delta} (null for none).
     *
     * @param reveal whether the views scroll to it
     * @param notify whether listeners are told; they are not told of an unchanged selection that
     *        need not be revealed
     */
    void selectDelta(DiffRange delta, boolean reveal, boolean notify);

    /**
     * Selects and reveals the next or previous changed delta.
     *
     * @param queryOnly whether only to tell if there is one, without selecting it
     * @param deltas the deltas to choose from; null for every changed delta
     * @param pivot the delta to go from; null for the selected one, or the start (end) of the text
     *        when none is selected
     * @return true when there is such a delta
     */
    boolean gotoDelta(Goto go, boolean queryOnly, Set<Delta> deltas, DiffRange pivot);

    /**
     * Merges the text of {@code deltas} from role {@code src} into role {@code dst}, then compares
     * anew.
     */
    void merge(MergeOp op, List<DiffRange> deltas, Role src, Role dst, IProgressMonitor pm) throws BadLocationException;

    /**
     * Starts finding the differences within the lines of {@code delta}; when found, they are its
     * {@link DiffRange#children()} and listeners are told
     * {@link com.garmedor.DeltaModelEvent.Type#INLINE_DIFFS_CHANGED}. Does nothing when they are
     * found or being found.
     */
    void beginGetInlineDeltas(DiffRange delta);
}
