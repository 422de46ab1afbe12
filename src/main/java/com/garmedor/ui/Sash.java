package com.garmedor.ui;

import com.norvabex.ui.Direction;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The bar between two panes. Dragging it with the mouse moves the border between the panes;
 * subclasses paint on it, e.g. the connections between the panes' deltas.
 */
public class Sash extends Canvas {

    /**
     * Drag state: a drag starts only with button 1 pressed on this sash itself. Each move with
     * button 1 held passes on the change in x since the last event. Any other event ends the drag.
     */
    private final DeltaView view;
    /** The x of the mouse, in display coordinates, while the sash is dragged; else -1. */
    private int dragX = -1;

    private final Listener onMouse = new Listener() {
        @Override
        public void handleEvent(Event e) {
            switch (e.type) {
                case SWT.MouseDown:
                    if (e.button == 1 && e.widget == Sash.this) {
                        // Display coordinates, because the sash moves while it is dragged and its
                        // own coordinates would shift under the mouse.
                        dragX = toDisplay(e.x, e.y).x;
                    }
                    break;
                case SWT.MouseMove:
                    if (dragX >= 0 && (e.stateMask & SWT.BUTTON1) != 0) {
                        int x = toDisplay(e.x, e.y).x;
                        // The step is relative to the last event: from 200 to 205 the sash moves
                        // 5, and the next move counts from 205.
                        view.moveSash(Sash.this, x - dragX);
                        dragX = x;
                    }
                    break;
                default:
                    // MouseUp is the only other type registered, so releasing any button ends the
                    // drag.
                    dragX = -1;
                    break;
            }
        }
    };

    /**
     * @param direction the directions the sash can be dragged in
     * @param first whether the sash is the first of the view's sashes
     * @param buddy a sash that moves together with this one, or null
     */
    public Sash(Composite parent, int style, DeltaView view, EnumSet<Direction> direction, boolean first, Sash buddy) {
        // Double buffering keeps the repaints during a drag from flickering.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.view = view;
        // Only a horizontal sash gets the resize cursor; otherwise the default cursor stays.
        if (direction.contains(Direction.HORIZONTAL)) {
            setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
        }
        addPaintListener(this::paint);
        addListener(SWT.MouseDown, onMouse);
        addListener(SWT.MouseMove, onMouse);
        addListener(SWT.MouseUp, onMouse);
    }

    /**
     * The sash's width in pixels.
     */
    public int width() {
        // The client area, which leaves out any border of the canvas.
        return getClientArea().width;
    }

    /**
     * Paints the sash; this one fills it with its background.
     */
    protected void paint(PaintEvent e) {
        e.gc.setBackground(getBackground());
        e.gc.fillRectangle(e.x, e.y, e.width, e.height);
    }
}
