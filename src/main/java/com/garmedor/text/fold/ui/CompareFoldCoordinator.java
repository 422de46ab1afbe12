/*
 * Turns a fold build result into one collapsed projection annotation per role for each span,
 * installs them in the viewers' annotation models, and keeps a span's annotations in the same
 * collapse state across panes. Viewers must be registered with setViewer before apply, because
 * collectSpan looks up each region's viewer by role. apply first removes everything it placed
 * before, then batches additions per model and attaches one shared listener to each model that
 * accepted them. When one annotation is toggled, the listener finds its span through the identity
 * maps and marks the sibling annotations to match, while the propagating flag keeps those
 * follow-up changes from being mirrored again.
 */
package com.garmedor.text.fold.ui;

import com.garmedor.script.Role;
import com.garmedor.text.fold.FoldBuildResult;
import com.garmedor.text.fold.FoldRegion;
import com.garmedor.text.fold.FoldSpan;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;

/** Owns projection annotations for aligned regions and mirrors collapse state across panes. */
public final class CompareFoldCoordinator
{
	/**
	 * One listener instance is shared by every model, so adding and removing it match by identity.
	 */
	private final IAnnotationModelListener modelListener = new FoldSyncListener();
	private final Map<Role, ProjectionViewer> viewers = new EnumMap<>( Role.class );
	/**
	 * Insertion-ordered map from each span to its per-role annotations; mirrorCollapseState reads
	 * the siblings from here.
	 */
	private final Map<FoldSpan, Map<Role, ProjectionAnnotation>> spanAnnotations = new LinkedHashMap<>();
	/**
	 * Keyed by object identity so the annotations reported in model events map back to the exact
	 * instances created here.
	 */
	private final Map<ProjectionAnnotation, FoldSpan> annotationToSpan = new IdentityHashMap<>();
	/**
	 * Records the model each annotation was added to; clearAnnotations groups removals by it.
	 */
	private final Map<ProjectionAnnotation, ProjectionAnnotationModel> annotationToModel = new IdentityHashMap<>();
	/**
	 * Used as an identity set of the models that currently carry modelListener.
	 */
	private final Map<ProjectionAnnotationModel, Boolean> listenedModels = new IdentityHashMap<>();
	/**
	 * True while this class itself changes annotation models, so the resulting change events are
	 * ignored instead of being mirrored back.
	 */
	private boolean propagating = false;
	private Runnable foldStateChangedListener;

	public void setViewer( final Role role, final ProjectionViewer viewer )
	{
		viewers.put( role, viewer );
	}

	public void setFoldStateChangedListener( final Runnable listener )
	{
		foldStateChangedListener = listener;
	}

	/**
	 * Replaces every annotation made earlier with new ones built from result; a null or empty
	 * result leaves the panes with no coordinated folds. Span i is paired with
	 * result.regionsAt(i), and all annotations are collected before any model is touched so each
	 * model gets a single replaceAnnotations call.
	 */
	public void apply( final FoldBuildResult result )
	{
		clearAnnotations();
		if( result == null || result.isEmpty() )
		{
			return;
		}

		final Map<ProjectionAnnotationModel, Map<Annotation, Position>> addByModel = new IdentityHashMap<>();
		for( int i = 0; i < result.size(); i++ )
		{
			final FoldSpan span = result.spans().get( i );
			collectSpan( span, result.regionsAt( i ), addByModel );
		}

		for( final Map.Entry<ProjectionAnnotationModel, Map<Annotation, Position>> entry : addByModel.entrySet() )
		{
			final ProjectionAnnotationModel model = entry.getKey();
			try
			{
				model.replaceAnnotations( null, entry.getValue() );
			}
			catch( final Exception e )
			{
				// A model that rejects the batch gets no listener, but its annotations are already
				// recorded in the maps, so a later clear still tries to remove them.
				continue;
			}
			installListener( model );
		}
	}

	public void clear()
	{
		clearAnnotations();
	}

	/**
	 * After dispose, apply finds no viewers and adds nothing until setViewer is called again.
	 */
	public void dispose()
	{
		clearAnnotations();
		viewers.clear();
		foldStateChangedListener = null;
	}

