package com.garmedor.ui;

import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.script.Role;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out a {@link DeltaView}: the dashboard on top, below it the panes side by side (two-way
 * REF | ONE, three-way ONE | REF | TWO) with their names above them, margins on the outer sides
 * and sashes between them, the bird's-eye and the common scroll bar on the right, and a bottom
 * inset that subclasses may fill.
 */
public class DeltaViewLayout extends Layout {

    /**
     * Left-to-right pane order. Sash i of the matching sash array sits between order[i] and
     * order[i + 1], so the two arrays must change together.
     */
    private static final Role[] TWO_WAY = {Role.REF, Role.ONE};
    private static final Role[] THREE_WAY = {Role.ONE, Role.REF, Role.TWO};
    private static final Relation[] TWO_WAY_SASHES = {Relation.REF_ONE};
    private static final Relation[] THREE_WAY_SASHES = {Relation.ONE_REF, Relation.REF_TWO};
    /**
     * The narrowest a pane can be dragged by moveSash.
     */
    private static final int MIN_PANE_WIDTH = 20;

    /** The view laid out. */
    protected final DeltaView dView;
    /** The share of the panes' width that each pane gets. */
    private final Map<Role, Integer> weights = new EnumMap<>(Role.class);

    public DeltaViewLayout(DeltaView dView) {
        this.dView = dView;
        for (Role role : Role.values()) {
            // Equal weights split the panes evenly until a sash is first moved.
            weights.put(role, 1);
        }
    }

    /**
     * The roles in the order their panes are shown, from left to right.
     */
    static Role[] order(boolean threeWay) {
        return threeWay ? THREE_WAY : TWO_WAY;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        // The preferred size ignores the children; without a hint it is 600 by 400.
        return new Point(wHint != SWT.DEFAULT ? wHint : 600, hHint != SWT.DEFAULT ? hHint : 400);
    }

    /**
     * The height of the strip below the panes.
     */
    protected int computeBottomInset(int clientWidth) {
        return 0;
    }

    /**
     * Places the controls of the strip below the panes.
     */
    protected void layoutBottomInset(Rectangle rcInset) {
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Rectangle ca = composite.getClientArea();
        int y = ca.y;
        int height = ca.height;

        Composite dashboard = dView.dashboard();
        // A dashboard with no visible control in it takes no height.
        int hDashboard = hasContent(dashboard) ? dashboard.computeSize(ca.width, SWT.DEFAULT).y : 0;
        dashboard.setBounds(ca.x, y, ca.width, hDashboard);
        y += hDashboard;
        height -= hDashboard;

        int hInset = computeBottomInset(ca.width);
        if (hInset > 0) {
            // The inset hangs from the bottom of the client area, not from y, so the dashboard
            // height does not shift it.
            layoutBottomInset(new Rectangle(ca.x, ca.y + ca.height - hInset, ca.width, hInset));
            height -= hInset;
        }

        boolean preview = dView.docType() == DocType.PREVIEW;
        int hEntry = 0;
        if (!preview) {
            // The name row takes its height from the REF entry; previews have no name row.
            hEntry = dView.browseEntry(Role.REF).computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        }
        int yPanes = y + hEntry;
        // Clamped so a small client area gives empty panes rather than a negative height.
        int hPanes = Math.max(0, height - hEntry);

        int right = ca.x + ca.width;
        Composite cmpScroll = dView.commonScrollComposite();
        boolean showScroll = dView.isSyncedVScrolling() && dView.useCommonScrollBar();
        cmpScroll.setVisible(showScroll);
        if (showScroll) {
            int wScroll = cmpScroll.computeTrim(0, 0, 0, 0).width;
            right -= wScroll;
            cmpScroll.setBounds(right, yPanes, wScroll, hPanes);
        }
        BirdsEye birdsEye = dView.birdsEye();
        if (birdsEye != null) {
            right -= BirdsEye.WIDTH;
            birdsEye.setBounds(right, yPanes, BirdsEye.WIDTH, hPanes);
        }

        boolean threeWay = dView.isThreeWay();
        Role[] order = order(threeWay);
        Relation[] sashes = threeWay ? THREE_WAY_SASHES : TWO_WAY_SASHES;
        Margin first = dView.margin(order[0]);
        Margin last = dView.margin(order[order.length - 1]);
        int wSash = dView.getSashWidth();

        int x = ca.x;
        // Sash space is reserved even while the sashes stay hidden for lack of input, so the panes
        // keep their width once input arrives.
        int wPanes = right - x - sashes.length * wSash;
        if (first != null) {
            wPanes -= Margin.WIDTH;
        }
        if (last != null) {
            wPanes -= Margin.WIDTH;
        }
        wPanes = Math.max(0, wPanes);
        int weightTotal = 0;
        for (Role role : order) {
            weightTotal += weights.get(role);
        }

        Set<Control> shown = new HashSet<>();
        if (first != null) {
            show(shown, first, x, yPanes, Margin.WIDTH, hPanes);
            x += Margin.WIDTH;
        }
        int wLeft = wPanes;
        for (int i = 0; i < order.length; i++) {
            Role role = order[i];
            // The last pane takes what the integer division leaves over: 100 pixels at weights 1,
            // 1, 1 give 33, 33 and 34.
            int wPane = (i == order.length - 1) ? wLeft : wPanes * weights.get(role) / weightTotal;
            wLeft -= wPane;
            if (!preview) {
                show(shown, dView.browseEntry(role), x, y, wPane, hEntry);
            }
            show(shown, dView.contentArea(role), x, yPanes, wPane, hPanes);
            x += wPane;
            if (i < sashes.length) {
                // a sash draws the deltas of its panes, so it waits for the input
                if (dView.getInput() != null) {
                    show(shown, dView.verticalSash(sashes[i]), x, yPanes, wSash, hPanes);
                }
                x += wSash;
            }
        }
        if (last != null) {
            show(shown, last, x, yPanes, Margin.WIDTH, hPanes);
        }
        // Controls not placed this time, such as those of TWO in a two-way view, are hidden.
        hideOthers(shown);
    }

