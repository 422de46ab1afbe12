package com.garmedor.ui;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Delta.Kind;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.util.IDisposable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * The controller of a {@link DeltaView}: it holds the view's actions, hands them to the editor's
 * action bars while a pane has the focus, and shows the summary of the deltas in the status line.
 */
public class DeltaActionController implements IMvcController {

    /** The alerts, made by {@link #alerts()} on first use. */
    protected Alerts alerts;
    private IDeltaDoc model;
    private DeltaView view;
    private final List<IAction> actions = new ArrayList<>();
    private boolean actionsMade;
    private SummaryStatusLineGroup summary;

    private final FocusListener onFocus = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
            DeltaActionController.this.focusGained(e);
        }

        @Override
        public void focusLost(FocusEvent e) {
            DeltaActionController.this.focusLost(e);
        }
    };

    private final IDeltaListener onDelta = new IDeltaListener() {
        @Override
        public void deltasChanged() {
            initializeGotoDiffButtons();
            updateSummary();
        }

        @Override
        public void selectionChanged(boolean reveal) {
            initializeGotoDiffButtons();
        }
    };

    public DeltaActionController() {
    }

    /**
     * Ties the controller to the view and its input: makes the actions on the first call and
     * follows the focus of the view's panes.
     */
    public void connect(IMvcModel mvcModel, IMvcView mvcView) {
        disconnect();
        model = (IDeltaDoc) mvcModel;
        view = (DeltaView) mvcView;
        if (!actionsMade) {
            actionsMade = true;
            makeActions();
        }
        view.addDeltaListener(onDelta);
        if (getActionBars() != null) {
            view.addFocusListener(onFocus);
            if (summary == null) {
                summary = createSummaryPanels();
            }
        }
        updateSummary();
    }

    private void disconnect() {
        if (view != null) {
            view.removeDeltaListener(onDelta);
            view.removeFocusListener(onFocus);
            connectGlobalActions(false);
        }
    }

    public void dispose() {
        disconnect();
        if (summary != null) {
            summary.dispose();
            summary = null;
        }
        for (IAction action : actions) {
            if (action instanceof IDisposable) {
                ((IDisposable) action).dispose();
            }
        }
        actions.clear();
        model = null;
    }

    public IDeltaDoc model() {
        return model;
    }

    public DeltaView view() {
        return view;
    }

    public Alerts alerts() {
        if (alerts == null) {
            alerts = new Alerts(this);
        }
        return alerts;
    }

    /**
     * The action bars of the editor that shows the view, or null when no editor shows it.
     */
    public IActionBars getActionBars() {
        IEditorSite site = (view == null) ? null : view.getEditorSite();
        return (site == null) ? null : site.getActionBars();
    }

    /**
     * Makes the view's actions with {@link #addAction(IAction)}; called on the first connect.
     */
    protected void makeActions() {
    }

    public void addAction(IAction action) {
        actions.add(action);
    }

    /**
     * The last action added with the id {@code id}, or null.
     */
    public IAction getAction(String id) {
        IAction found = null;
        for (IAction action : actions) {
            if (id.equals(action.getId())) {
                found = action;
            }
        }
        return found;
    }

    /**
     * Brings the enabled state of the actions, the go-to buttons among them, up to date.
     */
    public void initializeGotoDiffButtons() {
        for (IAction action : actions) {
            if (action instanceof IUpdate) {
                ((IUpdate) action).update();
            }
        }
    }

    /**
     * Makes the actions the handlers of the global actions of their ids, or takes them back.
     */
    public void connectGlobalActions(boolean connect) {
        IActionBars actBars = getActionBars();
        if (actBars == null) {
            return;
        }
        if (connect) {
            for (IAction action : actions) {
                if (action.getId() != null) {
                    actBars.setGlobalActionHandler(action.getId(), action);
                }
            }
        } else {
            disconnectIndividualGlobalActions(actBars);
        }
        actBars.updateActionBars();
    }

    /**
     * Takes the actions back from the global actions of their ids.
     */
    protected void disconnectIndividualGlobalActions(IActionBars actBars) {
        for (IAction action : actions) {
            if (action.getId() != null) {
                actBars.setGlobalActionHandler(action.getId(), null);
            }
        }
    }

    /**
     * A pane has gained the focus: hands the actions to the action bars.
     */
    protected void focusGained(FocusEvent event) {
        connectGlobalActions(true);
        initializeGotoDiffButtons();
        updateSummary();
    }

    /**
     * A pane has lost the focus: takes the actions back.
     */
    protected void focusLost(FocusEvent event) {
        connectGlobalActions(false);
    }

    /**
     * Makes the summary of the deltas for the status line, or returns null for none.
     */
    protected SummaryStatusLineGroup createSummaryPanels() {
        return new SummaryStatusLineGroup(view.getSite().getShell(), getActionBars(), statusLineContributionSuffix());
    }

    /**
     * A suffix that makes the ids of this controller's status line items unique.
     */
    public String statusLineContributionSuffix() {
        return "." + System.identityHashCode(this);
    }

    /**
     * Shows the counts of the view's deltas by kind in the status line.
     */
    private void updateSummary() {
        if (summary == null || view == null || !(view.deltaModel() instanceof ITextDeltaModel)) {
            return;
        }
        int[] counts = new int[Kind.values().length];
        for (DiffRange delta : ((ITextDeltaModel) view.deltaModel()).getDeltas(false)) {
            for (Kind kind : Kind.values()) {
                if (delta.isOverallKind(kind)) {
                    counts[kind.ordinal()]++;
                }
            }
        }
        summary.update(new IDeltaSummaryProvider() {
            @Override
            public int deletedCount() {
                return counts[Kind.DELETION.ordinal()];
            }

            @Override
            public int addedCount() {
                return counts[Kind.ADDITION.ordinal()];
            }

            @Override
            public int changedCount() {
                return counts[Kind.CHANGE.ordinal()];
            }

            @Override
            public int conflictCount() {
                return counts[Kind.CONFLICT.ordinal()];
            }
        });
    }
}
