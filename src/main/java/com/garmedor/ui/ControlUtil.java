package com.garmedor.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Helpers for SWT controls and events.
 */
public final class ControlUtil {

    private ControlUtil() {
    }

    /**
     * A copy of {@code event} addressed to {@code target}: its widget is {@code target} and its
     * x/y are mapped from the source control's coordinates into {@code target}'s.
     */
    public static Event translateEvent(Event event, Control target) {
        // Fields not copied here, such as item and text, keep the defaults of a new Event.
        Event e = new Event();
        e.display = event.display;
        e.widget = target;
        e.type = event.type;
        e.time = event.time;
        e.detail = event.detail;
        e.button = event.button;
        e.count = event.count;
        e.stateMask = event.stateMask;
        e.character = event.character;
        e.keyCode = event.keyCode;
        e.keyLocation = event.keyLocation;
        e.doit = event.doit;
        e.width = event.width;
        e.height = event.height;
        e.x = event.x;
        e.y = event.y;
        // Coordinates are mapped only when the source is a Control other than the target;
        // otherwise they are copied as they are.
        if (event.widget instanceof Control && event.widget != target) {
            Point pt = target.getDisplay().map((Control) event.widget, target, event.x, event.y);
            e.x = pt.x;
            e.y = pt.y;
        }
        return e;
    }

    /**
     * The direct children of {@code parent} that are instances of {@code type}.
     */
    public static Control[] getChildren(Composite parent, Class<?> type) {
        List<Control> result = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                result.add(child);
            }
        }
        // Children keep the parent's order; the array is empty when none match.
        return result.toArray(new Control[result.size()]);
    }
}
