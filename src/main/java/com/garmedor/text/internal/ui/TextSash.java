package com.garmedor.text.internal.ui;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.Sash;
import com.norvabex.ui.Direction;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Paints connections between the two viewers' changed line ranges across the gap between them,
 * using the first two configured roles.
 */
public class TextSash extends Sash {
    private static final boolean SPLINE_CONNECTED_CENTER = true;

    /**
     * Base of the normalized center curve per horizontal pixel.<br/>
     * The length is the width of this control (Sash).
     */
    private double[] baseCenterCurve;
    /**
     * The number of horizontal pixels in the base curve.<br/>
     * This indicates the need to regenerate the base curve.
     */
    private int baseCenterCurveWidth;
    /** The roles for which relative positions in a delta produce source line connections. */
    private final Role[] roles;
    /** Flag to control how to paint inter-viewer connections. Single line vs. curves to fill the space */
    private boolean useSingleLine = true;

    /** The DeltaView encompassing the bordered widgets for all panels in the editor */
    protected final DeltaView view;
    
    public TextSash(Composite parent, DeltaView view, Set<Role> roles, EnumSet<Direction> direction, boolean first, Sash buddy) {
        super(parent, SWT.NO_BACKGROUND, view, direction, first, buddy);
        this.view= view;
        // Only the first two roles are read when painting, so the set must hold at least two
        // roles.
        this.roles= roles.toArray(new Role[roles.size()]);
    }

    /**
     * Outputs a cosine curve in the range [-1.0 ... 1.0].
     */
    private double[] getBaseCenterCurve(int w) {
        // The cached curve is rebuilt whenever a different width is requested.
        if (baseCenterCurve == null || baseCenterCurveWidth != w) {
			if (SPLINE_CONNECTED_CENTER) {
				// The array length is the control's width, not w, so it must be at least w for
				// callers that read w entries.
				int count= width();
				baseCenterCurve= new double[count];
				baseCenterCurveWidth= w;
				double width= w;
				// For w = 100, entry 0 is 1.0, entry 50 is about 0.0 and entry 99 is close to
				// -1.0; the curve never quite reaches -1 inside the array.
				for (int i=0; i<count; i++)
					baseCenterCurve[i] = Math.cos(i*Math.PI/width);
			}
        }
        return baseCenterCurve;
    }

    /**
     * Computes and returns the vertical pixel positions of a line segment connecting
     * the given horizontal endpoints ranging from pixel positions <code>startx</code>
     * to <code>endx</code>.<br/>
     * Starting and final vertical pixel positions are provided by <code>starty</code>
     * and <code>endy</code>.<br>
     * The vertical position of the segment follows a smooth 'S' curve.
     * 
     * @param startx Horizontal pixel position (left)
     * @param starty Vertical pixel position of left endpoint
     * @param endx Horizontal pixel position (right)
     * @param endy Vertical pixel position of right endpoint
     * @return Array of vertical pixel positions from start to end
     */
    private int[] getCenterCurvePoints(int startx, int starty, int endx, int endy) {
        // A zero or negative width yields an empty array and nothing is drawn.
        int width= endx - startx;
		double[] baseCenterCurve= getBaseCenterCurve(width);
        // Half the vertical distance; -height*cos + height runs from 0 up to about 2*height.
        // Example: starty 10, endy 30 gives height 10, so points go from 10 to about 30.
        double height= (double) (endy - starty) / 2.0D;
        int[] points= new int[Math.max(width, 0)];
        for (int i= 0; i < width; i++)
            points[i]= (int) (-height * baseCenterCurve[i] + height + starty);
        return points;
    }

    private int getCenterMarginWidth() {
        return 3;
    }

    /**
     * Always returns two entries, so the length check in paint never skips a delta.
     */
    private Position[] getPositions(DiffRange delta) {
		return new Position[] {
				delta.position(roles[0]), delta.position(roles[1])
			};
    }

    public boolean getUseSingleLine() {
        return useSingleLine;
    }

