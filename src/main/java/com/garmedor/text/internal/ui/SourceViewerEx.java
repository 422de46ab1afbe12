/*
 * Source viewer for one role of a text diff view. It paints diff backgrounds per line, draws
 * overlay arrows on its ruler and text, and turns merge key shortcuts into merges through the
 * view's controller. Its text widget funnels its own line-background listener and any cursor-line
 * painter into one ShortCircuitingLineBackgroundListener, whose null colour follows the widget
 * background.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.differencer.range.Diff;
import com.garmedor.text.ui.TextDiffController;
import com.garmedor.text.ui.TextDiffView;
import com.garmedor.ui.DiffPart;
import com.garmedor.ui.actions.MergeOperation;
import com.norvabex.swt.KeyHelper;

import org.eclipse.jface.text.CursorLinePainter;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerExtension;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

@SuppressWarnings( "nls" )
public class SourceViewerEx extends SourceViewer
{
  private TextDiffView tdView;
  private final Role role;

  public SourceViewerEx( Composite parent, IVerticalRuler vruler,
      int styles, TextDiffView view, Role role )
  {
    // A missing ruler becomes a CompositeRuler, and styles 0 becomes vertical plus horizontal
    // scrolling.
    super( parent, (vruler == null) ? new CompositeRuler() : vruler,
        (styles == 0) ? (SWT.V_SCROLL | SWT.H_SCROLL) : styles );

    this.tdView = view;
    this.role = role;

    // The ruler gets an arrow only when its control is a Composite; the text widget always gets
    // one.
    if( (vruler = getVerticalRuler()) != null )
    {
      Control ca = vruler.getControl();

      if( ca instanceof Composite )
      {
        view.createOverlayArrow( this, (Composite)ca, 0, -1, false );
      }
    }

    view.createOverlayArrow( this, getTextWidget(), -1, -1, true );

    boolean mustWrap = view.getInput().preferences()
        .getBoolean( PrefKey.T_WRAP_LINES.toString() );
    getTextWidget().setWordWrap( true );
    if( !mustWrap )
      getTextWidget().setWordWrap( mustWrap );
  }

  public boolean isHScrollbarVisible()
  {
    // Reports a horizontal scrollbar whenever the ruler's height differs from the whole viewer
    // control's height.
    Control ctlVRuler = getVerticalRuler().getControl();

    if( ctlVRuler.getSize().y != getControl().getSize().y )
    {
      return true;
    }
    return false;
  }

  public SourceViewerEx( Composite parent, Role role, TextDiffView view )
  {
    this( parent, null, 0, view, role );
  }

  @Override
  protected StyledText createTextWidget( Composite parent, int styles )
  {
    final LineBackgroundListener onLineBg = new LineBackgroundListener()
    {
      @Override
      public void lineGetBackground( LineBackgroundEvent e )
      {
        SourceViewerEx.this.handleLineGetBackground( e );
      }
    };

    StyledText stText = new StyledText( parent, styles )
    {
      private ShortCircuitingLineBackgroundListener _onLineBg;

      public void addLineBackgroundListener( LineBackgroundListener listener )
      {
        // The viewer's own listener and any CursorLinePainter go into one composite listener
        // registered once on the widget; all other listeners attach directly.
        boolean cursor = listener instanceof CursorLinePainter;
        if( listener != onLineBg && !cursor )
        {
          super.addLineBackgroundListener( listener );
        }
        else
        {
          // Diff and cursor line backgrounds share one short-circuiting
          // listener.
          if( _onLineBg == null )
          {
            _onLineBg = new ShortCircuitingLineBackgroundListener();
            // The composite starts with the widget's current background as its null colour, and
            // setBackground below keeps it in step.
            _onLineBg.setNullColor( getBackground() );
            _onLineBg.addLineBackgroundListener( listener );
            _onLineBg.addLineBackgroundListener( onLineBg );

            super.addLineBackgroundListener( _onLineBg );
          }
          else
          {
            _onLineBg.addLineBackgroundListener( listener );
          }
        }
      }

      private boolean noMouseWheel = true;

      public void addListener( int eventType, Listener listener )
      {
        // The first mouse wheel listener is not attached.
        if( eventType == SWT.MouseWheel && noMouseWheel )
        {
          noMouseWheel = false;
        }
        else
        {
          super.addListener( eventType, listener );
        }
      }

      public void removeLineBackgroundListener( LineBackgroundListener listener )
      {
        boolean cursor = listener instanceof CursorLinePainter;
        if( listener != onLineBg && !cursor )
        {
          super.removeLineBackgroundListener( listener );
        }
        else if( _onLineBg != null )
        {
          _onLineBg.removeLineBackgroundListener( listener );
          // A composite with no listeners left is detached and dropped, so a later add builds a
          // new one.
          if( _onLineBg.getLineBackgroundListenerCount() == 0 )
          {
            super.removeLineBackgroundListener( _onLineBg );
            _onLineBg = null;
          }
        }
      }

      public void setBackground( Color color )
      {
        super.setBackground( color );
        if( _onLineBg != null )
        {
          _onLineBg.setNullColor( getBackground() );
        }
      }
    };

    // Goes through the override above, so the diff background listener lands in the composite.
    stText.addLineBackgroundListener( onLineBg );
    stText.addKeyListener( new KeyAdapter()
    {
      public void keyPressed( KeyEvent event )
      {
        SourceViewerEx.this.handleKeyDown( event );
      }
    } );

    return stText;
  }

  @Override
  protected void handleDispose()
  {
    super.handleDispose();
    tdView = null;
  }

  /**
   * Maps Ctrl+H to ADD, Ctrl+Shift+H to DELETE and Ctrl+G to REPLACE, then merges from this
   * viewer's role into a destination role; other keys do nothing.
   */
  private void handleKeyDown( KeyEvent e )
  {
    final MergeOperation op;

    switch( e.keyCode )
    {
      case 'h':
      {
        op = KeyHelper.hasMask( e, SWT.CTRL | SWT.SHIFT )
            ? MergeOperation.DELETE
            : KeyHelper.hasMask( e, SWT.CTRL ) ? MergeOperation.ADD : null;
        break;
      }
      case 'g':
      {
        op = KeyHelper.hasMask( e, SWT.CTRL )
            ? MergeOperation.REPLACE
            : null;
        break;
      }
      default:
        op = null;
        return;
    }

    if( op != null )
    {
      Role dstRole;
      // Three-way with orientation HORIZONTAL|VERTICAL: the two sides merge into each other;
      // otherwise either side merges into the ancestor, and the ancestor viewer does nothing in
      // both layouts. Two-way: FIRST merges into SECOND and any other role into FIRST.
      if( tdView.isThreeWay() )
      {
        if( (SWT.HORIZONTAL | SWT.VERTICAL) == tdView.getOrientation() )
        {
          if( Role.FIRST == role )
          {
            dstRole = Role.SECOND;
          }
          else if( Role.SECOND == role )
          {
            dstRole = Role.FIRST;
          }
          else
          {
            return;
          }
        }
        else
        {
          if( Role.FIRST != role && Role.SECOND != role )
          {
            return;
          }
          dstRole = Role.ANCESTOR;
        }
      }
      else
      {
        if( Role.FIRST == role )
        {
          dstRole = Role.SECOND;
        }
        else
        {
          dstRole = Role.FIRST;
        }
      }

      TextDiffController _tdCtl = (TextDiffController)tdView.controller();
      _tdCtl.mergeDiff( role, dstRole, op );
    }
  }

  protected void handleLineGetBackground( LineBackgroundEvent e )
  {
    // The diff is looked up at the line's start offset as a zero-length range.
    Diff diff = tdView.getHitDiff( this, e.lineOffset, e.lineOffset );

    // Lines outside any diff, or whose diff the view skips for this role, get the widget
    // background.
    if( diff == null || tdView.shouldSkipDiffPaint( role, diff ) )
    {
      e.lineBackground = getTextWidget().getBackground();
      return;
    }

    Color dBg = tdView.diffColor()
      .colorFromRgb( tdView.getColor( diff, DiffPart.BG ) );
    assert dBg != null;
    e.lineBackground = dBg;
  }

  public void redraw()
  {
    getControl().redraw();
  }

  public Role role()
  {
    return role;
  }

  /**
   * Applies the font to the text widget and, when it supports it, the ruler, then lays out the
   * control again so sizes follow the new font.
   */
  public void setFont( Font font )
  {
    StyledText textWidget = getTextWidget();
    if( textWidget != null )
    {
      textWidget.setFont( font );
    }
    IVerticalRuler ruler = getVerticalRuler();
    if( ruler instanceof IVerticalRulerExtension )
    {
      ((IVerticalRulerExtension)ruler).setFont( font );
    }
    Control control = getControl();
    if( control instanceof Composite )
    {
      ((Composite)control).layout();
    }
  }
}
