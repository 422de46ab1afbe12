package com.garmedor.text;

import com.garmedor.Delta;
import com.garmedor.DeltaModelEvent;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.norvabex.eclipse.util.Goto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.Position;

/**
 * The deltas of a text comparison, found by a {@link RangeDifferencerJob}, and the selected one.
 * Listeners of {@link #addDeltaListener} are told of selection changes on the thread that selects;
 * listeners of {@link #addListener} are told of the comparison's start and end and of inline
 * differences, on the thread where they happen.
 */
public class TextDeltaModel implements ITextDeltaModel, IDeltaNotifier {

    private final ITextDeltaDoc dDoc;
    private final ListenerList<IListener> listeners = new ListenerList<>();
    private final ListenerList<IDeltaListener> deltaListeners = new ListenerList<>();
    /**
     * Deltas whose inline job is queued or running, so one delta is never compared twice at once;
     * the job removes them on its own thread.
     */
    private final Set<DiffRange> inlinePending = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole, never added to here; readers take one reference so that a comparison
     * ending meanwhile does not mix lists.
     */
    private volatile List<DiffRange> deltas = Collections.emptyList();
    private volatile DiffRange selected;
    /**
     * Options of the last comparison that succeeded; null until then, which keeps inline
     * comparisons from starting.
     */
    private RangeDifferencerJob.Options options;
    /**
     * The comparison not yet done, null when there is none; read and written only under the lock
     * on this.
     */
    private RangeDifferencerJob job;

    /** How long after an edit the sides are compared anew, so that typing is not compared key by key. */
    private static final long EDIT_COMPARE_DELAY = 300;
    /**
     * Documents that already have onEdit, so that none gets it twice.
     */
    private final Set<IDocument> edited = ConcurrentHashMap.newKeySet();
    private final IDocumentListener onEdit = new IDocumentListener() {
        @Override
        public void documentAboutToBeChanged(DocumentEvent event) {
        }

        @Override
        public void documentChanged(DocumentEvent event) {
            // Each edit cancels the waiting job and restarts the delay, so only a pause in typing
            // ends in a comparison.
            compare(EDIT_COMPARE_DELAY);
            // The deltas no longer fit the text, so their inline differences are not drawn.
            deltas.forEach(DiffRange::dispose);
        }
    };

    /**
     * @param dDoc the comparison, an {@link ITextDeltaDoc}
     */
    public TextDeltaModel(IDeltaDoc dDoc) {
        // Fails with a ClassCastException for a comparison that is not an ITextDeltaDoc.
        this.dDoc = (ITextDeltaDoc) dDoc;
    }

    @Override
    public Job compare() {
        return compare(0);
    }

