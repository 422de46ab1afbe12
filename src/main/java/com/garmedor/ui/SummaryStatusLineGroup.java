package com.garmedor.ui;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

/**
 * The counts of deleted, added, changed and conflicting deltas, shown as four items in the status
 * line of the editor's action bars.
 */
public class SummaryStatusLineGroup {

    /**
     * One count in the status line.
     */
    public static class Item {

        /**
         * Callers can only set the tool tip; the group alone sets the text.
         */
        private final StatusLineContributionItem item;

        Item(String id) {
            // Visible from the start, with room for 6 characters.
            item = new StatusLineContributionItem(id, true, 6);
        }

        public void setTooltip(String tooltip) {
            item.setToolTipText(tooltip);
        }
    }

    private final IStatusLineManager statusLine;
    private final Item deleted;
    private final Item added;
    private final Item changed;
    private final Item conflict;

    public SummaryStatusLineGroup(Shell shell, IActionBars actionBars) {
        this(shell, actionBars, "");
    }

    /**
     * @param contributionIdSuffix appended to the id of each item, so that several groups can share
     *            a status line
     */
    public SummaryStatusLineGroup(Shell shell, IActionBars actionBars, String contributionIdSuffix) {
        statusLine = actionBars.getStatusLineManager();
        // Ids are the class name plus the kind plus the suffix, so two groups on one status line
        // need different suffixes.
        String prefix = SummaryStatusLineGroup.class.getName() + ".";
        deleted = add(prefix + "deleted" + contributionIdSuffix);
        added = add(prefix + "added" + contributionIdSuffix);
        changed = add(prefix + "changed" + contributionIdSuffix);
        conflict = add(prefix + "conflict" + contributionIdSuffix);
        // Forces the status line to lay itself out again so the new items appear.
        statusLine.update(true);
    }

    private Item add(String id) {
        Item item = new Item(id);
        statusLine.add(item.item);
        return item;
    }

    public Item deletedItem() {
        return deleted;
    }

    public Item addedItem() {
        return added;
    }

    public Item changedItem() {
        return changed;
    }

    public Item conflictItem() {
        return conflict;
    }

    /**
     * Shows the counts of {@code dsProvider}.
     */
    public void update(IDeltaSummaryProvider dsProvider) {
        String strDeleted = String.valueOf(dsProvider.deletedCount());
        String strAdded = String.valueOf(dsProvider.addedCount());
        String strChanged = String.valueOf(dsProvider.changedCount());
        String strConflict = String.valueOf(dsProvider.conflictCount());
        // A sign marks each count: 3 deleted deltas show as "-3", 2 conflicts as "!2".
        deleted.item.setText("-" + strDeleted);
        added.item.setText("+" + strAdded);
        changed.item.setText("~" + strChanged);
        conflict.item.setText("!" + strConflict);
        // The tool tips get the bare counts, without the signs.
        updatePanelTooltips(dsProvider, strDeleted, strAdded, strChanged, strConflict);
        statusLine.update(true);
    }

    /**
     * Sets the tool tips of the items from the counts; this one sets none.
     */
    protected void updatePanelTooltips(IDeltaSummaryProvider dsProvider, String deleted, String added,
            String different, String conflicting) {
    }

    /**
     * Takes the items out of the status line.
     */
    public void dispose() {
        // Each item is both removed and disposed. The final update makes the status line drop
        // them.
        for (Item item : new Item[] {deleted, added, changed, conflict}) {
            statusLine.remove(item.item);
            item.item.dispose();
        }
        statusLine.update(true);
    }
}
