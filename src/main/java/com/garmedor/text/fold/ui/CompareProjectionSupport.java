/*
 * Extends the platform projection support so collapsed lines use CompareProjectionDrawingStrategy
 * and fold markers take a theme-derived color. The drawing strategy is set in the constructor;
 * colors are applied each time projection is enabled, and applyThemeColors can be called again to
 * recolor and redraw.
 */
package com.garmedor.text.fold.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/** {@link ProjectionSupport} with theme-aware fold marker color and custom collapsed-line drawing. */
public final class CompareProjectionSupport extends ProjectionSupport
{
	private final ProjectionViewer viewer;

	public CompareProjectionSupport( final ProjectionViewer viewer, final IAnnotationAccess annotationAccess,
		final ISharedTextColors sharedColors )
	{
		super( viewer, annotationAccess, sharedColors );
		this.viewer = viewer;
		setAnnotationPainterDrawingStrategy( new CompareProjectionDrawingStrategy() );
	}

	@Override
	protected void doEnableProjection()
	{
		super.doEnableProjection();
		applyThemeColors();
	}

	public void applyThemeColors()
	{
		final Object painter = projectionPainter();
		if( painter == null )
		{
			return;
		}
		final Color marker = sharedColor( CompareProjectionColors.markerRgb() );
		if( marker == null )
		{
			return;
		}
		try
		{
			// The method is looked up at runtime on the painter's actual class; if it is absent or
			// fails, the marker keeps its default color and the widget is still redrawn.
			final Method setColor = painter.getClass().getMethod( "setAnnotationTypeColor",
				Object.class, Color.class );
			setColor.invoke( painter, ProjectionAnnotation.TYPE, marker );
		}
		catch( final ReflectiveOperationException e )
		{
			// painter keeps its default color
		}
		// Redrawing makes markers already on screen pick up the new color.
		if( viewer != null && !viewer.getTextWidget().isDisposed() )
		{
			viewer.getTextWidget().redraw();
		}
	}

	/**
	 * Reads the superclass's private painter field by reflection; when the field cannot be read it
	 * returns null and applyThemeColors does nothing.
	 */
	private Object projectionPainter()
	{
		try
		{
			final Field field = ProjectionSupport.class.getDeclaredField( "fPainter" );
			field.setAccessible( true );
			return field.get( this );
		}
		catch( final ReflectiveOperationException e )
		{
			return null;
		}
	}

	/**
	 * Takes the color from the superclass's shared color registry, read the same reflective way,
	 * so the registry owns the Color and nothing here disposes it.
	 */
	private Color sharedColor( final RGB rgb )
	{
		try
		{
			final Field field = ProjectionSupport.class.getDeclaredField( "fSharedTextColors" );
			field.setAccessible( true );
			final ISharedTextColors colors = (ISharedTextColors)field.get( this );
			return colors != null ? colors.getColor( rgb ) : null;
		}
		catch( final ReflectiveOperationException e )
		{
			return null;
		}
	}
}
