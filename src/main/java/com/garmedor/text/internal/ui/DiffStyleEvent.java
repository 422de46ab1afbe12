package com.garmedor.text.internal.ui;

import com.garmedor.Role;
import com.garmedor.differencer.range.Diff;
import com.garmedor.text.ui.TextDiffView;

import java.util.EventObject;

import org.eclipse.swt.custom.StyleRange;

public class DiffStyleEvent extends EventObject
{
  private static final long serialVersionUID = 1616168489987159257L;

  // In
  final public Diff diff;
  final public Role role;

  // Out
  /** Start and length pairs of the styles. */
  public int[] ranges;

  /**
   * StyleRanges, start and length in fully qualified document start.
   */
  public StyleRange[] styles;

  /**
   * The source of the event is the view, and listeners cast it back to TextDiffView.
   */
  public DiffStyleEvent( TextDiffView tdView, Diff diff, Role role )
  {
    super( tdView );

    this.diff = diff;
    this.role = role;
  }
}
