/*
 * A ProjectionViewer for one side (role) of a text comparison, which colors each line from the
 * diff range found at its start. The superclass constructor builds the control and calls
 * createTextWidget, which installs a StyledText subclass that routes line-background listeners
 * through one proxy, drops one mouse-wheel listener and keeps the proxy's color current. The
 * constructor then adds merge arrows through the TextDeltaView. setRulerBackground stores a color
 * and applies it to the outer control, the ruler and each column. It also installs a display-wide
 * Show filter that reapplies the color 100 ms after relevant Show events, and the filter is
 * removed when the ruler or outer control is disposed.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaPart;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.CursorLinePainter;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.jface.text.source.IVerticalRulerExtension;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class DeltaSourceViewer extends ProjectionViewer {

    private static final Logger LOG = LoggerFactory.getLogger(DeltaSourceViewer.class);

    // Enables ruler background lifecycle diagnostics when true
    public static boolean RULER_DIAG = false;

    // Stored ruler background so we can re-apply it
    // after layout / show sequences that might reset native backgrounds.
    private Color storedRulerBackground;
    /**
     * Non-null once the Show filter is installed, which keeps ensureRulerShowFilter from adding a
     * second one.
     */
    private Listener rulerShowFilter;
    /**
     * One shared instance, because Display.timerExec(-1, r) cancels a pending run by matching the
     * same Runnable.
     */
    private Runnable rulerTimerReapply;

    /**
     * Compared by identity in addLineBackgroundListener to send this listener into the proxy, not
     * onto the widget.
     */
    private LineBackgroundListener onLineBg;

    /**
     * Created on the first routed registration. It holds the routed listeners and the widget's
     * current background.
     */
    private LineBackgroundListenerProxy onLineBgProxy;

    private final Role role;

    private TextDeltaView tdView;

    public DeltaSourceViewer(Composite parent, IVerticalRuler verticalRuler, int styles, TextDeltaView tdView, Role role) {
        // A null ruler becomes a CompositeRuler, and styles equal to SWT.NONE become vertical plus
        // horizontal scrolling. No overview ruler is used.
        super(parent, verticalRuler != null ? verticalRuler : new CompositeRuler(), null, false, styles != SWT.NONE ? styles : SWT.V_SCROLL | SWT.H_SCROLL);

        // tdView and role are set only after the superclass constructor returns, so code reached
        // from createTextWidget may read them only later, from callbacks.
        this.tdView = tdView;
        this.role = role;

        // Reassigned to the ruler actually installed, which differs from the argument when null
        // was passed.
        verticalRuler = getVerticalRuler();
        if (verticalRuler != null) {
            Control control = verticalRuler.getControl();
            if (control instanceof Composite) {
                // A ruler arrow is added only when the ruler control is a Composite that can hold
                // it.
                tdView.createMergeArrow(this, (Composite) control, SWT.NONE, SWT.DEFAULT, false);
            }
        }

        tdView.createMergeArrow(this, getTextWidget(), SWT.DEFAULT, SWT.DEFAULT, true);

        StyledText stText = getTextWidget();

        // Binding these keys to SWT.NONE removes StyledText's built-in actions for Mod1+Down and
        // Mod1+Up.
        stText.setKeyBinding(SWT.ARROW_DOWN | SWT.MOD1, SWT.NONE);
        stText.setKeyBinding(SWT.ARROW_UP | SWT.MOD1, SWT.NONE);
    }

    @Override
    protected StyledText createTextWidget(Composite parent, int styles) {
        // Thin wrapper whose identity the widget override below uses to recognize this viewer's
        // own listener.
        onLineBg = new LineBackgroundListener() {
            @Override
            public void lineGetBackground(LineBackgroundEvent event) {
                  onLineGetBackground(event);
            }
        };

        StyledText stText = new StyledText(parent, styles) {
            private boolean noMouseWheel = true;

            @Override
            public void addLineBackgroundListener(LineBackgroundListener listener) {
                // CursorLinePainter and this viewer's listener go into the proxy. Only the proxy
                // is registered with the widget, and it is created here on first use with the
                // current widget background.
                if (listener != onLineBg && !(listener instanceof CursorLinePainter)) {
                    super.addLineBackgroundListener(listener);
                } else {
                    if (onLineBgProxy == null) {
                        onLineBgProxy = new LineBackgroundListenerProxy();
                        onLineBgProxy.setBackgroundLineColor(getBackground());
                        onLineBgProxy.addLineBackgroundListener(listener);
                        onLineBgProxy.addLineBackgroundListener(onLineBg);

                        super.addLineBackgroundListener(onLineBgProxy);
                    } else {
                        onLineBgProxy.addLineBackgroundListener(listener);
                    }
                }
            }

            @Override
            public void addListener(int eventType, Listener listener) {
                // The flag's initializer runs only after the StyledText constructor returns, so
                // listeners added inside that constructor see false and register normally. The
                // first mouse-wheel listener added afterwards is the one dropped.
                if (eventType == SWT.MouseVerticalWheel && noMouseWheel) {
                    noMouseWheel = false;

                    // no op
                } else {
                    super.addListener(eventType, listener);
                }
            }

            @Override
            public void setBackground(Color color) {
                // Keeps the proxy's color equal to the widget background after every change.
                super.setBackground(color);

                if (onLineBgProxy != null) {
                    onLineBgProxy.setBackgroundLineColor(getBackground());
                }
            }
        };

        // Goes through the override above, so it creates the proxy on this first call.
        stText.addLineBackgroundListener(onLineBg);

        // Logs the role when the widget is disposed. By then the role field has been assigned.
        stText.addDisposeListener(e -> {
            if (LOG.isInfoEnabled()) {
                LOG.info(NLS.bind("Disposing: {0}: {1}", "StyledText", role));
            }
        });

        return stText;
    }

    @Override
    protected void handleDispose() {
        // Removes every proxied listener from the widget, takes this viewer's listener out of the
        // proxy and disposes the proxy, all before the superclass dispose runs.
        List<LineBackgroundListener> listeners = onLineBgProxy.listeners();
        StyledText stText = getTextWidget();

        for (LineBackgroundListener listener : listeners) {
            stText.removeLineBackgroundListener(listener);
        }

        onLineBgProxy.removeLineBackgroundListener(onLineBg);
        onLineBgProxy.dispose();

        // Drops the view reference held since construction.
        tdView = null;

        if (LOG.isInfoEnabled()) {
            LOG.info(NLS.bind("Disposing: {0}", toString()));
        }

        super.handleDispose();
    }

    // Selection listeners are ignored
    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        // no-op
    }

    /**
     * Infers a horizontal scrollbar from height alone: a ruler of 383 px under a 400 px control
     * returns true, and equal heights return false.
     */
    public boolean isHScrollbarVisible() {
        // XXX: Use the scrollbar option instead?
        Control ctlVRuler = getVerticalRuler().getControl();

        if (ctlVRuler.getSize().y != getControl().getSize().y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null when the viewer has no vertical ruler.
     */
    public Control verticalRulerControl() {
        IVerticalRuler ruler = getVerticalRuler();

        return ruler != null ? ruler.getControl() : null;
    }

    /**
     * Package-private access to the ruler for other classes in this package.
     */
    IVerticalRuler verticalRuler() {
        return getVerticalRuler();
    }

    // Apply background color to all ruler-related controls belonging to this viewer so no white area remains.
    // It intentionally walks multiple layers (composite + individual columns) because SWT controls often
    // retain their own background until explicitly set.
    public void setRulerBackground(Color background) {
        storedRulerBackground = background;        // store latest request
        applyRulerBackgroundNow(background);       // immediate attempt
        ensureRulerShowFilter();                   // add show listener once
    }

    private void applyRulerBackgroundNow(Color background) {
        // Applied in layers: the outer control, then the ruler control, then each column, skipping
        // any that are disposed.
        Control outer = getControl();
        if (outer != null && !outer.isDisposed()) {
            outer.setBackground(background);
        }

        IVerticalRuler ruler = getVerticalRuler();
        if (ruler == null) {
            return;
        }

        Control rulerCtl = ruler.getControl();
        if (rulerCtl != null && !rulerCtl.isDisposed()) {
            rulerCtl.setBackground(background);
        }

        // Individual columns can only be reached through a CompositeRuler's decorator iterator.
        if (ruler instanceof CompositeRuler) {
            CompositeRuler compositeRuler = (CompositeRuler) ruler;
            Iterator<IVerticalRulerColumn> it = compositeRuler.getDecoratorIterator();
            while (it.hasNext()) {
                IVerticalRulerColumn col = it.next();
                // With RULER_DIAG on, each column gets a class-based marker color instead of the
                // requested one.
                Color applied = RULER_DIAG ? diagColor(col, background) : background;
                try {
                    // getMethod finds only a public setBackground(Color). When it is missing, or
                    // the call fails (also a ReflectiveOperationException), the column's control
                    // is colored instead.
                    col.getClass().getMethod("setBackground", Color.class).invoke(col, applied);
                } catch (ReflectiveOperationException roe1) {
                    Control colCtl = col.getControl();
                    if (colCtl != null && !colCtl.isDisposed()) {
                        colCtl.setBackground(applied);
                    }
                }
                RulerBackgroundAudit.instrumentColumn(col, applied);
            }
        }
        RulerBackgroundAudit.logGeometry(this);
    }

    private void ensureRulerShowFilter() {
        if (rulerShowFilter != null) {
            return; // already installed
        }
        // If the ruler or its control is missing or disposed, nothing is installed and the filter
        // stays null, so the next setRulerBackground call tries again.
        IVerticalRuler ruler = getVerticalRuler();
        if (ruler == null) {
            return;
        }
        Control rulerCtl = ruler.getControl();
        if (rulerCtl == null || rulerCtl.isDisposed()) {
            return;
        }
        Control outerComposite = getControl();
        Display display = rulerCtl.getDisplay();
        // Timer callback re-applies the stored background
        rulerTimerReapply = () -> {
            // Reads the field when it runs, so the most recent color wins. A null or disposed
            // color is skipped.
            Color stored = storedRulerBackground;
            if (stored != null && !stored.isDisposed()) {
                applyRulerBackgroundNow(stored);
            }
        };
        rulerShowFilter = event -> {
            Widget w = event.widget;
            if (!(w instanceof Control)) {
                return;
            }
            Control ctl = (Control) w;
            if (ctl.isDisposed()) {
                return;
            }
            // Reacts to Show events on the outer composite, its direct children, or direct
            // children of the ruler control, and ignores the rest of the display's widgets.
            if (ctl != outerComposite && ctl.getParent() != outerComposite) {
                // Accept also events fired on children of the ruler control
                if (ctl.getParent() != rulerCtl) {
                    return;
                }
            }
            Color bg = storedRulerBackground;
            // Schedule a delayed reapplication to win against later native resets
            Runnable reapply = rulerTimerReapply;
            if (bg != null && !bg.isDisposed() && reapply != null) {
                // Debounces bursts: Show events at 0, 30 and 60 ms leave a single reapply at 160
                // ms.
                display.timerExec(-1, reapply); // cancel a pending run
                display.timerExec(100, reapply); // 100ms later
            }
            // do not auto-remove: display filter cleanup on dispose
        };
        // A display filter sees Show events for every widget on the display, which is why the
        // listener filters by widget first.
        display.addFilter(SWT.Show, rulerShowFilter);
        // Both dispose listeners call the same cleanup, and whichever runs second returns early
        // because the filter is already null.
        rulerCtl.addDisposeListener(e -> disposeRulerShowFilter(display));
        if (outerComposite != null && !outerComposite.isDisposed()) {
            outerComposite.addDisposeListener(e -> disposeRulerShowFilter(display));
        }
    }

    private void disposeRulerShowFilter(Display display) {
        if (rulerShowFilter == null) {
            return;
        }
        // Fields are cleared before calling the Display, so repeated calls do nothing. Display
        // calls are skipped once the Display is disposed.
        Runnable pending = rulerTimerReapply;
        rulerTimerReapply = null;
        Listener filter = rulerShowFilter;
        rulerShowFilter = null;

        if (pending != null && display != null && !display.isDisposed()) {
            display.timerExec(-1, pending);
        }
        if (filter != null && display != null && !display.isDisposed()) {
            display.removeFilter(SWT.Show, filter);
        }
    }

    /**
     * Chooses a marker color from the column class name: a name containing "Annotation" gives red,
     * one containing "LineNumber" gives green, and any other gives blue. Annotation is checked
     * first, so a name with both gives red. The fallback is used when the column has no live
     * control.
     */
    private Color diagColor(IVerticalRulerColumn col, Color fallback) {
        Control colCtl = col.getControl();
        if (colCtl == null || colCtl.isDisposed()) {
            return fallback;
        }
        Display display = colCtl.getDisplay();
        String name = col.getClass().getSimpleName();
        if (name.contains("Annotation")) {
            return new Color(display, 255, 0, 0); // red
        } else if (name.contains("LineNumber")) {
            return new Color(display, 0, 255, 0); // green
        }
        return new Color(display, 0, 0, 255); // blue general
    }

    /**
     * In a two-way comparison, lines of Role.TWO keep whatever background the event already
     * carries. Otherwise the line gets the view's background color for the diff range at its first
     * character, or the widget background when there is no range or the range skips painting for
     * this role.
     */
    private void onLineGetBackground(LineBackgroundEvent event) {
        // Get the delta it represents
        // FIXME: Make use of caching
        boolean threeWay = tdView.isThreeWay();

        if (!threeWay) {
            if (role == Role.TWO) {
                // Leave the color intact
                return;
            }
        }

        // Widget offsets differ from document offsets when projection collapses regions, so the
        // line's start is mapped back to the model.
        int modelOffset = ViewerCoords.toModelOffset(this, event.lineOffset);
        // Asks with start and end both set to the line's first model offset.
        DiffRange delta = tdView.getHitDelta(this, modelOffset, modelOffset);

        if (delta == null) {
            event.lineBackground = getTextWidget().getBackground();

            return;
        }

        if (delta.shouldSkipPaint(role)) {
            event.lineBackground = getTextWidget().getBackground();

            return;
        }

        // Change background only if predicate hit
        // FIXME: only do this if we're to paint by default
        Color clrBg = tdView.getColor(delta, DeltaPart.BG);

        assert clrBg != null;

        event.lineBackground = clrBg;
    }

    public void redraw() {
        getControl().redraw();
    }

    public Role role() {
        return role;
    }

    /**
     * Sets the font on the text widget and, when supported, on the ruler, then lays out the
     * control so its children resize to the new font.
     */
    public void setFont(Font font) {
        StyledText stText = getTextWidget();

        if (stText != null) {
            stText.setFont(font);
        }

        IVerticalRuler ruler = getVerticalRuler();
        if (ruler instanceof IVerticalRulerExtension) {
            ((IVerticalRulerExtension) ruler).setFont(font);
        }

        Control control = getControl();
        if (control instanceof Composite) {
            ((Composite) control).layout();
        }
    }

    @Override
    public String toString() {
        // Also used by the dispose log message in handleDispose.
        return NLS.bind("{0}: {1}", getClass().getSimpleName(), role);
    }

}
