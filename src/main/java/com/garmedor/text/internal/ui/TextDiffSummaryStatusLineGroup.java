/*
 * Sets the status-line tooltips for the deletion, addition, difference and conflict counts. Each
 * count picks a singular or plural message and is bound into it.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.text.internal.Msg;
import com.garmedor.ui.DiffSummaryStatusLineGroup;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

public class TextDiffSummaryStatusLineGroup
    extends DiffSummaryStatusLineGroup
{

  public TextDiffSummaryStatusLineGroup( Shell shell, IActionBars bars )
  {
    super( shell, bars );
  }

  @Override
  protected void updatePanelTooltips( String deletions, String additions,
      String diff, String conflict )
  {
    // Counts arrive as strings, so only the exact text "1" picks the singular; e.g. "0" or "12"
    // pick the plural message.
    String one = String.valueOf( 1 );
    String msg = deletions.equals( one )
        ? Msg.SummaryPanel_deletion
        : Msg.SummaryPanel_deletions;
    // NLS.bind puts the count in place of the message's first argument.
    lblDeleted.setTooltip( NLS.bind( msg, deletions ) );

    msg =
        additions.equals( one )
            ? Msg.SummaryPanel_addition
            : Msg.SummaryPanel_additions;
    lblAdded.setTooltip( NLS.bind( msg, additions ) );

    msg = diff.equals( one ) ? Msg.SummaryPanel_diff : Msg.SummaryPanel_diffs;
    lblDifferent.setTooltip( NLS.bind( msg, diff ) );

    msg =
        conflict.equals( one )
            ? Msg.SummaryPanel_conflict
            : Msg.SummaryPanel_conflicts;
    lblConflict.setTooltip( NLS.bind( msg, conflict ) );
  }

}
