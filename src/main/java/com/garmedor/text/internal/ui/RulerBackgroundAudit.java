/*
 * Logs ruler canvas backgrounds at info level so that color changes can be traced against the
 * active theme. instrumentColumn is the entry point. Each call to it logs the background at once
 * and schedules checks 100 and 1000 ms later, while the paint, focus, show and shell activation
 * listeners are attached only on the first call for a canvas, marked by widget data keys.
 * SHELL_COLUMNS groups the instrumented canvases by shell, so one activation event logs every
 * column of that shell. logGeometry is a separate one-shot dump of the viewer widgets' bounds and
 * backgrounds.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.theme.ThemeBoss;
import com.garmedor.theme.ThemeId;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;

/**
 * Diagnostics that log the background of vertical ruler column canvases after a background was
 * applied, on paint and on focus, show and shell activation events.
 * <p>
 * Instruments only the ruler canvas.
 * </p>
 */
public final class RulerBackgroundAudit {

    private static final Logger LOG = LoggerFactory.getLogger(RulerBackgroundAudit.class);

    private RulerBackgroundAudit() {
    }

    /**
     * Starts every background line; geometry lines use GEOM_PREFIX instead.
     */
    private static final String PREFIX = "[ruler-audit] ";

    /**
     * Widget data keys, qualified with the class name: a once-per-canvas flag, the last RGB text
     * logged on paint, and a once-per-shell flag.
     */
    private static final String DATA_INSTRUMENTED = RulerBackgroundAudit.class.getName() + ".instrumented";
    private static final String DATA_LAST_PAINT_RGB = RulerBackgroundAudit.class.getName() + ".lastPaintRgb";
    private static final String DATA_SHELL_HOOKED = RulerBackgroundAudit.class.getName() + ".shellHooked";

    /** Maps ancestor {@link Shell} to all instrumented ruler columns for activate/deactivate logging. */
    private static final Map<Shell, List<ColumnCanvas>> SHELL_COLUMNS = new WeakHashMap<>();

    /**
     * One registered column with its canvas; entries in a shell's list are compared by canvas
     * identity.
     */
    private record ColumnCanvas(IVerticalRulerColumn col, Control canvas) {
    }

    private static final String GEOM_PREFIX = "[ruler-geometry] ";

    /**
     * One-shot widget geometry dump.
     * Logs the ruler container, its columns, the main StyledText, the viewer control and the other viewer children.
     */
    public static void logGeometry(DeltaSourceViewer dsv) {
        // Returns before any widget is queried when info logging is off or no viewer is given.
        if (!LOG.isInfoEnabled() || dsv == null) {
            return;
        }
        final Control viewerControl = dsv.getControl();
        final Control mainText = dsv.getTextWidget();
        Control rulerContainerControl = null;
        final IVerticalRuler ruler = dsv.verticalRuler();
        if (ruler != null) {
            rulerContainerControl = ruler.getControl();
            logWidget("ruler-container", rulerContainerControl);
            // Only a CompositeRuler exposes its columns, through the decorator iterator; any other
            // ruler logs just its container.
            if (ruler instanceof CompositeRuler composite) {
                Iterator<IVerticalRulerColumn> columns = composite.getDecoratorIterator();
                while (columns.hasNext()) {
                    IVerticalRulerColumn col = columns.next();
                    logWidget(col.getClass().getSimpleName(), col.getControl());
                }
            }
        }
        logWidget("StyledText", mainText);
        logWidget("viewer-control", viewerControl);
        // The other children of the viewer control are listed, skipping the ruler container and
        // text widget already logged above.
        if (viewerControl instanceof Composite parent && !parent.isDisposed()) {
            for (Control child : parent.getChildren()) {
                if (child == rulerContainerControl || child == mainText) {
                    continue;
                }
                logWidget("viewer-child:" + child.getClass().getSimpleName(), child);
            }
        }
    }

