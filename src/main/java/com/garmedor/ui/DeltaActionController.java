package com.garmedor.ui;

import com.garmedor.Doc;
import com.garmedor.SaveAs;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.util.IDisposable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.actions.ActionFactory;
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

    /** The caret's place, also after a go-to, decides which go-to actions have somewhere to go. */
    private final CaretListener onCaret = event -> initializeGotoDiffButtons();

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
        // Dropping the old view's listeners first keeps a reconnect from leaving them behind or
        // adding them twice.
        disconnect();
        model = (IDeltaDoc) mvcModel;
        view = (DeltaView) mvcView;
        // Actions are made only on the first connect and then kept across reconnects.
        if (!actionsMade) {
            actionsMade = true;
            makeActions();
        }
        view.addDeltaListener(onDelta);
        for (Role role : Role.values()) {
            view.viewer(role).getTextWidget().addCaretListener(onCaret);
        }
        // The focus listener and the summary both work through the action bars, so they are set up
        // only when an editor shows the view.
        if (getActionBars() != null) {
            view.addFocusListener(onFocus);
            if (summary == null) {
                summary = createSummaryPanels();
            }
        }
        // With no summary this returns at once.
        updateSummary();
    }

    private void disconnect() {
        if (view != null) {
            view.removeDeltaListener(onDelta);
            view.removeFocusListener(onFocus);
            for (Role role : Role.values()) {
                // a disposed pane has dropped its listeners
                if (!view.contentArea(role).isDisposed()) {
                    view.viewer(role).getTextWidget().removeCaretListener(onCaret);
                }
            }
            // Hands the global action handlers back, so they don't point at this controller's
            // actions.
            connectGlobalActions(false);
        }
    }

    public void dispose() {
        disconnect();
        if (summary != null) {
            summary.dispose();
            summary = null;
        }
        // Only actions that are IDisposable are disposed; the list is emptied either way.
        for (IAction action : actions) {
            if (action instanceof IDisposable) {
                ((IDisposable) action).dispose();
            }
        }
        actions.clear();
        model = null;
        view = null;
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
     * These are the ones every comparison has: save the focused side elsewhere, write a report,
     * show the summary, print.
     */
    protected void makeActions() {
        // The ids are the keys under which connectGlobalActions and getAction find these actions.
        addAction(action("saveAs", UIMsg.DeltaActionController_saveAs, () -> saveAs(SaveAs.LOCAL))); //$NON-NLS-1$
        addAction(action("saveAsRemote", UIMsg.DeltaActionController_saveAsRemote, () -> saveAs(SaveAs.REMOTE))); //$NON-NLS-1$
        addAction(action("createReportHtml", UIMsg.DeltaActionController_createReportHtml, this::createReportHtml)); //$NON-NLS-1$
        addAction(action("compareSummary", UIMsg.DeltaActionController_compareSummary, this::showSummary)); //$NON-NLS-1$
        // Using PRINT's id makes this action the handler of the workbench's print command while a
        // pane has the focus.
        addAction(action(ActionFactory.PRINT.getId(), UIMsg.DeltaActionController_print, this::print));
    }

    private static IAction action(String id, String text, Runnable run) {
        final Action action = new Action(text) {
            @Override
            public void run() {
                run.run();
            }
        };
        action.setId(id);
        return action;
    }

    private Shell shell() {
        return view.getControl().getShell();
    }

    /**
     * Saves the document of the focused side to a file that the user picks.
     */
    private void saveAs(SaveAs where) {
        final Role role = view.getFocusRole();
        // With no focused pane, nothing is saved.
        if (role == null) {
            return;
        }
        try {
            ((Doc) model.doc(0, role)).doSaveAs(where);
        } catch (IOException ex) {
            MessageDialog.openError(shell(), UIMsg.DeltaActionController_saveAs, ex.getMessage());
        }
    }

    /**
     * Writes the comparison as an HTML file that the user picks: each delta with its kind and the
     * text of each side.
     */
    private void createReportHtml() {
        final FileDialog dialog = new FileDialog(shell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { "*.html" }); //$NON-NLS-1$
        // With overwrite set, the dialog asks before replacing an existing file.
        dialog.setOverwrite(true);
        final String file = dialog.open();
        // A cancelled dialog returns null.
        if (file == null) {
            return;
        }
        try {
            // Written as UTF-8 to match the charset declared in the head.
            Files.writeString(Path.of(file), reportHtml(), StandardCharsets.UTF_8);
        } catch (IOException | BadLocationException ex) {
            MessageDialog.openError(shell(), UIMsg.DeltaActionController_createReportHtml, ex.getMessage());
        }
    }

    /**
     * The HTML report of the comparison.
     */
    public String reportHtml() throws BadLocationException {
        // Requires a text input: the model must be an ITextDeltaDoc and the delta model an
        // ITextDeltaModel, else the casts throw.
        final ITextDeltaDoc doc = (ITextDeltaDoc) model;
        // The same role order is used for the header and for every row, so columns line up.
        final List<Role> roles = new ArrayList<>(view.roles());
        final StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>") //$NON-NLS-1$
            .append(escape(UIMsg.DeltaActionController_reportTitle)).append("</title></head><body>\n<table border=\"1\">\n<tr><th></th>"); //$NON-NLS-1$
        for (Role role : roles) {
            html.append("<th>").append(escape(doc.uriInfos().get(role).uri())).append("</th>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        html.append("</tr>\n"); //$NON-NLS-1$
        for (DiffRange delta : ((ITextDeltaModel) view.deltaModel()).getDeltas(false)) {
            html.append("<tr><td>").append(kind(delta)).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
            for (Role role : roles) {
                final IDocument document = doc.document(role);
                // getLineOfOffset counts from 0, so one is added. A delta starting on the first
                // line is shown as "1:".
                final int line = document.getLineOfOffset(delta.offset(role)) + 1;
                // The text is escaped, and pre keeps its spaces and line breaks.
                html.append("<td><pre>").append(line).append(": ") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(escape(document.get(delta.offset(role), delta.length(role)))).append("</pre></td>"); //$NON-NLS-1$
            }
            html.append("</tr>\n"); //$NON-NLS-1$
        }
        return html.append("</table>\n<p>").append(escape(summaryText())).append("</p>\n</body></html>\n").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the first kind, in declaration order, that the delta matches, or null when none
     * does.
     */
    private static Kind kind(DiffRange delta) {
        for (Kind kind : Kind.values()) {
            if (delta.isOverallKind(kind)) {
                return kind;
            }
        }
        return null;
    }

    private static String escape(String text) {
        // "&" is replaced first, so the entities added after it are not escaped again. For
        // example, "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    }

    /**
     * The counts of the comparison's deltas, in words.
     */
    public String summaryText() {
        final int[] counts = countKinds();
        // The argument order deletion, addition, change, conflict must match the placeholders {0}
        // to {3} of the message.
        return NLS.bind(UIMsg.DeltaActionController_summary, new Object[] { counts[Kind.DELETION.ordinal()],
            counts[Kind.ADDITION.ordinal()], counts[Kind.CHANGE.ordinal()], counts[Kind.CONFLICT.ordinal()] });
    }

    private void showSummary() {
        MessageDialog.openInformation(shell(), UIMsg.DeltaActionController_compareSummary, summaryText());
    }

    /**
     * Prints the comparison on the printer that the user picks.
     */
    private void print() {
        final PrinterData data = new PrintDialog(shell()).open();
        // A cancelled dialog gives null; a view that is not printable prints nothing.
        if (data == null || !(view instanceof IPrintable)) {
            return;
        }
        // The printer is disposed in the finally block even when printing throws.
        final Printer printer = new Printer(data);
        try {
            ((IPrintable) view).print(IPrinter.of(printer), new NullProgressMonitor());
        } finally {
            printer.dispose();
        }
    }

    public void addAction(IAction action) {
        actions.add(action);
    }

    /**
     * The last action added with the id {@code id}, or null.
     */
    public IAction getAction(String id) {
        // The loop keeps scanning, so of several actions with one id the last one added wins.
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
            // Only IUpdate actions recompute their enabled state; others are left as they are.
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
                // Actions without an id cannot be global handlers and are skipped.
                if (action.getId() != null) {
                    actBars.setGlobalActionHandler(action.getId(), action);
                }
            }
        } else {
            disconnectIndividualGlobalActions(actBars);
        }
        // Makes menus and tool bars reflect the changed handlers.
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
        // The suffix comes from the controller's identity hash, for example ".12345".
        return "." + System.identityHashCode(this);
    }

    /**
     * Shows the counts of the view's deltas by kind in the status line.
     */
    private void updateSummary() {
        // The summary is shown only for text delta models, and only while the view is shown in an
        // editor.
        if (summary == null || view == null || !(view.deltaModel() instanceof ITextDeltaModel)) {
            return;
        }
        final int[] counts = countKinds();
        // The counts are taken once, so the provider reports a snapshot of this moment.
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

    /**
     * The number of the view's deltas of each kind, indexed by the kind's ordinal.
     */
    private int[] countKinds() {
        // There is one slot per kind. With four kinds, the DELETION count sits at
        // DELETION.ordinal().
        final int[] counts = new int[Kind.values().length];
        for (DiffRange delta : ((ITextDeltaModel) view.deltaModel()).getDeltas(false)) {
            // Every delta must match some kind; a null kind would throw here.
            counts[kind(delta).ordinal()]++;
        }
        return counts;
    }
}
