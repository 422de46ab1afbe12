package com.garmedor.ui.printing;

import com.garmedor.script.Role;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Prints a comparison: one column per role, side by side in the order the panes are shown (REF |
 * ONE, or ONE | REF | TWO), under a header with the names of the documents. Subclasses print the
 * deltas into the columns.
 */
public abstract class DeltaViewPrintOp extends HeaderFooterPrintOp {

    /** The roles of the columns, from left to right. */
    public final Role[] roles;

    private final DeltaView view;

    public DeltaViewPrintOp(DeltaView view, IPrinter printer, IProgressMonitor pm) {
        super(printer, pm);
        this.view = view;
        // In a three-way comparison REF takes the middle column, between ONE and TWO.
        roles = view.isThreeWay() ? new Role[] { Role.ONE, Role.REF, Role.TWO } : new Role[] { Role.REF, Role.ONE };
    }

    /**
     * The colours of the deltas.
     */
    public DeltaColor diffColor() {
        return view.deltaColor();
    }

    /**
     * The space between two columns: a quarter of an inch.
     */
    protected int getCenterWidth() {
        // At 600 dpi the gap is 150 pixels.
        return getPrinterDPI().x / 4;
    }

    /**
     * Prints the deltas into the columns.
     *
     * @param printArea the area of the content on each page
     * @param roleAreaXX the left edges of the columns, in the order of {@link #roles}
     * @param roleAreaWidth the width of each column
     */
    protected abstract void print(Rectangle printArea, int[] roleAreaXX, int roleAreaWidth);

    @Override
    protected void printContent() {
        Rectangle printArea = getPrintableArea();
        int centerWidth = getCenterWidth();
        // For example, a width of 4500, 3 columns and a gap of 150 give (4500 - 300) / 3 = 1400.
        // Integer division can leave a few pixels unused at the right.
        int roleAreaWidth = (printArea.width - (roles.length - 1) * centerWidth) / roles.length;
        int[] roleAreaXX = new int[roles.length];
        for (int roleIx = 0; roleIx < roles.length; roleIx++) {
            // With those numbers the columns start at x, x + 1550 and x + 3100.
            roleAreaXX[roleIx] = printArea.x + roleIx * (roleAreaWidth + centerWidth);
        }
        print(printArea, roleAreaXX, roleAreaWidth);
    }

    /**
     * The names of the documents, in the order of the columns.
     */
    @Override
    protected String getTitle() {
        return Arrays.stream(roles).map(role -> view.doc(role).getName()).collect(Collectors.joining(" | ")); //$NON-NLS-1$
    }
}
