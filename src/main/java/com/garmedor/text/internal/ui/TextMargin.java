/*
 * Paints a narrow strip beside one role's text pane, marking each diff range in view with a filled
 * bar and a border in that range's colors. The constructor listens for resizes of the role's
 * editor widget and repaints when word wrap is on. paint clears the damaged area, then walks the
 * delta model's ranges in list order. It maps each range's position for this role to a pixel line
 * span in the content area's viewer, skips ranges that end above the top visible line, and stops
 * at the first range that starts below the painted area.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.Margin;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class TextMargin extends Margin
{
	private static final Logger LOG = LoggerFactory.getLogger(Margin.class);
	
	protected final TextDeltaView tdView;
	private final Role role;
	
	/**
	 * Resizes are tracked on the editor's source viewer widget, while the word-wrap flag is read
	 * from the viewer's widget for the same role.
	 */
	public TextMargin(Composite parent, TextDeltaView tdView, Role role)
	{
		super(parent);
		
		this.tdView = tdView;
		this.role = role;
		
		final StyledText stText = tdView.viewer(role).getTextWidget();
		
		final ControlListener lnr = new ControlListener()
		{
			@Override public void controlMoved(ControlEvent e)
			{
			}
			
			@Override public void controlResized(ControlEvent e)
			{
				// Wrapped lines change height when the editor is resized
				if (stText.getWordWrap())
				{
					redraw();
				}
			}
		};
		
		final StyledText stEditor = tdView.editor(role).sourceViewer().getTextWidget();
		stEditor.addControlListener(lnr);
	}
	
	@Override protected void paint(PaintEvent e)
	{
		boolean threeWay = tdView.isThreeWay();
		// In two-way mode the margin for role TWO paints nothing, not even its background.
		if (!threeWay && role == Role.TWO) return;
		
		Role lastRole = Relation.lastRole(threeWay);
		// Only the last role's margin can be right-side, and only when the view is not laid out
		// horizontally. There the border is shifted one pixel left.
		boolean right = (role == lastRole ? (tdView.getOrientation() != SWT.HORIZONTAL) : false);
		
		List<DiffRange> deltas = tdView.deltaModel().getDeltas();
		ITextViewer tViewer = tdView.contentArea(role).sourceViewer();
		
		final GC gc = e.gc;
		
		gc.setBackground(getParent().getBackground());
		gc.fillRectangle(e.x, e.y, e.width, e.height);
		
		int paintHeight = e.y + e.height;
		// Ranges are compared against the document offset where the top visible line starts, so
		// ranges wholly above the viewport are skipped before any pixel mapping.
		int topOffset = tViewer.getTopIndexStartOffset();
		
		for (DiffRange delta : deltas)
		{
			Position pos = delta.position(role);
			// Deltas that end before the first visible line are skipped, and so are those the
			// delta marks as not painted.
			if (pos.offset + pos.length < topOffset || delta.shouldSkipPaint(role)) continue;
			
			Point lnRange = TextViewerUtil.linePixelRangeFromPosition(tViewer, pos);
			// The bar starts one pixel below the line's top because the border is drawn from y -
			// 1. The framed rectangle then spans exactly the line range, for example from 40 to 40
			// + height when lnRange.x is 40.
			int y = lnRange.x + 1;
			int height = lnRange.y;
			
			// Pixel ranges that end at or above the margin's top edge are scrolled out of view.
			if (y + height <= 0) continue;
			// Once a range starts below the damaged area, the loop stops and later ranges are not
			// examined.
			if (y >= paintHeight) break;
			
			gc.setBackground(tdView.getColor(delta, DeltaPart.BG));
			
			int x = 0;
			gc.fillRectangle(x, y, 3, height);
			
			gc.setLineWidth(DiffConst.MARKER_LINE_WIDTH);
			gc.setForeground(tdView.getColor(delta, DeltaPart.BORDER));
			
			x = (right ? -1 : 0);
			gc.drawRectangle(x, y - 1, 3, height);
		}
	}
}
