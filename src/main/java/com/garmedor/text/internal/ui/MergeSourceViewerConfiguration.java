/*
 * Gives merge viewers one auto-edit strategy, a LineDelimiterStrategy built lazily from the owning
 * view's session or global preferences. The same strategy is returned on every later call until
 * dispose releases it. Only the default content type is configured.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.text.internal.LineDelimiterStrategy;
import com.garmedor.text.ui.TextDiffView;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class MergeSourceViewerConfiguration
    extends TextSourceViewerConfiguration
{
  private final TextDiffView owner;

  public MergeSourceViewerConfiguration( TextDiffView owner,
      IPreferenceStore preferenceStore )
  {
    super( preferenceStore );

    this.owner = owner;
  }

  private LineDelimiterStrategy ldStrategy;

  public void dispose()
  {
    if( ldStrategy != null )
    {
      ldStrategy.dispose();
      // Clearing the field makes a later getAutoEditStrategies call build a fresh strategy instead
      // of returning the disposed one.
      ldStrategy = null;
    }
  }

  @Override
  public IAutoEditStrategy[] getAutoEditStrategies(
      ISourceViewer sourceViewer, String contentType )
  {
    if( ldStrategy == null )
    {
      ldStrategy = LineDelimiterStrategy.createInstance( owner
          .getSessionOrGlobalPrefs() );
    }

    return new IAutoEditStrategy[] { ldStrategy };
  }

  @Override
  public String[] getConfiguredContentTypes( ISourceViewer v )
  {
    return new String[] { IDocument.DEFAULT_CONTENT_TYPE };
  }
}
