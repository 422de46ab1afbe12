package com.garmedor.ui.actions;

import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.text.MergeOp;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Three-way: merges every delta that is not a conflict into REF, from the side (ONE or TWO) that
 * changed it, except one whose merge would take back an earlier merge of this action. Disabled when
 * there is no such delta.
 * <p>
 * Keys: {@code MergeNonConflictsAction.}; id {@code mergeNonConflicts}.
 */
public class MergeNonConflictsAction extends ResourceAction implements IUpdate {

    private static final Logger LOG = LoggerFactory.getLogger(MergeNonConflictsAction.class);

    private final DeltaView view;
    /**
     * For each delta merged, the text of REF before and the text put there. A merged delta turns
     * into a change of the other side, whose merge would put the old text back.
     */
    private final Set<List<String>> merged = new HashSet<>();

    /**
     * @param ruler whether the action is the ruler's copy; both copies act alike
     */
    public MergeNonConflictsAction(ResourceBundle bundle, DeltaView view, boolean ruler) {
        super(null, bundle, "MergeNonConflictsAction.", IAction.AS_PUSH_BUTTON);
        this.view = view;
        setId("mergeNonConflicts");
    }

    @Override
    public void update() {
        // The whole list is built on every update.
        setEnabled(!nonConflicts().isEmpty());
    }

    @Override
    public void run() {
        ITextDeltaModel model = (ITextDeltaModel) view.deltaModel();
        List<DiffRange> deltas = nonConflicts();
        // From the end backwards, a merge per run of deltas changed on the same side: a merge
        // changes REF only from its first delta on, so the deltas before it keep their positions.
        List<DiffRange> run = new ArrayList<>();
        try {
            // Each run holds its deltas last-first. With A(ONE), B(ONE), C(TWO), C is merged from
            // TWO first, then [B, A] from ONE.
            for (int i = deltas.size() - 1; i >= 0; i--) {
                DiffRange delta = deltas.get(i);
                // A change of side closes the run, since one merge takes its text from only one
                // side.
                if (!run.isEmpty() && source(delta) != source(run.get(0))) {
                    model.merge(MergeOp.REPLACE, run, source(run.get(0)), Role.REF, null);
                    run = new ArrayList<>();
                }
                // Recorded as (REF text, source text) before the merge. Afterwards REF holds the
                // source text and the other side now differs. nonConflicts then reads (old REF
                // text, new REF text), the same list.
                merged.add(texts(delta, Role.REF, source(delta)));
                run.add(delta);
            }
            if (!run.isEmpty()) {
                model.merge(MergeOp.REPLACE, run, source(run.get(0)), Role.REF, null);
            }
        } catch (BadLocationException ex) {
            // A failure stops the remaining runs; the runs already merged stay merged.
            LOG.error("Merge failed", ex);
        }
    }

    /**
     * The changed deltas that are not conflicts, in document order; none unless three-way.
     */
    private List<DiffRange> nonConflicts() {
        List<DiffRange> deltas = new ArrayList<>();
        if (view.isThreeWay()) {
            for (DiffRange delta : ((ITextDeltaModel) view.deltaModel()).getDeltas(false)) {
                // The texts are read only once there are merges to compare them with: the action
                // is updated on every caret move.
                if (!delta.isOverallKind(Kind.CONFLICT)
                        && (merged.isEmpty() || !merged.contains(texts(delta, source(delta), Role.REF)))) {
                    deltas.add(delta);
                }
            }
        }
        return deltas;
    }

    /**
     * The text of {@code delta} in {@code first} and in {@code second}.
     */
    private List<String> texts(DiffRange delta, Role first, Role second) {
        ITextDeltaDoc doc = (ITextDeltaDoc) view.getInput();
        try {
            return List.of(doc.document(first).get(delta.offset(first), delta.length(first)),
                doc.document(second).get(delta.offset(second), delta.length(second)));
        } catch (BadLocationException ex) {
            // An unreadable range gives an empty list instead of an exception.
            return List.of();
        }
    }

    /**
     * The side that changed REF in {@code delta}.
     */
    private static Role source(DiffRange delta) {
        // ONE is taken whenever it differs from REF; TWO only when ONE equals REF.
        return delta.getKinds().get(Relation.ONE_REF) != Kind.SAME ? Role.ONE : Role.TWO;
    }
}
