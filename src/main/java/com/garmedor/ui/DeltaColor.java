package com.garmedor.ui;

import com.garmedor.script.Delta;
import com.garmedor.script.Delta.Kind;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * The colours of deltas by kind, blended with the list background so that they suit light and dark
 * themes alike; and a cache of the {@link Color}s made from them.
 */
public class DeltaColor {

    /**
     * These base colours are blended into the list background for fills and used as they are for
     * lines.
     */
    private static final RGB ADDITION = new RGB(40, 160, 40);
    private static final RGB DELETION = new RGB(210, 40, 40);
    private static final RGB CHANGE = new RGB(40, 110, 230);
    private static final RGB CONFLICT = new RGB(230, 120, 0);

    /** The share of the kind's colour in the fill of a delta, and of a selected delta. */
    private static final double BG_RATIO = 0.18;
    private static final double BG_RATIO_SELECTED = 0.36;

    private final Map<RGB, Color> colors = new HashMap<>();

    /**
     * The colour of {@code rgb}, made once per value.
     */
    public Color colorFromRgb(RGB rgb) {
        // Keyed by RGB value, so equal colours share one Color, which lives as long as this map.
        return colors.computeIfAbsent(rgb, c -> new Color(UiUtil.display(), c));
    }

    public static Color getListForegroundSystemColor() {
        return UiUtil.display().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    public static Color getListBackgroundSystemColor() {
        return UiUtil.display().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    /**
     * Blends two colours.
     *
     * @param ratio the share of {@code rgb1}, from 0 (all {@code rgb2}) to 1 (all {@code rgb1})
     */
    public static RGB interpolate(RGB rgb1, RGB rgb2, double ratio) {
        // The RGB constructor throws for components outside 0 to 255, so ratio must stay within 0
        // to 1. Example: ADDITION at 0.18 on white (255,255,255) gives (216,238,216).
        return new RGB(
                (int) Math.round(rgb1.red * ratio + rgb2.red * (1 - ratio)),
                (int) Math.round(rgb1.green * ratio + rgb2.green * (1 - ratio)),
                (int) Math.round(rgb1.blue * ratio + rgb2.blue * (1 - ratio)));
    }

    /**
     * The colour of a part of {@code delta}'s drawing. Unchanged text gets the list background.
     */
    public static RGB getColor(Delta delta, DeltaPart dPart, boolean selected) {
        // Read on every call, so a change of system theme needs only a redraw.
        RGB bg = getListBackgroundSystemColor().getRGB();
        RGB rgb = kindColor(delta);
        if (rgb == null) {
            return bg;
        }
        switch (dPart) {
            case BG:
                return interpolate(rgb, bg, selected ? BG_RATIO_SELECTED : BG_RATIO);
            case BORDER:
                // A selected border moves 40% of the way towards the list foreground, so it stands
                // out on light and dark themes alike.
                return selected ? interpolate(rgb, getListForegroundSystemColor().getRGB(), 0.6) : rgb;
            default:
                return rgb;
        }
    }

    private static RGB kindColor(Delta delta) {
        if (delta == null || delta.isSame()) {
            return null;
        }
        // The first matching kind wins, so a conflict is always drawn as a conflict; anything else
        // that differs is a change.
        if (delta.isOverallKind(Kind.CONFLICT)) {
            return CONFLICT;
        }
        if (delta.isOverallKind(Kind.ADDITION)) {
            return ADDITION;
        }
        if (delta.isOverallKind(Kind.DELETION)) {
            return DELETION;
        }
        return CHANGE;
    }

    /**
     * Gives the quick diff of the text editors' rulers the colours of the deltas.
     */
    public static void syncQuickdiffColors() {
        IPreferenceStore store = EditorsUI.getPreferenceStore();
        // Only the defaults are set, so colours the user chose for quick diff are kept.
        PreferenceConverter.setDefault(store, "additionIndicationColor", ADDITION);
        PreferenceConverter.setDefault(store, "deletionIndicationColor", DELETION);
        PreferenceConverter.setDefault(store, "changeIndicationColor", CHANGE);
    }
}