    /**
     * Moves the sash {@code sash} by {@code dx} pixels, making the pane on one side wider and the
     * one on the other side narrower.
     */
    void moveSash(Sash sash, int dx) {
        boolean threeWay = dView.isThreeWay();
        Role[] order = order(threeWay);
        Relation[] sashes = threeWay ? THREE_WAY_SASHES : TWO_WAY_SASHES;
        for (int i = 0; i < sashes.length; i++) {
            if (dView.verticalSash(sashes[i]) == sash) {
                for (Role role : order) {
                    // The weights are reset to the panes' current widths in pixels, at least 1, so
                    // the drag starts from what is shown.
                    weights.put(role, Math.max(1, dView.contentArea(role).getSize().x));
                }
                int wLeft = weights.get(order[i]);
                int wBoth = wLeft + weights.get(order[i + 1]);
                // Two panes too narrow to keep MIN_PANE_WIDTH each are left as they are.
                if (wBoth <= 2 * MIN_PANE_WIDTH) {
                    return;
                }
                // Keeps both panes at least MIN_PANE_WIDTH wide. With 200 pixels between them, a
                // left width of 100 and a dx of -90 give 20 and 180.
                wLeft = Math.max(MIN_PANE_WIDTH, Math.min(wBoth - MIN_PANE_WIDTH, wLeft + dx));
                weights.put(order[i], wLeft);
                weights.put(order[i + 1], wBoth - wLeft);
                dView.rootComposite().layout();
                return;
            }
        }
    }

    /**
     * Hides the panes, their names, margins and sashes that are not in {@code shown}.
     */
    private void hideOthers(Set<Control> shown) {
        Set<Control> all = new HashSet<>(dView.verticalSashes().values());
        for (Role role : Role.values()) {
            all.add(dView.contentArea(role));
            all.add(dView.browseEntry(role));
            if (dView.margin(role) != null) {
                all.add(dView.margin(role));
            }
        }
        all.removeAll(shown);
        for (Control control : all) {
            control.setVisible(false);
        }
    }

    private static void show(Set<Control> shown, Control control, int x, int y, int width, int height) {
        control.setBounds(x, y, width, height);
        control.setVisible(true);
        shown.add(control);
    }

    /**
     * Whether {@code control} is a control other than a composite, or a composite that holds one.
     */
    private static boolean hasContent(Control control) {
        // Non-composites count by their visibility; a composite without children has no content.
        if (!(control instanceof Composite)) {
            return control.getVisible();
        }
        for (Control child : ((Composite) control).getChildren()) {
            if (hasContent(child)) {
                return true;
            }
        }
        return false;
    }
}