    @Override
    protected void paint(PaintEvent e) {
	    super.paint(e);
	    GC gc= e.gc;
	    TextDeltaView tdView= (TextDeltaView) view;
	    ITextDeltaModel tdModel= tdView.deltaModel();

	    // Connections are only drawn while both viewers scroll together, because otherwise the y
	    // positions on each side would not line up.
	    if (!tdView.isSyncedVScrolling())
	        return;

		ITextViewer tViewer0= tdView.viewer(roles[0]);
		ITextViewer tViewer1= tdView.viewer(roles[1]);
		List<DiffRange> deltas= tdModel.getDeltas();
		// Deltas whose top on either side lies at or beyond four times the bottom of the damaged
		// area end the loop, which relies on deltas being ordered by position.
		int hPaint= 4 * (e.y + e.height);
		int wMargin= getCenterMarginWidth();
		int topOffset0= tViewer0.getTopIndexStartOffset();
		int topOffset1= tViewer1.getTopIndexStartOffset();

		for (DiffRange delta : deltas) {
			if (delta.isSame())
				continue;

			Position pos1= delta.position(roles[0]);
			Position pos2= delta.position(roles[1]);

			// Deltas ending above the first visible line in either viewer, or absent on one side,
			// are skipped.
			if (pos1 != null && pos1.offset + pos1.length >= topOffset0 && pos2 != null && pos2.offset + pos2.length >= topOffset1) {
			    Position[] positions= getPositions(delta);
			    if (0 == positions.length)
					continue;
				
				Point lnRange0= TextViewerUtil.linePixelRangeFromPosition(tViewer0, positions[0]);
				int y0= lnRange0.x;
				int h0= lnRange0.y;
				Point lnRange1= TextViewerUtil.linePixelRangeFromPosition(tViewer1, positions[1]);
				int y1= lnRange1.x;
				int h1= lnRange1.y;

				if (y0 >= hPaint || y1 >= hPaint)
                    break;

				// The connection is filled with the text widget's background color
				Color clrBg= tViewer0.getTextWidget().getBackground();
                Color clrFg= tdView.getColor(delta, DeltaPart.BORDER);

				// Roles whose part of the delta is not painted
				boolean skipPaint0= delta.shouldSkipPaint(roles[0]);
				boolean skipPaint1= delta.shouldSkipPaint(roles[1]);
				// The connection spans the whole sash, also when only a part of it is repainted.
				paintCenter(gc, clrBg, clrFg, 0, width(), wMargin, y0, h0, y1, h1, skipPaint0, skipPaint1);
			}
		}
   }

	private void paintCenter(GC gc, final Color bgColor, Color fgColor, int x, int w, int wMargin, int ly, int lh, int ry,
			int rh, boolean lSkipPaint, boolean rSkipPaint) {
		// When the right side is skipped, only the left margin box is drawn and no connection
		// follows.
		if (rSkipPaint) {
			gc.setBackground(bgColor);
			gc.fillRectangle(0, ly, wMargin, lh);
			gc.setLineWidth(1);
			gc.setForeground(fgColor);
			gc.drawRectangle(-1, ly, wMargin, lh);
            return;
        }
		if (!useSingleLine) {
			// Corners in order: top-left, top-right, bottom-right, bottom-left; curves join index
			// 0 to 2 and 6 to 4.
			int[] polygonPoints = { x, ly, w, ry, w, ry + rh, x, ly + lh, };
			gc.setBackground(bgColor);
			gc.setLineWidth(1);
			gc.setForeground(fgColor);
			int[] topPoints = getCenterCurvePoints(polygonPoints[0], polygonPoints[1], polygonPoints[2], polygonPoints[3]);
			int[] bottomPoints = getCenterCurvePoints(polygonPoints[6], polygonPoints[7], polygonPoints[4], polygonPoints[5]);
			// Fill background first before drawing the borders
			// Mind the overlap of pixels at the ends of the above curve line positions
			gc.setForeground(bgColor);
			// Column 0 is filled on its own because the loop starts at 1 so it can draw each
			// segment from the previous column.
			if (bottomPoints.length > 0)
				gc.drawLine(0, bottomPoints[0], 0, topPoints[0]);
			for (int pointIx = 1; pointIx < bottomPoints.length; pointIx++) {
				gc.setForeground(bgColor);
				// The background column is drawn before the border segments of the same column so
				// the fill does not cover them.
				gc.drawLine(pointIx, bottomPoints[pointIx], pointIx, topPoints[pointIx]);
				gc.setForeground(fgColor);
				gc.drawLine(pointIx - 1, topPoints[pointIx - 1], pointIx, topPoints[pointIx]);
				gc.drawLine(pointIx - 1, bottomPoints[pointIx - 1], pointIx, bottomPoints[pointIx]);
			}
			return;
		}
		gc.setBackground(bgColor);
		if (!lSkipPaint)
			gc.fillRectangle(0, ly, wMargin, lh);
		// The right margin box is always drawn in single-line mode; only the left one depends on
		// lSkipPaint.
		gc.fillRectangle(w - wMargin, ry, wMargin, rh);
		gc.setLineWidth(1);
		gc.setForeground(fgColor);
		if (!lSkipPaint)
			gc.drawRectangle(-1, ly, wMargin, lh);
		gc.drawRectangle(w - wMargin, ry, wMargin, rh);
		// The curve joins the vertical centres of the two margin boxes, spanning the width between
		// them.
		int[] points = getCenterCurvePoints(wMargin, ly + lh / 2, w - wMargin, ry + rh / 2);
        if (lSkipPaint)
            return;
		for (int pointIx = 1; pointIx < points.length; pointIx++)
			gc.drawLine(wMargin + pointIx - 1, points[pointIx - 1], wMargin + pointIx, points[pointIx]);
	}

    public void setUseSingleLine(boolean useSingleLine) {
        // Redraws only on an actual change.
        if (this.useSingleLine != useSingleLine) {
            this.useSingleLine= useSingleLine;
            redraw();
        }
    }
}
