package com.garmedor.text.internal.ui;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDiffModel;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDiffView;
import com.garmedor.ui.Center;
import com.garmedor.ui.DiffPart;
import com.garmedor.ui.DiffView;

import java.util.Set;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class TextCenter
extends Center
{
	/** <code>true</code> if the center part is connected by a curve in the
	* form of half a period of a cosine.*/
	private static final boolean SPLINE_CONNECTED_CENTER = true;
	
	private final Role[] roles;
	
	/** Sampled half period of a cosine used to shape the center curve.*/
	private double[] baseCenterCurve;
	/** Width compared against when deciding whether to recompute the
	* <code>baseCenterCurve</code>.*/
	private int baseCenterCurveWidth;
	
	private boolean useSingleLine = true;
	
	/**
	 * Create a new Center between the viewers of the given roles.
	 * 
	 * @param parent
	 *            Control
	 * @param sView DiffView
	 * @param roleSet roles of the two viewers
	 */
	public TextCenter(Composite parent,
			DiffView sView, Set<Role> roleSet)
	{
		super(parent, sView);
		roles = roleSet.toArray(new Role[roleSet.size()]);
	}
	
	/**
	 * Get a sampled cosine over the given width, covering half a period.
	 * 
	 * @param width
	 *            width the half period is spread over.
	 * @return double[]. Normalized.
	 */
	private double[] getBaseCenterCurve(int width)
	{
		if (baseCenterCurve == null || baseCenterCurveWidth != width)
		{
			// One sample per pixel of width, as callers read them; none for a width of 0 or less.
			final int count = Math.max(width, 0);
			
			baseCenterCurve = new double[count];
			baseCenterCurveWidth = width;
			
			for (int x = 0; x < count; x++)
			{
				baseCenterCurve[x] = Math.cos(Math.PI * x / width);
			}
		}
		
		return baseCenterCurve;
	}
	
	/**
	 * Get the y coordinates of the curve connecting the two given points.
	 * 
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @return int[]. One y coordinate per x between startX and endX.
	 */
	private int[] getCenterCurvePoints(
			int startX,
			int startY,
			int endX,
			int endY)
	{
		final int length = endX - startX;
		double[] curve = getBaseCenterCurve(length);
		// The curve runs from startY at x 0 towards endY at x equal to width: with startY 10 and
		// endY 30, middle is 10 and y goes from 10 (cos 1) towards 30 (cos -1).
		double middle = (endY - startY) / 2.0;
		// A zero or negative length gives an empty array, and the loops that draw from it do
		// nothing.
		int[] centerPoints = new int[Math.max(length, 0)];
		
		for (int x = 0; x < length; x++)
		{
			centerPoints[x] = (int) (-middle * curve[x] + middle + startY);
		}
		
		return centerPoints;
	}
	
	private int getCenterMarginWidth()
	{
		return 3;
	}
	
	private Position[] getPositions(DiffRange delta)
	{
		// Index 0 is the left viewer and index 1 the right, in the iteration order of the role set
		// given to the constructor.
		return new Position[] {delta.position(roles[0]),
				delta.position(roles[1])};
	}
	
	public boolean getUseSingleLine()
	{
		return useSingleLine;
	}
	
	/**
	 * Paint the center area.
	 * 
	 * @param event
	 */
	protected void paint(PaintEvent event)
	{
		final GC gc = event.gc;
		
		gc.setBackground(getBackground());
		// Leaves the outermost column on each side unpainted.
		gc.fillRectangle(1, 0, event.width - 2, event.height);
		
		TextDiffView tdView = (TextDiffView) dView;
		ITextDiffModel diffModel = (ITextDiffModel) tdView.deltaModel();
		
		// Without synchronized vertical scrolling the two sides do not line up, so only the
		// background is painted.
		if (!tdView.isSyncedVScrolling()) return;
		
		ITextViewer leftViewer = (ITextViewer) tdView.viewer(roles[0]);
		ISourceViewer rightViewer = (ISourceViewer)
				tdView.viewer(roles[1]);

		DiffRange[] deltas = diffModel.getDeltas();
		
		final int TOP_BACKGROUND_PADDING = 4;
		
		int topMargin = TOP_BACKGROUND_PADDING *
				(event.y + event.height);
		int sideMargin = getCenterMarginWidth();
		
		tdView.diffColor();
		
		int leftTopOffset = leftViewer.getTopIndexStartOffset();
		int rightTopOffset = rightViewer.getTopIndexStartOffset();
		
		for (DiffRange delta : deltas)
		{
			// skip identical lines
			if (delta.isSame()) continue;
			
			Position leftPosition = delta.position(roles[0]);
			Position rightPosition = delta.position(roles[1]);
			
			// Only deltas present in both viewers and ending at or below the first visible line
			// are connected.
			if (leftPosition != null && leftPosition.offset + leftPosition.length >= leftTopOffset &&
					rightPosition != null &&
					rightPosition.offset + rightPosition.length >= rightTopOffset)
			{
				Position[] positions = getPositions(delta);
				
				if (positions == null) continue;
				
				Point leftLinePixelRange =
						TextViewerUtil.linePixelRangeFromPosition(leftViewer,
								positions[0]);
				int topYLeft = leftLinePixelRange.x;
				int heightLeft = leftLinePixelRange.y;
				Point rightLinePixelRange =
						TextViewerUtil.linePixelRangeFromPosition(rightViewer,
								positions[1]);
				int topYRight = rightLinePixelRange.x;
				int heightRight = rightLinePixelRange.y;
				
				// stop at the first delta past the painted area
				if (topYLeft >= topMargin || topYRight >= topMargin) return;
				
				Color leftBackground = leftViewer.getTextWidget()
						.getBackground();
				Color borderColor = tdView.getColor(delta, DiffPart.BORDER);
				boolean skipLeftPaint =
						delta.shouldSkipPaint(roles[0]);
				boolean skipRightPaint = delta.shouldSkipPaint(roles[1]);
				
				paintCenter(gc, leftBackground, borderColor, 0,
						getClientArea().width, sideMargin, topYLeft, heightLeft,
						topYRight, heightRight, skipLeftPaint,
						skipRightPaint);
			}
		}
		
		return;
	}
	
	/**
	 * Paint the connection between a left and a right range in the given gc.
	 * 
	 * @param gc
	 *            GC
	 * @param centerLineColor
	 *            fill color
	 * @param borderColor
	 *            border color
	 * @param x
	 *            left x of the paint area
	 * @param width
	 *            width of the paint area
	 * @param sideMargin
	 *            int
	 * @param leftY
	 *            top y of the left range
	 * @param leftHeight
	 *            height of the left range
	 * @param rightY
	 *            top y of the right range
	 * @param rightHeight
	 *            height of the right range
	 * @param skipLeft
	 *            <code>true</code> to skip painting the left side
	 * @param skipRight
	 *            <code>true</code> to skip painting the right side
	 */
	private void paintCenter(
			GC gc,
			Color centerLineColor,
			Color borderColor,
			int x,
			int width,
			int sideMargin,
			int leftY,
			int leftHeight,
			int rightY,
			int rightHeight,
			boolean skipLeft,
			boolean skipRight)
	{
		// A right side marked to be skipped paints only the left margin box and no connection.
		if (skipRight)
		{
			gc.setBackground(centerLineColor);
			gc.fillRectangle(0, leftY, sideMargin, leftHeight);
			gc.setLineWidth(1);
			gc.setForeground(borderColor);
			// Starting at x -1 hides the box's left edge outside the control.
			gc.drawRectangle(-1, leftY, sideMargin, leftHeight);
			
			return;
		}
		
		if (!useSingleLine)
		{
			// Corners of the area to color in
			int[] allPoints =
					new int[] {x, leftY, width, rightY, width,
							rightY + rightHeight, x, leftY + leftHeight};
			gc.setBackground(centerLineColor);
			gc.setLineWidth(1);
			gc.setForeground(borderColor);
			int[] topCurvePoints =
					getCenterCurvePoints(allPoints[0], allPoints[1],
							allPoints[2], allPoints[3]);
			int[] bottomCurvePoints =
					getCenterCurvePoints(allPoints[6], allPoints[7],
							allPoints[4], allPoints[5]);
			
			/* Fill each column between the curves, then draw the border
			segments on top of the fill.*/
			gc.setForeground(centerLineColor);
			// Column 0 has no previous point to connect, so only its fill is drawn.
			if (bottomCurvePoints.length > 0)
				gc.drawLine(0, bottomCurvePoints[0], 0, topCurvePoints[0]);
			
			// Iterate from 1 to skip the first curve point
			for (int i = 1; i < bottomCurvePoints.length; i++)
			{
				gc.setForeground(centerLineColor);
				gc.drawLine(i, bottomCurvePoints[i], i, topCurvePoints[i]);
				
				gc.setForeground(borderColor);
				gc.drawLine(i - 1, topCurvePoints[i - 1], i,
						topCurvePoints[i]);
				gc.drawLine(i - 1, bottomCurvePoints[i - 1], i,
						bottomCurvePoints[i]);
			}
			
			return;
		}
		
		gc.setBackground(centerLineColor);
		if (!skipLeft) gc.fillRectangle(0, leftY, sideMargin, leftHeight);
		gc.fillRectangle(width - sideMargin, rightY, sideMargin, 
				rightHeight);
		gc.setLineWidth(1);
		gc.setForeground(borderColor);
		if (!skipLeft) gc.drawRectangle(-1, leftY, sideMargin, leftHeight);
		gc.drawRectangle(width - sideMargin, rightY, sideMargin, 
				rightHeight);
		// The single curve joins the vertical middles of the two ranges, e.g. top 100 height 20
		// gives y 110.
		int[] centerPoints = getCenterCurvePoints(sideMargin, leftY + leftHeight /
				2, width - sideMargin, rightY + rightHeight / 2);
		if (!skipLeft)
		{
			for (int i = 1; i < centerPoints.length; i++)
			{
				gc.drawLine(sideMargin + i - 1, centerPoints[i -
						1], sideMargin + i, centerPoints[i]);
			}
		}
	}
	
	public void setUseSingleLine(boolean useSingleLine)
	{
		if (this.useSingleLine != useSingleLine)
		{
			this.useSingleLine = useSingleLine;
			// Repaints only when the value actually changes.
			redraw();
		}
	}
}
