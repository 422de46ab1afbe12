/*
 * Paints a collapsed projection annotation on the line that holds its offset: a translucent
 * full-width wash, a one-pixel separator along that line's bottom edge, and placeholder text just
 * after the line's last character. Annotations that are not collapsed ProjectionAnnotation
 * instances are ignored. The GC's colors and alpha are saved before painting and restored
 * afterwards, so later painters find the GC unchanged.
 */
package com.garmedor.text.fold.ui;

import com.garmedor.ui.DeltaColor;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/** Draws collapsed projection lines with a subtle wash, a separator line and placeholder text. */
final class CompareProjectionDrawingStrategy implements AnnotationPainter.IDrawingStrategy
{
	/**
	 * Horizontal pixels between the end of the line's text and the placeholder.
	 */
	private static final int PLACEHOLDER_GAP = 6;

	@Override
	public void draw( final Annotation annotation, final GC gc, final StyledText text, final int offset,
		final int length, final Color color )
	{
		if( !( annotation instanceof ProjectionAnnotation projection ) || !projection.isCollapsed() )
		{
			return;
		}
		if( gc == null || text == null || text.isDisposed() )
		{
			if( text != null && !text.isDisposed() )
			{
				// No GC: clear the previous drawing by repainting the range.
				text.redrawRange( offset, length, true );
			}
			return;
		}

		final StyledTextContent content = text.getContent();
		if( content == null )
		{
			return;
		}

		// Measures to the end of the line holding offset so the placeholder follows that line's
		// text.
		final int line = content.getLineAtOffset( offset );
		final int lineOffset = content.getOffsetAtLine( line );
		final String lineText = content.getLine( line );
		// A null line text is treated as empty, so the placeholder sits at the line start.
		final int lineLength = lineText != null ? lineText.length() : 0;
		final int endOffset = lineOffset + lineLength;
		final int lineTop = text.getLinePixel( line );
		final int lineHeight = text.getLineHeight( line );
		final Rectangle client = text.getClientArea();
		final Color savedFg = gc.getForeground();
		final Color savedBg = gc.getBackground();
		final int savedAlpha = gc.getAlpha();
		try
		{
			// Subtle full-width wash marks the collapsed region without covering code (caret & glyphs stay visible).
			final Color wash = DeltaColor.getListForegroundSystemColor();
			if( wash != null && !wash.isDisposed() )
			{
				gc.setAlpha( CompareProjectionColors.collapsedBackgroundAlpha( text ) );
				gc.setBackground( wash );
				gc.fillRectangle( 0, lineTop, client.width, lineHeight );
			}

			gc.setAlpha( CompareProjectionColors.separatorAlpha( text ) );
			gc.setForeground( wash );
			// Drawn on the last pixel row inside the line's own height.
			gc.drawLine( 0, lineTop + lineHeight - 1, client.width, lineTop + lineHeight - 1 );

			// CompareProjectionTexts sets this text to a line count; null or empty text falls back
			// to a single fixed character.
			String placeholder = annotation.getText();
			if( placeholder == null || placeholder.isEmpty() )
			{
				placeholder = "\u2026";
			}
			final Point anchor = text.getLocationAtOffset( endOffset );
			final int baseline = text.getBaseline( offset );
			final FontMetrics metrics = gc.getFontMetrics();
			// Turns the baseline into a top y for drawText by subtracting the font ascent, so the
			// placeholder shares the code's baseline. Example: anchor.y 40, baseline 13 and ascent
			// 12 put the text at y 41.
			final int textY = anchor.y + baseline - metrics.getAscent();
			gc.setAlpha( CompareProjectionColors.placeholderAlpha( text ) );
			gc.setForeground( DeltaColor.getListForegroundSystemColor() );
			// Drawn transparent so the wash beneath shows through.
			gc.drawText( placeholder, anchor.x + PLACEHOLDER_GAP, textY, true );
		}
		finally
		{
			gc.setAlpha( savedAlpha );
			gc.setForeground( savedFg );
			gc.setBackground( savedBg );
		}
	}
}
