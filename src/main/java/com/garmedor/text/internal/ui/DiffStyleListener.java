/*
 * Computes inline highlight styles for one diff and writes them back into the event.
 * internalDiffGetStyle builds one StyleRange per inline diff that has a position in the event's
 * role. diffGetStyle then turns that list into the event's styles array plus a flat start/length
 * array.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.Role;
import com.garmedor.differencer.range.Diff;
import com.garmedor.text.ui.TextDiffView;
import com.garmedor.ui.DiffPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.Position;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

public class DiffStyleListener implements IDiffStyleListener
{
  @Override
  public void diffGetStyle( DiffStyleEvent e )
  {
    List<StyleRange> lnStyles = internalDiffGetStyle( e );
    // With no inline diffs, the event's styles and ranges are left unset.
    if( lnStyles == null )
      return;

    final int styleCount = lnStyles.size();
    StyleRange[] styles = lnStyles.toArray( new StyleRange[ styleCount ] );

    // Two entries per style; e.g. styles at (5, 3) and (12, 4) give [5, 3, 12, 4].
    int[] ranges = new int[ 2 * styleCount ];
    for( int sx = 0, rx = 0; sx < styleCount; ++sx )
    {
      StyleRange style = styles[ sx ];
      ranges[ rx++ ] = style.start;
      ranges[ rx++ ] = style.length;
    }

    e.styles = styles;
    e.ranges = ranges;
  }

  private List<StyleRange> internalDiffGetStyle( DiffStyleEvent e )
  {
    Collection<Diff> diffs = e.diff.getInlineDiffs();
    if( diffs == null )
      return null;

    Role role = e.role;
    TextDiffView tdView = (TextDiffView)e.getSource();

    List<StyleRange> styles = new ArrayList<StyleRange>();

    for( Diff diff: diffs )
    {
      StyleRange style = new StyleRange();

      // The inline diff's FG colour becomes the background of its range.
      Color bg = tdView.diffColor().colorFromRgb( tdView.getColor( diff, DiffPart.FG ) );
      // The ancestor pane is always painted; other panes leave the background null when the view
      // says to skip painting the enclosing base diff.
      if( role == Role.ANCESTOR )
      {
        style.background = bg;
      }
      else
      {
        style.background = tdView.shouldSkipDiffPaint( role, diff.baseDiff() )
            ? null
            : bg;
      }

      // Inline diffs with no position in this role get no style.
      Position pos = diff.getPosition( role );
      if( pos != null )
      {
        style.length = pos.length;
        style.start = pos.offset;

        styles.add( style );
      }
    }
    return styles;
  }
}
