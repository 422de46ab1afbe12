package com.garmedor.ui;

import com.garmedor.Delta;
import com.garmedor.differencer.range.DiffRange;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * The overview strip beside the panes: a marker for every delta, placed and sized by its share
 * of the whole comparison. Clicking a marker selects its delta; hovering shows its text.
 */
public abstract class BirdsEye extends Canvas {

    /** The width the layout gives the strip. */
    public static final int WIDTH = 14;
    /** The smallest height a marker is drawn with, so that one-line deltas stay visible. */
    private static final int MIN_MARKER_HEIGHT = 2;
    /** The space above the first marker. */
    private static final int TOP = 1;

    /**
     * A marker on the strip; it may stand for several neighbouring deltas.
     */
    public abstract static class Marker {

        public int y;
        public int height;
        /** The delta the marker stands for. */
        public DiffRange delta;

        public Marker(int y, int height) {
            this.y = y;
            this.height = height;
        }

        public DiffRange delta() {
            return delta;
        }

        public abstract boolean containsDelta(Delta delta);

        /**
         * Whether the marker still shows its deltas as they are; else the markers are made anew.
         */
        public abstract boolean isUpToDate();

        public abstract void dispose();

        /**
         * Whether {@code marker} touches this one on the strip and stands for deltas of the same
         * kind.
         */
        public boolean canMergeWith(Marker marker) {
            // The other marker touches when its top lies within this marker's drawn extent, which
            // is at least MIN_MARKER_HEIGHT. For example, y=10 with height 0 is drawn 2 pixels
            // high, so a marker at y=12 still merges. Both markers need a delta, and the deltas
            // must be of the same overall kind.
            return marker.y <= y + Math.max(height, MIN_MARKER_HEIGHT)
                    && delta != null && marker.delta != null && delta.isOverallKind(marker.delta);
        }

        /**
         * Makes this marker cover {@code marker} too.
         */
        public void mergeWith(Marker marker) {
            // The bottom is taken before y is overwritten. For example, y=10,h=3 merged with
            // y=12,h=5 gives bottom 17, y=10 and height 7.
            int bottom = Math.max(y + height, marker.y + marker.height);
            y = Math.min(y, marker.y);
            height = bottom - y;
        }
    }

    private final DeltaView view;
    /** The height markers are spread over, set by {@link #cacheHeight()}. */
    public int height;
    /** Pixels per unit of delta height, set by subclasses in {@link #cacheHeight()}. */
    public float scale = 1;
    public List<Marker> markers = new ArrayList<>();
    private Marker tipMarker;

    public BirdsEye(Composite parent, DeltaView view) {
        // NO_BACKGROUND leaves the strip undrawn by the system, so paint fills the damaged area
        // itself. DOUBLE_BUFFERED keeps the repaint from flickering.
        super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
        this.view = view;
        addPaintListener(this::paint);
        // Marker positions depend on the strip's height, so a resize drops them and they are made
        // anew at the next paint.
        addListener(SWT.Resize, e -> refresh());
        addListener(SWT.MouseDown, e -> {
            // Only the first mouse button selects; other buttons do nothing.
            Marker marker = (e.button == 1) ? hitTest(e.y) : null;
            if (marker != null) {
                select(marker.delta());
            }
        });
        addListener(SWT.MouseMove, this::updateToolTip);
        // Forgetting the marker lets the tip be renewed when the mouse comes back over the same
        // marker.
        addListener(SWT.MouseExit, e -> tipMarker = null);
    }

    protected DeltaView view() {
        return view;
    }

    /**
     * Drops the markers so that the next paint makes them anew, and repaints.
     */
    public void refresh() {
        clearMarkers();
        redraw();
    }

    public void clearMarkers() {
        for (Marker marker : markers) {
            marker.dispose();
        }
        markers.clear();
        tipMarker = null;
    }

    /**
     * Whether the markers have to be made anew: there are none, or one is out of date.
     */
    public boolean shouldRecreateMarkers() {
        if (markers.isEmpty()) {
            return true;
        }
        for (Marker marker : markers) {
            if (!marker.isUpToDate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The marker at {@code y}, or null.
     */
    public Marker hitTest(int y) {
        for (Marker marker : markers) {
            int top = TOP + marker.y;
            // The hit area is offset by TOP like the drawing and includes both ends. A marker of
            // height 0 answers for y from TOP+y to TOP+y+2.
            if (top <= y && y <= top + Math.max(marker.height, MIN_MARKER_HEIGHT)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Sets {@link #height}; subclasses set {@link #scale} from it.
     */
    protected void cacheHeight() {
        height = getClientArea().height;
    }

    /**
     * The markers to draw, made anew when {@link #shouldRecreateMarkers()} says so.
     */
    protected abstract List<Marker> createMarkers();

    public abstract Color getColor(Marker marker, DeltaPart dPart, boolean selected);

    public abstract boolean isMarkerSelected(Marker marker);

    /**
     * The tool tip for the mouse position of {@code e}.
     *
     * @param clrBg receives in its first element the colour that suits the tip's background
     */
    protected abstract String getToolTipText(Event e, Color[] clrBg);

    /**
     * Selects {@code delta} in the comparison.
     */
    protected abstract void select(Delta delta);

    private void paint(PaintEvent e) {
        GC gc = e.gc;
        gc.setBackground(getBackground());
        // The damaged area is cleared even with no input, since NO_BACKGROUND would otherwise
        // leave stale pixels.
        gc.fillRectangle(e.x, e.y, e.width, e.height);
        if (view.getInput() == null) {
            return;
        }
        // This must come before createMarkers, because subclasses set scale from height and place
        // markers by it.
        cacheHeight();
        int width = getClientArea().width;
        for (Marker marker : createMarkers()) {
            boolean selected = isMarkerSelected(marker);
            Color clrBg = getColor(marker, DeltaPart.BG, selected);
            Color clrBorder = getColor(marker, DeltaPart.BORDER, selected);
            int h = Math.max(marker.height, MIN_MARKER_HEIGHT);
            if (clrBg != null) {
                gc.setBackground(clrBg);
                // Markers are inset 2 pixels on each side. drawRectangle covers width+1 by
                // height+1 pixels, hence width-5 and h-1 for a border the same size as the fill.
                gc.fillRectangle(2, TOP + marker.y, width - 4, h);
            }
            if (clrBorder != null) {
                gc.setForeground(clrBorder);
                gc.drawRectangle(2, TOP + marker.y, width - 5, h - 1);
            }
        }
    }

    private void updateToolTip(Event e) {
        if (view.getInput() == null) {
            return;
        }
        Marker marker = hitTest(e.y);
        // The tip is renewed only when the mouse moves onto another marker or no tip is set, not
        // on every move.
        if (marker != tipMarker || getToolTipText() == null) {
            tipMarker = marker;
            setToolTipText(getToolTipText(e, new Color[1]));
        }
    }
}
