/*
 * Meets the ViewerFactory hook by building a new TextMergeViewer on the given parent on each call.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.ui.ViewerFactory;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class TextMergeViewerFactory extends ViewerFactory
{
	@Override
	public Viewer createViewer( final Composite parent )
	{
		return new TextMergeViewer( parent );
	}
}
