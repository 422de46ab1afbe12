package com.garmedor.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates the comparison view for one type of document.
 */
public abstract class ViewFactory {

    /**
     * Creates a comparison view in {@code parent}.
     *
     * @param viewIx the index of the view's triad of documents in the delta doc
     */
    public abstract DeltaView createDiffView(Composite parent, int viewIx);
}
