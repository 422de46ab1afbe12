package com.garmedor.text.internal.ui;

import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaViewLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Layout for a {@link TextDeltaView} with an inspector strip at the bottom.
 * 
 */
public class TextViewLayout extends DeltaViewLayout {
    /**
     * @param owner The text delta view being laid out.
     */
    public TextViewLayout(TextDeltaView owner) {
        super(owner);
    }

    /**
     * Same as {@link #dView} field, with proper type.
     * @return {@link #dView}
     */
    private TextDeltaView textView() {
        // The cast holds because the constructor only accepts a TextDeltaView.
        return (TextDeltaView) dView;
    }

    /**
     * @param clientWidth Client width
     * @return  height of the inspector strip or 0 if there is no visible strip.
     */
    protected int computeBottomInset(int clientWidth) {
        Composite strip= textView().inspectorStrip();
        // A missing, disposed or hidden strip takes no space, so the view gets the full height.
        if (strip == null || strip.isDisposed() || !strip.getVisible())
            return 0;
        // Height is measured at the client width so wrapped content in the strip gets its real
        // height.
        return strip.computeSize(clientWidth, SWT.DEFAULT).y;
    }

    /**
     * Assigns the bottom inset bounds to the {@link TextDeltaView}s inspector strip if it exists and shows it.
     * @param rcInset Bounds of the bottom inset
     */
    protected void layoutBottomInset(Rectangle rcInset) {
        Composite strip= textView().inspectorStrip();
        // Visibility is not checked here; a strip given bounds is always made visible.
        if (strip == null || strip.isDisposed())
            return;
        strip.setBounds(rcInset);
        strip.setVisible(true);
    }
}
