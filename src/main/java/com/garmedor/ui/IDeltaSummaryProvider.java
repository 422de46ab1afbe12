package com.garmedor.ui;

/**
 * Counts the deltas of a comparison by kind, for the summary in the status line.
 */
public interface IDeltaSummaryProvider {

    /**
     * One count per kind of delta, shown together in the status line summary.
     */
    int deletedCount();

    int addedCount();

    int changedCount();

    int conflictCount();
}
