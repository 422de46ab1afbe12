/*
 * Labels every projection annotation in a viewer's model with a localized message carrying the
 * number of document lines its position spans. Viewers not in projection mode, or lacking a model
 * or document, are left untouched, and an annotation whose position cannot be mapped to lines
 * keeps its previous text.
 */
package com.garmedor.text.fold.ui;

import com.garmedor.text.internal.TextMsg;

import java.util.Iterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.osgi.util.NLS;

/** Sets the placeholder text of projection annotations to the number of lines they cover. */
public final class CompareProjectionTexts
{
	private CompareProjectionTexts()
	{
	}

	public static void updatePlaceholders( final ProjectionViewer viewer )
	{
		if( viewer == null || !viewer.isProjectionMode() )
		{
			return;
		}
		final ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
		if( model == null )
		{
			return;
		}
		final IDocument doc = viewer.getDocument();
		if( doc == null )
		{
			return;
		}
		for( final Iterator<?> it = model.getAnnotationIterator(); it.hasNext(); )
		{
			final Object next = it.next();
			if( !( next instanceof ProjectionAnnotation ) )
			{
				continue;
			}
			final Annotation ann = (Annotation)next;
			final Position pos = model.getPosition( ann );
			if( pos == null )
			{
				continue;
			}
			try
			{
				final int lines = lineCount( doc, pos );
				ann.setText( NLS.bind( TextMsg.CompareProjection_unchangedPlaceholder, Integer.valueOf( lines ) ) );
			}
			catch( final BadLocationException e )
			{
				// leave default text
			}
		}
	}

	static int lineCount( final IDocument doc, final Position pos ) throws BadLocationException
	{
		final int startLine = doc.getLineOfOffset( pos.getOffset() );
		final int endOffset = pos.getOffset() + Math.max( 0, pos.getLength() - 1 );
		if( endOffset < pos.getOffset() )
		{
			return 0;
		}
		final int endLine = doc.getLineOfOffset( Math.min( endOffset, Math.max( 0, doc.getLength() - 1 ) ) );
		return endLine - startLine + 1;
	}
}