    /**
     * Compares the sides after {@code delay} ms; an edit of a side later compares them anew.
     */
    private Job compare(long delay) {
        boolean threeWay = dDoc.isThreeWay();
        Map<Role, String> texts = new EnumMap<>(Role.class);
        for (Role role : Relation.roles(threeWay)) {
            IDocument document = dDoc.document(role);
            // A side without a text document compares as empty.
            texts.put(role, document != null ? document.get() : "");
            if (document != null && edited.add(document)) {
                document.addDocumentListener(onEdit);
            }
        }
        // Taken now so that compareDone stores the options these deltas were made with, not later
        // ones.
        RangeDifferencerJob.Options jobOptions = new RangeDifferencerJob.Options(dDoc.preferences(), dDoc.filters());
        RangeDifferencerJob newJob = new RangeDifferencerJob(texts, threeWay, jobOptions);
        newJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // Runs on the job's thread.
                compareDone(newJob, jobOptions, event.getResult());
            }
        });
        synchronized (this) {
            RangeDifferencerJob oldJob = job;
            // The new job is the current one first: a job still waiting ends at once when it is
            // cancelled, in the middle of an edit, and must then not end the comparison.
            job = newJob;
            if (oldJob != null) {
                oldJob.cancel();
            }
        }
        // Fired before scheduling, so it always comes before this job's COMPARE_ENDED.
        fire(DeltaModelEvent.Type.COMPARE_STARTED, newJob);
        newJob.schedule(delay);
        return newJob;
    }

    /**
     * Puts the deltas of {@code doneJob} in place, unless a newer comparison replaced it. The
     * selection moves to the new delta at the same place, if there is one.
     */
    private void compareDone(RangeDifferencerJob doneJob, RangeDifferencerJob.Options jobOptions, IStatus status) {
        synchronized (this) {
            // A replaced job's result is dropped, and it fires no COMPARE_ENDED.
            if (doneJob != job) {
                return;
            }
            job = null;
            // On an error or a cancellation the old deltas, selection and options stay.
            if (status.isOK()) {
                List<DiffRange> oldDeltas = deltas;
                DiffRange oldSelected = selected;
                deltas = doneJob.deltas();
                options = jobOptions;
                selected = null;
                for (DiffRange delta : deltas) {
                    // A delta with equal text is never selected; the match is by REF offset only.
                    if (oldSelected != null && !delta.isSame()
                            && delta.offset(Role.REF) == oldSelected.offset(Role.REF)) {
                        selected = delta;
                        break;
                    }
                }
                // Disposed only after the new list is in place.
                oldDeltas.forEach(DiffRange::dispose);
            }
        }
        // Outside the lock, so listeners can call back into the model.
        fire(DeltaModelEvent.Type.COMPARE_ENDED, status);
    }

    @Override
    public List<DiffRange> getDeltas() {
        return deltas;
    }

    @Override
    public List<DiffRange> getDeltas(boolean includeSame) {
        if (includeSame) {
            // The live list itself, shared with every caller.
            return deltas;
        }
        List<DiffRange> changed = new ArrayList<>();
        for (DiffRange delta : deltas) {
            if (!delta.isSame()) {
                changed.add(delta);
            }
        }
        return changed;
    }

    @Override
    public boolean hasTrueDiffs() {
        for (DiffRange delta : deltas) {
            if (!delta.isSame()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DiffRange getSelected() {
        return selected;
    }

    @Override
    public void selectDelta(DiffRange delta, boolean reveal, boolean notify) {
        // Identity, not equality.
        boolean changed = delta != selected;
        selected = delta;
        // There is nothing to reveal without a delta.
        reveal &= delta != null;
        // Listeners hear of a reveal request even when the selection stays the same.
        if (notify && (changed || reveal)) {
            for (IDeltaListener listener : deltaListeners) {
                listener.selectionChanged(reveal);
            }
        }
    }

    @Override
    public boolean gotoDelta(Goto go, boolean queryOnly, Set<Delta> candidates, DiffRange pivot) {
        // One snapshot for the whole walk.
        List<DiffRange> list = deltas;
        int step = go == Goto.NEXT ? 1 : -1;
        // A pivot or selection that is not in the list gives -1, and the walk starts at the end it
        // moves from.
        int ix = list.indexOf(pivot != null ? pivot : selected);
        // With 5 deltas and nothing selected, NEXT starts at 0 and PREVIOUS at 4.
        int start = ix >= 0 ? ix + step : step > 0 ? 0 : list.size() - 1;
        for (int i = start; 0 <= i && i < list.size(); i += step) {
            DiffRange delta = list.get(i);
            if (!delta.isSame() && (candidates == null || candidates.contains(delta))) {
                if (!queryOnly) {
                    selectDelta(delta, true, true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * REPLACE puts the text of {@code src} in place of that of {@code dst}, APPEND adds it after
     * that of {@code dst}, DELETE removes that of {@code dst}.
     */
    @Override
    public void merge(MergeOp op, List<DiffRange> mergedDeltas, Role src, Role dst, IProgressMonitor pm)
            throws BadLocationException {
        IDocument srcDoc = dDoc.document(src);
        IDocument dstDoc = dDoc.document(dst);
        // From the end of the text backwards, so that each merge leaves the earlier positions valid.
        List<DiffRange> sorted = new ArrayList<>(mergedDeltas);
        // Sorts a copy, so the caller's list keeps its order. Deltas at 10 and 40: 40 is merged
        // first, so offset 10 still holds.
        sorted.sort(Comparator.comparingInt((DiffRange delta) -> delta.offset(dst)).reversed());
        SubMonitor sub = SubMonitor.convert(pm, sorted.size());
        for (DiffRange delta : sorted) {
            Position srcPos = delta.position(src);
            Position dstPos = delta.position(dst);
            // A delta missing on either side is skipped but still counts for progress.
            if (srcPos != null && dstPos != null) {
                String text = srcDoc.get(srcPos.offset, srcPos.length);
                switch (op) {
                    case REPLACE:
                        dstDoc.replace(dstPos.offset, dstPos.length, text);
                        break;
                    case APPEND:
                        dstDoc.replace(dstPos.offset + dstPos.length, 0, text);
                        break;
                    // DELETE.
                    default:
                        dstDoc.replace(dstPos.offset, dstPos.length, "");
                }
            }
            sub.worked(1);
        }
        // Each replace above scheduled a delayed comparison through onEdit; this one runs at once
        // and cancels it.
        compare();
    }

    @Override
    public void beginGetInlineDeltas(DiffRange delta) {
        // Read once so that the check and the job use the same options.
        RangeDifferencerJob.Options inlineOptions = options;
        // Non-null children() means the inline deltas are already found; a failed add means a job
        // is already pending.
        if (delta == null || delta.isSame() || delta.children() != null || inlineOptions == null
                || !inlinePending.add(delta)) {
            return;
        }
        Map<Role, String> texts = new EnumMap<>(Role.class);
        try {
            for (Role role : Relation.roles(dDoc.isThreeWay())) {
                Position position = delta.position(role);
                // The texts are copied here on the calling thread; the job works only on the
                // copies.
                texts.put(role, dDoc.document(role).get(position.offset, position.length));
            }
        } catch (BadLocationException ex) {
            // The text changed since the comparison; the next one gives new deltas.
            inlinePending.remove(delta);
            return;
        }
        Job inlineJob = Job.create("Compare lines", monitor -> {
            RangeDifferencerJob.findInlineDeltas(delta, texts, inlineOptions);
            // Removed before firing, so a listener may ask for the delta again.
            inlinePending.remove(delta);
            // A delta disposed by a newer comparison or an edit fires nothing.
            if (!delta.isDisposed()) {
                fire(DeltaModelEvent.Type.INLINE_DIFFS_CHANGED, List.of(delta));
            }
            return Status.OK_STATUS;
        });
        // A system job, so it is not shown in progress views.
        inlineJob.setSystem(true);
        inlineJob.schedule();
    }

    @Override
    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addDeltaListener(IDeltaListener listener) {
        deltaListeners.add(listener);
    }

    @Override
    public void removeDeltaListener(IDeltaListener listener) {
        deltaListeners.remove(listener);
    }

    private void fire(DeltaModelEvent.Type type, Object detail) {
        DeltaModelEvent event = new DeltaModelEvent(this, type, detail);
        // ListenerList iterates over a snapshot, so a listener may add or remove listeners while
        // it is handled.
        for (IListener listener : listeners) {
            listener.handleEvent(event);
        }
    }
}
