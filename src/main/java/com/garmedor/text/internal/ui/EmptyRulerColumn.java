/*
 * Supplies a fixed-width, blank vertical ruler column: an empty canvas colored like the text
 * widget's background that ignores any annotation model.
 */
package com.garmedor.text.internal.ui;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EmptyRulerColumn implements IVerticalRulerColumn {
	/**
	 * Width in pixels reported to the composite ruler.
	 */
	private static final int WIDTH = 10;
    private ITextViewer textViewer;
    private Control control;
    
    @Override
    public void setModel(IAnnotationModel model) {
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }
   
    /**
     * Must run before redraw or setFont, which use the canvas created here; the background is
     * copied once, so later changes to the widget's background are not followed.
     */
    @Override
    public Control createControl(CompositeRuler parentRuler, Composite parentControl) {
        textViewer = parentRuler.getTextViewer();
        control = new Canvas(parentControl, SWT.NONE);
        control.setBackground(textViewer.getTextWidget().getBackground());
        return control;
    }
    

    @Override
    public Control getControl() {
        return control;
    }

    @Override
    public void redraw() {
        control.redraw();
    }
   
    @Override
    public void setFont(Font font) {
        control.setFont(font);
    }
}
