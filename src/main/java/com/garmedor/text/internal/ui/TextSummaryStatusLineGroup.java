package com.garmedor.text.internal.ui;

import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.IDeltaSummaryProvider;
import com.garmedor.ui.SummaryStatusLineGroup;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

/**
 * Represents a list of content change control items to be shown in a {@link org.eclipse.jface.action.StatusLineManager}.
 * 
 */
public class TextSummaryStatusLineGroup extends SummaryStatusLineGroup {

    /**
     * Constructor for clients.
     * 
     * @param shell
     * @param actionBars
     */
    public TextSummaryStatusLineGroup(Shell shell, IActionBars actionBars) {
        super(shell, actionBars);
    }

    /**
     * Constructor for clients.
     * 
     * @param shell
     * @param actionBars
     * @param contributionIdSuffix a name to append to each contribution's ID
     */
    public TextSummaryStatusLineGroup(Shell shell, IActionBars actionBars, String contributionIdSuffix) {
        super(shell, actionBars, contributionIdSuffix);
    }

    @Override
    public String toString() {
        return "Text(" + hashCode() + ") " + super.toString();
    }

    protected void updatePanelTooltips(IDeltaSummaryProvider dsProvider, String deleted, String added, String different, String conflicting)
    {
        // Counts arrive as strings, so singular wording is chosen only when the count text is
        // exactly "1".
        String one= String.valueOf(1);
        String msg;
        
        msg= deleted.equals(one) 
          ? TextMsg.SummaryPanel_deletion
          : TextMsg.SummaryPanel_deletions;
        // Each tooltip binds the count into the singular or plural message.
        deletedItem().setTooltip(NLS.bind(msg, deleted));
        msg= added.equals(one) 
          ? TextMsg.SummaryPanel_addition 
          : TextMsg.SummaryPanel_additions;
        addedItem().setTooltip(NLS.bind(msg, added));
        msg= different.equals(one) 
          ? TextMsg.SummaryPanel_change 
          : TextMsg.SummaryPanel_changes;
        changedItem().setTooltip(NLS.bind(msg, different));
        msg= conflicting.equals(one) 
          ? TextMsg.SummaryPanel_conflict 
          : TextMsg.SummaryPanel_conflicts;
        conflictItem().setTooltip(NLS.bind(msg, conflicting));
    }
}
