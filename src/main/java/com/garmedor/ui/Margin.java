package com.garmedor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * The narrow strip on the outer side of a pane, on which subclasses mark the pane's deltas.
 */
public class Margin extends Canvas {

    /** The width the layout gives a margin. */
    public static final int WIDTH = 4;

    public Margin(Composite parent) {
        // NO_BACKGROUND because paint fills every damaged area itself; DOUBLE_BUFFERED keeps
        // repaints from flickering.
        super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
        addPaintListener(this::paint);
    }

    /**
     * Paints the margin; this one only fills it with the parent's background.
     */
    protected void paint(PaintEvent e) {
        e.gc.setBackground(getParent().getBackground());
        // Only the damaged area given by the event is filled.
        e.gc.fillRectangle(e.x, e.y, e.width, e.height);
    }
}