    private static void logWidget(String label, Control control) {
        // A null or disposed control still yields a line, so its label appears in the dump.
        if (control == null || control.isDisposed()) {
            LOG.info(GEOM_PREFIX + label + " control=null/disposed");
            return;
        }
        // Only Scrollable controls have a client area; all others print n/a.
        String clientArea = control instanceof Scrollable scrollable
            ? String.valueOf(scrollable.getClientArea())
            : "n/a";
        LOG.info(GEOM_PREFIX + label
            + " class=" + control.getClass().getSimpleName()
            + " bounds=" + control.getBounds()
            + " clientArea=" + clientArea
            + " bg=" + formatRgb(control.getBackground()));
    }

    /**
     * Logs the ruler canvas background right after a background was applied to the column,
     * schedules delayed checks and hooks the logging listeners once per canvas.
     */
    static void instrumentColumn(IVerticalRulerColumn col, Color appliedBackground) {
        // A null column, or a missing or disposed canvas, returns silently, so nothing is logged
        // or scheduled.
        if (col == null) {
            return;
        }
        Control canvas = col.getControl();
        if (canvas == null || canvas.isDisposed()) {
            return;
        }

        // Reads the canvas color at call time, before any timer runs.
        logAfterSet(col, appliedBackground);

        Display display = canvas.getDisplay();
        if (display == null || display.isDisposed()) {
            return;
        }
        // Every call schedules two more reads, so repeated calls for one column add two timers
        // each time.
        scheduleDelayedCheck(col, canvas, display, 100);
        scheduleDelayedCheck(col, canvas, display, 1000);

        // The data flag attaches the listeners once per canvas, so later calls do not stack
        // duplicate listeners and log lines.
        if (!Boolean.TRUE.equals(canvas.getData(DATA_INSTRUMENTED))) {
            canvas.setData(DATA_INSTRUMENTED, Boolean.TRUE);
            attachPaintListener(col, canvas);
            attachControlLifecycleListeners(col, canvas);
            attachShellLifecycleListeners(col, canvas);
        }
    }

    private static void logAfterSet(IVerticalRulerColumn col, Color appliedBackground) {
        Color canvasBg = safeBackground(col.getControl());
        LOG.info(PREFIX + "after-set"
            + " column=" + columnName(col)
            + " applied=" + formatRgb(appliedBackground)
            + " canvas=" + formatRgb(canvasBg)
            + " theme=" + currentThemeLabel()
            + " t=" + System.currentTimeMillis());
    }

    private static void scheduleDelayedCheck(IVerticalRulerColumn col, Control canvas, Display display, int delayMs) {
        // The runnable checks for disposal itself, since the canvas may be gone when the timer
        // fires, and then logs bg=DISPOSED.
        display.timerExec(delayMs, () -> {
            if (canvas.isDisposed()) {
                LOG.info(PREFIX + "+" + delayMs + "ms"
                    + " column=" + columnName(col)
                    + " bg=DISPOSED"
                    + " theme=" + currentThemeLabel()
                    + " t=" + System.currentTimeMillis());
                return;
            }
            LOG.info(PREFIX + "+" + delayMs + "ms"
                + " column=" + columnName(col)
                + " bg=" + formatRgb(canvas.getBackground())
                + " theme=" + currentThemeLabel()
                + " t=" + System.currentTimeMillis());
        });
    }

