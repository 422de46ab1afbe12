/*
 * Prints a text comparison page by page, laying out each diff range side by side with one column
 * per role. The top-level print takes the widest line-number ruler across roles and prints the
 * deltas in turn, carrying the y position from one to the next and stopping on cancel. For each
 * delta, a DiffLayout per role wraps that role's text for the range in a TextLayout. The
 * layout-level print then repeatedly takes the lines that fit on the page for every role, draws
 * text, line numbers and frames, joins changed ranges with connector lines, and starts a new page
 * when a role runs out of room. Each delta's layouts are disposed afterwards, even when printing
 * throws.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.printing.DeltaViewPrintOp;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Checker;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.EditorsUI;

public class TextPrintOp extends DeltaViewPrintOp
{
	private static final Logger LOG = LoggerFactory.getLogger(TextPrintOp.class);
	
	private static final int LINE_NUMBER_COL_SPACING = 10;
	/**
	 * Document line numbers are reported 1-based, so 0 marks a layout line that does not begin a
	 * document line, such as a wrapped continuation.
	 */
	private static final int UNKNOWN_LINE_NUMBER = 0;
	
	private final TextDeltaView tdView;
	/**
	 * Gap in printer pixels kept between the line numbers and the text; it is set once in the
	 * constructor.
	 */
	private int lnNumColSpace;
	
	public TextPrintOp(TextDeltaView tdView, IPrinter printer, IProgressMonitor pm)
	{
		super(tdView, printer, pm);
		
		this.tdView = tdView;
		
		final Display display = tdView.getControl().getDisplay();
		// Widget font and screen DPI are read on the UI thread, and syncExec waits, so both fields
		// are set before the constructor returns.
		display.syncExec(new Runnable()
		{
			@Override public void run()
			{
				StyledText stText = tdView.viewer(Role.REF).getTextWidget();
				setFontData(stText.getFont().getFontData()[0]);
				
				// The 10-pixel screen spacing is converted to printer units; only the horizontal
				// part is kept.
				Point lnNumColSpace = toPrinterSize(display.getDPI(), LINE_NUMBER_COL_SPACING, 0);
				TextPrintOp.this.lnNumColSpace = lnNumColSpace.x;
			}
		});
	}
	
	/**
	 * Wraps one role's text for a single delta at the printed column width and records where the
	 * column, its line-number area and its text start.
	 */
	private class DiffLayout
	{
		private final IDocument document;
		private final Position position;
		
		private int[] lnOffsets;
		
		public final int                    x;
		public final int                    width;
		public final int                    textX;
		public final int                    textWidth;
		public final int                    lnNumColWidth;
		public final TextLayout             txLayout;
		
		/**
		 * Height of a non-empty wrapped line, 0 until getVisibleContent first measures one and
		 * caches it here.
		 */
		public int lnHeight;
		
		public DiffLayout(DiffRange delta, Role role, int x, int lnNumColWidth, int textWidth)
		{
			this.x = x;
			this.lnNumColWidth = lnNumColWidth;
			this.textWidth = textWidth;
			
			document = tdView.viewer(role).getDocument();
			position = delta.position(role);
			
			String content = getContent(document, position);
			txLayout = createTextLayout(content, textWidth);
			
			// Text starts after the line-number column, and the frame width covers both.
			textX = x + lnNumColWidth;
			width = lnNumColWidth + textWidth;
		}
		
		public void dispose()
		{
			disposeTextLayout(txLayout);
		}
		
		private String getContent(IDocument document, Position position)
		{
			String content;
			
			try
			{
				content = document.get(position.offset, position.length);
			}
			catch (BadLocationException ex)
			{
				// An out-of-range position prints as no content.
				return "";
			}
			
			if (content.isEmpty()) return content;
			
			// Tabs are printed as single spaces
			content = content.replaceAll("\\t", " ");
			
			return content;
		}
		
		public String getLine(int lineIx)
		{
			int[] lnOffsets = getLineOffsets();
			
			// The last offset entry marks the end of the text, not a line, so asking for it gives
			// an empty line.
			if (lineIx == lnOffsets.length - 1) return "";
			
			int offset = lnOffsets[lineIx];
			
			try
			{
				return document.get(position.offset + offset, lnOffsets[lineIx + 1] - offset);
			}
			catch (BadLocationException ex)
			{
				throw new IllegalArgumentException("lineIx");
			}
		}
		
		public int getLineLength(int lineIx)
		{
			int[] lineOffsets = getLineOffsets();
			
			if (lineIx == lineOffsets.length - 1) return 0;
			
			return lineOffsets[lineIx + 1] - lineOffsets[lineIx];
		}
		
		/**
		 * Returns 0 if the specified line does not mark the beginning of a new line
		 */
		public int getLineNumber(int lineIx)
		{
			int[] lnOffsets = getLineOffsets();
			int offset = position.offset + lnOffsets[lineIx];

			// A layout line can start on the '\n' of a "\r\n" pair. Stepping one past it lands on
			// the real start of the next document line.
			if (offset > 0 && lineIx < lnOffsets.length - 1)
			{
				char _char;
				
				try
				{
					_char = document.getChar(offset);
				}
				catch (BadLocationException ex)
				{
					throw new IllegalArgumentException("lineIx");
				}
				
				if (_char == '\n')
				{
					char prevChar;
					
					try
					{
						prevChar = document.getChar(offset - 1);
					}
					catch (BadLocationException ex)
					{
						throw new IllegalStateException(ex);
					}
					
					if (prevChar == '\r') offset++;
				}
			}
			
			int line;
			
			try
			{
				line = document.getLineOfOffset(offset);
				// Wrapped continuation lines fall inside a document line, so their offset differs
				// from that line's start and they get no number.
				if (document.getLineOffset(line) != offset) return UNKNOWN_LINE_NUMBER;
			}
			catch (BadLocationException ex)
			{
				throw new IllegalArgumentException("lineIx");
			}
			
			return line + 1;
		}
		
		public int[] getLineOffsets()
		{
			// Computed once per layout on first use and shared by all later callers.
			if (lnOffsets == null) lnOffsets = txLayout.getLineOffsets();
			return lnOffsets;
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("position=" + position);
			sb.append(" textX=" + textX);
			sb.append(" textWidth=" + textWidth);
			sb.append(" width=" + width);
			sb.append(" txLayout=" + txLayout);
			
			return sb.toString();
		}
	}
	
	@Override
	protected HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor pm)
	{
		return new TextPrintOp(tdView, printer, pm);
	}
	
	/**
	 * @return const Integer.MIN_VALUE: canceled; y: printed
	 */
	private int print
	(
		DiffLayout[] layouts,
		boolean isChange,
		int y,
		Color clrBg,
		Color clrFg
	)
	{
		// The per-role arrays hold text length, current layout line index and cached line offsets.
		// Each index moves forward as pages print.
		final int roleCount = layouts.length;
		
		int[] lengths = new int[roleCount];
		int[] lineIxs = new int[roleCount];
		int[][] lnOffsets = new int[roleCount][];
		
		for (int roleIx = 0; roleIx < roleCount; roleIx++)
		{
			DiffLayout layout = layouts[roleIx];
			
			lengths[roleIx] = layout.txLayout.getText().length();
			lnOffsets[roleIx] = layout.getLineOffsets();
		}

		final boolean[] hasContent = new boolean[roleCount];
		final Rectangle rcPrint = getPrintableArea();

		pages:
		while (true)
		{
			boolean noContent = true;
			
			for (int roleIx = 0; roleIx < roleCount; roleIx++)
			{
				// A role still has content while its current line starts before the end of its
				// text. At the end-marker index the offset equals the length, so the role is done.
				hasContent[roleIx] = ((lengths[roleIx] - lnOffsets[roleIx][lineIxs[roleIx]]) > 0);
				if (hasContent[roleIx]) noContent = false;
			}

			// When every role is exhausted, the y where the next delta should start is returned.
			if (noContent) return y;

			// A page is opened only when y is at the top of the printable area; startPage
			// returning false means the job was canceled.
			if (y == rcPrint.y && !startPage()) return Integer.MIN_VALUE;

			final Point[] extents = new Point[roleCount];

			for (int roleIx = 0; roleIx < roleCount; roleIx++)
			{
				// Has content?
				if (!hasContent[roleIx]) continue;

				DiffLayout layout = layouts[roleIx];
				
				String visContent = getVisibleContent
				(
					layout,
					lineIxs[roleIx],
					(rcPrint.y + rcPrint.height) - y
				);
				
				// Ends the page and goes on with the outer loop, which prints all roles again from
				// their current lines on a new page; nothing more is drawn on the ended page.
				if (visContent.isEmpty()) // No room left on this page
				{
					endPage();
					y = rcPrint.y;
					
					continue pages;
				}
				
				int textWidth = layout.textWidth;
				Point extent = extents[roleIx] = textExtent(visContent, textWidth);
				int textX = layout.textX;
				
				if (clrBg != null)
				{
					fillRectangle(textX, y, textWidth, extent.y, clrBg);
				}
				
				drawText(visContent, textX, y, textWidth);
				
				// Line numbers
				
				int lineIndex = lineIxs[roleIx];
				int visContentLength = visContent.length();
				
				drawLineNumbers(layout, lineIndex, visContentLength, y);
				
				// Frame
				
				drawRectangle(layout.x, y, layout.width, extent.y, clrFg, 0);
				
				// Advance to next line index
			
				int[] roleLineOffsets = lnOffsets[roleIx];
				
				int visibleEndOffset = roleLineOffsets[lineIndex] + visContentLength;
				
				// When all of the role's text is printed, the index jumps to the end marker.
				// Otherwise it moves to the layout line containing the first unprinted offset,
				// which is a line start because only full lines are printed.
				lineIxs[roleIx] = visibleEndOffset == lengths[roleIx] ?
				
					roleLineOffsets.length - 1 :
					
					layout.txLayout.getLineIndex(visibleEndOffset)
				;
			}

			// Determine height of one line
			
			int maxExtentY = 0;
			
			// The row advances by the tallest printed block; roles with nothing printed on this
			// page contribute nothing.
			for (int extentIx = 0; extentIx < roleCount; extentIx++)
			{
				Point extent = extents[extentIx];
				if (extent != null && maxExtentY < extent.y) maxExtentY = extent.y;
			}

			// Draw lines joining pane content
			
			if (isChange && maxExtentY != 0)
			{
				final int lastRoleIx = roleCount - 1;
				
				for (int extentIx = 0; extentIx < roleCount; extentIx++)
				{
					Point extent = extents[extentIx];
					DiffLayout layout = layouts[extentIx];
					
					final int roleX = layout.x;
					final int roleY = y;
					final int roleWidth = layout.width;
					
					if (extent == null)
					{
						drawLine(roleX, roleY, roleX + roleWidth, roleY, clrFg);
					}

					if (extentIx != lastRoleIx) // Not the last role ?
					{
						final int nextRoleIx = extentIx + 1;
						
						DiffLayout nextLayout = layouts[nextRoleIx];
						Point nextExtent = extents[nextRoleIx];
						
						final int nextRoleY = (nextExtent == null ? roleY : roleY + (nextExtent.y / 2));

						drawLine
						(
							roleX + roleWidth,
							roleY + (extent == null ? 0 : extent.y / 2),
							nextLayout.x,
							nextRoleY,
							clrFg
						);
					}
				}
			}
			
			y += maxExtentY;
		}
	}
	
	private int print(DiffRange delta, int[] roleAreaXX, int y, int lnNumColWidth, int textWidth)
	{
		Checker.notNull(delta, "delta");
		Checker.notNull(roleAreaXX, "roleAreaXX");
		
		// roleAreaXX gives each role's column left x and needs at least one entry per role.
		final int roleCount = roles.length;
		
		if (roleAreaXX.length < roleCount) throw new IllegalArgumentException
		(
			"roleAreaXX " + roleAreaXX.length + " shorter than roles count " + roleCount
		);
		
		final DeltaColor dColor = diffColor();
		
		Color clrBg = dColor.colorFromRgb(DeltaColor.getColor(delta, DeltaPart.BG, false));
		Color clrFg = dColor.colorFromRgb(DeltaColor.getColor(delta, DeltaPart.FG, false));
		
		DiffLayout[] layouts = new DiffLayout[roleCount]; 
		
		try
		{
			for (int roleIx = 0; roleIx < roleCount; roleIx++)
			{
				layouts[roleIx] = new DiffLayout(delta, roles[roleIx], roleAreaXX[roleIx], lnNumColWidth, textWidth);
			}
			
			// A delta counts as a change unless it reports itself as the same in all roles; only
			// changes get connector lines.
			return print(layouts, !delta.isSame(), y, clrBg, clrFg);
		}
		finally
		{
			// Free the text layouts
			
			for (int disposeIx = 0; disposeIx < layouts.length; disposeIx++)
			{
				DiffLayout layout = layouts[disposeIx];
				
				try
				{
					layout.dispose();
				}
				catch (Exception ex)
				{
					LOG.warn("Failed to dispose layout for role " + disposeIx);
				}
			}
		}
	}
	
	/**
	 * Draws line numbers beside the lines of text printed from the specified layout line on. Does nothing if the
	 * layout has no line number column.
	 *
	 * @param dLayout layout of the printed text
	 * @param beginLnIx index of the first printed layout line
	 * @param ctLength length of the printed text
	 * @param y current y pixel location
	 */
	private void drawLineNumbers(DiffLayout dLayout, int beginLnIx, int ctLength, int y)
	{
		if (dLayout.lnNumColWidth <= 0) return;
		
		TextLayout txLayout = dLayout.txLayout;
		
		int beginLnY = 0;
		// Numbers are right-aligned in the column minus the spacing gap, leaving that gap before
		// the text.
		int lnNumColWidth = dLayout.lnNumColWidth - lnNumColSpace;
		int lnIx = beginLnIx;
		int lnLength = 0;
		
		// One pass per layout line, stopping once the printed character count is used up.
		while (ctLength > 0)
		{
			lnLength = dLayout.getLineLength(lnIx);
			ctLength -= lnLength;
			
			boolean emptyLine = false;
			
			// Outside GTK, lines made only of line breaks get no number; on GTK every line is
			// checked for a number.
			if (!OS.GTK)
			{
				emptyLine = true;
				String line = dLayout.getLine(lnIx);
				int charCount = line.length();
				
				for (int charIx = 0; charIx < charCount; charIx++)
				{
					char _char = line.charAt(charIx);
					
					if ((_char != '\r') && (_char != '\n'))
					{
						emptyLine = false;
						break;
					}
				}
			}
			
			if (!emptyLine)
			{
				int lnNum = dLayout.getLineNumber(lnIx);
				
				if (lnNum != UNKNOWN_LINE_NUMBER)
				{
					// Each line's offset is its layout y minus that of the first printed line,
					// which is recorded after the first pass.
					int lineYOffset = lnIx == beginLnIx ? 0 : txLayout.getLineBounds(lnIx).y - beginLnY;
					drawText(Integer.toString(lnNum), dLayout.x, y + lineYOffset, lnNumColWidth, -1, SWT.RIGHT);
				}
			}
			
			if (lnIx == beginLnIx) beginLnY = txLayout.getLineBounds(lnIx).y;
			lnIx++;
		}
	}
	
	/**
	 * Reads the control's width on the UI thread.
	 */
	protected int getCenterWidth()
	{
		// Scales the view's sash width from screen pixels to the printable width. For example, a
		// 6-pixel sash in an 800-pixel control with a 4800-pixel printable width gives 36.
		return (Integer)UiExecutor.instance().call(() ->
		{
			Control control = tdView.getControl();
			
			if (control != null && !control.isDisposed())
			{
				int ctlWidth = control.getSize().x;
				
				if (ctlWidth > 0)
				{
					return (tdView.getSashWidth() * getPrintableArea().width) / ctlWidth;
				}
			}
			
			// With no usable control, the width defaults to half an inch at the printer's
			// horizontal DPI.
			return Math.round(0.5f * getPrinterDPI().x);
		});
	}
	
	/**
	 * The ruler width is 0 when the editor-wide line number preference is off. Otherwise it is the
	 * printed width of the document's line count as digits, for example "1234", plus the spacing
	 * gap.
	 */
	private int getLineNumberRulerColumnWidth(Role role)
	{
		if (!EditorsUI.getPreferenceStore().getBoolean("lineNumberRuler"))
		{
			return 0;
		}
		
		int lineCount = tdView.viewer(role).getDocument().getNumberOfLines();
		return textExtent(Integer.toString(lineCount)).x + lnNumColSpace;
	}

	/**
	 * Returns only full lines
	 */
	private String getVisibleContent(DiffLayout dLayout, int beginLnIx, int height)
	{
		StringBuffer sb = new StringBuffer();
		
		TextLayout txLayout = dLayout.txLayout;
		String srcLine = txLayout.getText();
		
		int[] lnOffsets = dLayout.getLineOffsets();
		int cachedLnHeight = dLayout.lnHeight;
		
		int h = 0;
		
		for (int lnIx = beginLnIx; lnIx < lnOffsets.length - 1; lnIx++)
		{
			String line = srcLine.substring(lnOffsets[lnIx], lnOffsets[lnIx + 1]);
			
			boolean emptyLine = true;
			
			boolean tab = false;
			
			int charCount = line.length();
			
			for (int charIx = 0; charIx < charCount; charIx++)
			{
				char _char = line.charAt(charIx);
				
				if ((_char == '\r') || (_char == '\n')) continue;
				
				emptyLine = false;
				break;
			}
			
			if (!tab)
			{
				int lnHeight;
				
				// Break-only lines are measured each time, while all other lines share one cached
				// height on the layout.
				if (emptyLine)
				{
					// Compute empty line's height
					
					lnHeight = txLayout.getLineBounds(lnIx).height;
				}
				else if (cachedLnHeight == 0)
				{
					// Compute and cache non-empty line's height
					
					cachedLnHeight = txLayout.getLineBounds(lnIx).height;
					dLayout.lnHeight = cachedLnHeight;
					lnHeight = cachedLnHeight;
				}
				else
				{
					// Use cached height of non-empty line
					
					lnHeight = cachedLnHeight;
				}
				
				h += lnHeight;
				if (h > height) break;
			}
			
			sb.append(line);
		}
		
		return sb.toString();
	}
	
	protected void print(Rectangle printArea, int[] roleAreaXX, int roleAreaWidth)
	{
		// Every role uses the widest ruler so the text columns line up, and the text gets whatever
		// width remains.
		final int roleCount = roles.length;
		
		int rulerWidth = 0;
		
		for (int roleIx = 0; roleIx < roleCount; roleIx++)
		{
			int lnNumColWidth = getLineNumberRulerColumnWidth(roles[roleIx]);
			if (rulerWidth < lnNumColWidth) rulerWidth = lnNumColWidth;
		}

		final int textWidth = roleAreaWidth - rulerWidth;
		final List<DiffRange> deltas = tdView.getDeltas();
		
		int y = printArea.y;
		
		for (DiffRange delta : deltas)
		{
			// Cancellation is checked only between deltas; a cancel during a delta is reported
			// through the Integer.MIN_VALUE result.
			if (pm.isCanceled()) return;
			
			y = print(delta, roleAreaXX, y, rulerWidth, textWidth);
			if (y == Integer.MIN_VALUE) return;
		}
	}
}