	/**
	 * All or nothing per span: if any region has no registered viewer, its viewer has no
	 * projection model, or its lines fall outside the document, the method returns before touching
	 * the shared maps and the span gets no annotation in any pane. Example: two regions whose
	 * second role has no viewer produce nothing, even though the first was valid.
	 */
	private void collectSpan( final FoldSpan span, final List<FoldRegion> regions,
		final Map<ProjectionAnnotationModel, Map<Annotation, Position>> addByModel )
	{
		final Map<Role, ProjectionAnnotation> perRole = new EnumMap<>( Role.class );
		final Map<ProjectionAnnotation, ProjectionAnnotationModel> localModelMap = new IdentityHashMap<>();
		final Map<ProjectionAnnotation, Position> localPosMap = new IdentityHashMap<>();

		for( final FoldRegion region : regions )
		{
			final ProjectionViewer viewer = viewers.get( region.role );
			if( viewer == null )
			{
				return;
			}
			final ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
			if( model == null )
			{
				return;
			}
			final IDocument doc = viewer.getDocument();
			final Position pos;
			try
			{
				pos = regionToPosition( doc, region );
			}
			catch( final BadLocationException e )
			{
				return;
			}
			// Created collapsed, so each aligned region starts folded.
			final ProjectionAnnotation ann = new ProjectionAnnotation( true );
			// If two regions share a role, only the last one's annotation is kept and added.
			perRole.put( region.role, ann );
			localModelMap.put( ann, model );
			localPosMap.put( ann, pos );
		}
		// Empty only when regions itself is empty.
		if( perRole.isEmpty() )
		{
			return;
		}

		spanAnnotations.put( span, perRole );
		for( final Map.Entry<Role, ProjectionAnnotation> e : perRole.entrySet() )
		{
			final ProjectionAnnotation ann = e.getValue();
			final ProjectionAnnotationModel model = localModelMap.get( ann );
			annotationToSpan.put( ann, span );
			annotationToModel.put( ann, model );
			addByModel.computeIfAbsent( model, k -> new HashMap<>() ).put( ann, localPosMap.get( ann ) );
		}
	}

	/**
	 * Removes every annotation this class added, one replaceAnnotations call per model, and
	 * detaches the listener from each of those models. propagating stays true during removal so
	 * the resulting events are not taken for fold toggles, and finally resets it even if something
	 * outside the guarded call throws.
	 */
	private void clearAnnotations()
	{
		if( annotationToModel.isEmpty() )
		{
			return;
		}
		propagating = true;
		try
		{
			final Map<ProjectionAnnotationModel, List<Annotation>> removeByModel = new IdentityHashMap<>();
			for( final Map.Entry<ProjectionAnnotation, ProjectionAnnotationModel> entry : annotationToModel.entrySet() )
			{
				removeByModel.computeIfAbsent( entry.getValue(), k -> new ArrayList<>() ).add( entry.getKey() );
			}
			for( final Map.Entry<ProjectionAnnotationModel, List<Annotation>> entry : removeByModel.entrySet() )
			{
				final ProjectionAnnotationModel model = entry.getKey();
				try
				{
					model.replaceAnnotations( entry.getValue().toArray( new Annotation[ 0 ] ), null );
				}
				catch( final Exception e )
				{
					// ignore
				}
				removeListener( model );
			}
		}
		finally
		{
			propagating = false;
		}
		// The maps are emptied even when a model refused the removal, so that removal is not
		// retried.
		spanAnnotations.clear();
		annotationToSpan.clear();
		annotationToModel.clear();
	}

