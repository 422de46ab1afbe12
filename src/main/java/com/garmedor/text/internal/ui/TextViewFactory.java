/*
 * Plugs text delta views into the view factory hook, building one for a given parent composite and
 * view index.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * Factory for text delta views.
 */
public class TextViewFactory extends ViewFactory
{

    /* (non-Javadoc)
     * @see com.garmedor.ui.ViewFactory#createDiffView(org.eclipse.swt.widgets.Composite, int)
     */
    @Override
    public TextDeltaView createDiffView(Composite parent, int viewIx) {
        // Each call builds a fresh view, passing the index on unchanged.
        return new TextDeltaView(parent, viewIx);
    }
}
