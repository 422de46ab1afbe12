package com.garmedor.ui;

/**
 * Told when the deltas of a comparison or the selected delta change.
 */
public interface IDeltaListener {

    /**
     * The list of deltas has changed, e.g. after a comparison.
     */
    void deltasChanged();

    /**
     * Another delta has been selected.
     *
     * @param reveal whether the views should scroll the selected delta into sight
     */
    void selectionChanged(boolean reveal);
}