	/**
	 * Only changed annotations are examined, since a collapse or expand arrives as a change;
	 * additions and removals are ignored, as are annotations this class did not create. Example:
	 * collapsing the left pane's annotation of span S marks the right pane's annotation of S
	 * collapsed and issues one modifyAnnotations for it; any event that call fires while
	 * propagating is true is dropped.
	 */
	private void onAnnotationModelChanged( final AnnotationModelEvent event )
	{
		if( propagating )
		{
			return;
		}
		final Annotation[] changed = event.getChangedAnnotations();
		if( changed == null )
		{
			return;
		}
		boolean mirrored = false;
		for( final Annotation ann : changed )
		{
			if( !( ann instanceof ProjectionAnnotation pa ) )
			{
				continue;
			}
			final FoldSpan span = annotationToSpan.get( pa );
			if( span == null )
			{
				continue;
			}
			// Fold toggle: mirror collapsed/expanded state to the other panes of the span.
			propagating = true;
			try
			{
				mirrorCollapseState( span, pa );
			}
			finally
			{
				propagating = false;
			}
			mirrored = true;
		}
		// Every known annotation in an event is mirrored, and listeners are notified once.
		if( mirrored )
		{
			notifyFoldStateChanged();
		}
	}

	/**
	 * Called at most once per event, after all mirroring, so the listener sees the final state of
	 * every pane.
	 */
	private void notifyFoldStateChanged()
	{
		final Runnable listener = foldStateChangedListener;
		if( listener != null )
		{
			listener.run();
		}
	}

	/**
	 * Copies the source's state onto each other annotation of the span that differs, and reports
	 * each one to its own model; annotations already in the target state are skipped, so no
	 * needless model events are fired.
	 */
	private void mirrorCollapseState( final FoldSpan span, final ProjectionAnnotation source )
	{
		final boolean collapsed = source.isCollapsed();
		final Map<Role, ProjectionAnnotation> perRole = spanAnnotations.get( span );
		if( perRole == null )
		{
			return;
		}
		for( final ProjectionAnnotation other : perRole.values() )
		{
			if( other == source || other.isCollapsed() == collapsed )
			{
				continue;
			}
			final ProjectionAnnotationModel model = annotationToModel.get( other );
			if( model == null )
			{
				continue;
			}
			if( collapsed )
			{
				other.markCollapsed();
			}
			else
			{
				other.markExpanded();
			}
			try
			{
				// Reported as a changed annotation so that model's listeners learn of the new
				// state; a failure is ignored and the remaining panes are still updated.
				model.modifyAnnotations( null, null, new Annotation[] { other } );
			}
			catch( final Exception e )
			{
				// ignore
			}
		}
	}

	/**
	 * Adds the listener at most once per model, however often apply reaches it.
	 */
	private void installListener( final ProjectionAnnotationModel model )
	{
		if( !listenedModels.containsKey( model ) )
		{
			listenedModels.put( model, Boolean.TRUE );
			model.addAnnotationModelListener( modelListener );
		}
	}

	/**
	 * Removes only when installed here, so models never given the listener are left alone.
	 */
	private void removeListener( final ProjectionAnnotationModel model )
	{
		if( listenedModels.remove( model ) != null )
		{
			model.removeAnnotationModelListener( modelListener );
		}
	}

	/**
	 * Maps a zero-based start line and an exclusive end line to a character range from the start
	 * of startLine to the start of endLine, or to the document end when endLine is at or past the
	 * line count. Example: startLine 2 and endLine 5, whose lines begin at offsets 20 and 50, give
	 * Position(20, 30). A startLine outside the document throws BadLocationException, which makes
	 * collectSpan skip the span.
	 */
	private static Position regionToPosition( final IDocument doc, final FoldRegion region )
		throws BadLocationException
	{
		final int startOffset = doc.getLineOffset( region.startLine );
		final int endOffset;
		if( region.endLine >= doc.getNumberOfLines() )
		{
			endOffset = doc.getLength();
		}
		else
		{
			endOffset = doc.getLineOffset( region.endLine );
		}
		return new Position( startOffset, endOffset - startOffset );
	}

	/**
	 * Only the event form carries the changed annotations needed for mirroring, so the plain
	 * modelChanged does nothing.
	 */
	private final class FoldSyncListener
		implements IAnnotationModelListener, IAnnotationModelListenerExtension
	{
		@Override
		public void modelChanged( final IAnnotationModel model )
		{
		}

		@Override
		public void modelChanged( final AnnotationModelEvent event )
		{
			onAnnotationModelChanged( event );
		}
	}
}
