package com.garmedor.ui;

import com.garmedor.script.Role;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * The pane that shows the document of one role. Subclasses fill it with the control that shows
 * the content ({@link #scrollable()}) and call {@link #postPopulate()} once that control exists.
 */
public abstract class ContentArea extends Composite {

    /** The role whose document the pane shows. */
    public final Role role;
    private final DeltaView view;

    public ContentArea(Composite parent, int style, DeltaView view, Role role) {
        super(parent, style);
        this.view = view;
        this.role = role;
        // FillLayout makes the single content control fill the whole pane.
        setLayout(new FillLayout());
    }

    protected DeltaView deltaView() {
        return view;
    }

    /**
     * The control that shows and scrolls the content; subclasses may create it on the first call.
     */
    public abstract Scrollable scrollable();

    /**
     * The help context id of the pane, or null for none.
     */
    protected String getHelpContextId() {
        return null;
    }

    /**
     * Finishes the pane once its content control exists: links its scroll bars to the other
     * panes and sets its help context.
     */
    public void postPopulate() {
        // This calls scrollable(), so it must run only once the content control exists.
        setupSyncedScroll(true);
        setupSyncedScroll(false);
        String helpId = getHelpContextId();
        if (helpId != null) {
            UiUtil.setHelpContextId(this, helpId);
        }
    }

    /**
     * Makes a scroll of this pane's vertical or horizontal scroll bar scroll the other panes when
     * the view scrolls them together.
     */
    protected void setupSyncedScroll(boolean vertical) {
        Scrollable scrollable = scrollable();
        ScrollBar bar = vertical ? scrollable.getVerticalBar() : scrollable.getHorizontalBar();
        // A control may have no bar in this direction; then nothing is linked.
        if (bar != null) {
            // The role tells the view which pane scrolled, so it can move the others to match.
            bar.addListener(SWT.Selection, e -> view.syncScroll(role, bar, vertical));
        }
    }
}