    /**
     * Logs only when the painted background text differs from the one last stored on the canvas.
     * The first paint always logs, because the stored value starts as null and equals(null) is
     * false.
     */
    private static void attachPaintListener(IVerticalRulerColumn col, Control canvas) {
        canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {
                if (canvas.isDisposed()) {
                    return;
                }
                Color bg = canvas.getBackground();
                String rgb = formatRgb(bg);
                Object last = canvas.getData(DATA_LAST_PAINT_RGB);
                if (rgb.equals(last)) {
                    return;
                }
                canvas.setData(DATA_LAST_PAINT_RGB, rgb);
                LOG.info(PREFIX + "paint"
                    + " column=" + columnName(col)
                    + " bg=" + rgb
                    + " theme=" + currentThemeLabel()
                    + " t=" + System.currentTimeMillis());
            }
        });
    }

    private static void attachControlLifecycleListeners(IVerticalRulerColumn col, Control canvas) {
        // One listener serves all three event types; eventTypeName turns the type number into its
        // label.
        Listener logEvent = event -> logLifecycleEvent(eventTypeName(event.type), col, canvas);
        canvas.addListener(SWT.FocusIn, logEvent);
        canvas.addListener(SWT.FocusOut, logEvent);
        canvas.addListener(SWT.Show, logEvent);
    }

    /**
     * Registers the canvas under its shell and hooks the shell's Activate and Deactivate events
     * once per shell through the shell data flag, so several columns in one shell share one pair
     * of listeners.
     */
    private static void attachShellLifecycleListeners(IVerticalRulerColumn col, Control canvas) {
        Shell shell = canvas.getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        // The list is created for the first column seen in a given shell.
        List<ColumnCanvas> columns = SHELL_COLUMNS.computeIfAbsent(shell, s -> new ArrayList<>());
        boolean registered = false;
        // A canvas that is already present is not added again, which keeps one entry and one
        // dispose listener per canvas.
        for (ColumnCanvas existing : columns) {
            if (existing.canvas() == canvas) {
                registered = true;
                break;
            }
        }
        if (!registered) {
            ColumnCanvas entry = new ColumnCanvas(col, canvas);
            columns.add(entry);
            // A disposed canvas leaves the list, so that the shell, which it leads back to, and
            // its entry can be released.
            canvas.addListener(SWT.Dispose, event -> columns.remove(entry));
        }
        if (Boolean.TRUE.equals(shell.getData(DATA_SHELL_HOOKED))) {
            return;
        }
        shell.setData(DATA_SHELL_HOOKED, Boolean.TRUE);
        Listener logActivate = event -> logShellLifecycle("Activate", shell);
        Listener logDeactivate = event -> logShellLifecycle("Deactivate", shell);
        shell.addListener(SWT.Activate, logActivate);
        shell.addListener(SWT.Deactivate, logDeactivate);
    }

    /**
     * On activation or deactivation, logs each column registered for the shell; a shell with no
     * entry logs nothing.
     */
    private static void logShellLifecycle(String eventType, Shell shell) {
        List<ColumnCanvas> columns = SHELL_COLUMNS.get(shell);
        if (columns == null) {
            return;
        }
        for (ColumnCanvas cc : columns) {
            logLifecycleEvent(eventType, cc.col(), cc.canvas());
        }
    }

    private static void logLifecycleEvent(String eventType, IVerticalRulerColumn col, Control canvas) {
        // A disposed canvas is skipped rather than having its background read.
        if (canvas.isDisposed()) {
            return;
        }
        LOG.info(PREFIX + "lifecycle"
            + " event=" + eventType
            + " column=" + columnName(col)
            + " bg=" + formatRgb(canvas.getBackground())
            + " theme=" + currentThemeLabel()
            + " t=" + System.currentTimeMillis());
    }

    private static String columnName(IVerticalRulerColumn col) {
        return col.getClass().getSimpleName();
    }

    private static String currentThemeLabel() {
        // Falls back to UNKNOWN when there is no active theme id.
        ThemeId themeId = ThemeBoss.INSTANCE.getActiveThemeId();
        return themeId != null ? themeId.getLabel() : "UNKNOWN";
    }

    private static Color safeBackground(Control control) {
        // Returns null for a null or disposed control, which formatRgb then prints as null.
        if (control == null || control.isDisposed()) {
            return null;
        }
        return control.getBackground();
    }

    private static String formatRgb(Color color) {
        // Prints, for example, RGB(255,255,255); a null or disposed color gives the text null.
        if (color == null || color.isDisposed()) {
            return "null";
        }
        RGB rgb = color.getRGB();
        return "RGB(" + rgb.red + "," + rgb.green + "," + rgb.blue + ")";
    }

    private static String eventTypeName(int type) {
        // Names the five handled event types; any other type prints as SWT_ followed by its
        // number.
        return switch (type) {
            case SWT.FocusIn -> "FocusIn";
            case SWT.FocusOut -> "FocusOut";
            case SWT.Show -> "Show";
            case SWT.Activate -> "Activate";
            case SWT.Deactivate -> "Deactivate";
            default -> "SWT_" + type;
        };
    }
}
