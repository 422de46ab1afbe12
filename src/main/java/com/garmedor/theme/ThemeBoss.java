package com.garmedor.theme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Tells which theme is in effect. The theme is read off the list background colour of the current
 * display, so it follows whatever sets that colour (desktop theme or CSS theme); off the UI thread
 * the desktop's dark setting is used.
 */
public final class ThemeBoss {

    /**
     * The only instance; the class holds no state.
     */
    public static final ThemeBoss INSTANCE = new ThemeBoss();

    private ThemeBoss() {}

    public ThemeId getActiveThemeId() {
        return isEffectiveDarkTheme() ? ThemeId.DARK : ThemeId.LIGHT;
    }

    /**
     * True when text is drawn on a dark background: the list background's perceived brightness
     * (ITU-R BT.601 weights) is below the middle of the range.
     */
    public boolean isEffectiveDarkTheme() {
        // Null off the UI thread.
        Display display = Display.getCurrent();
        if (display == null || display.isDisposed()) {
            return Display.isSystemDarkTheme();
        }
        RGB bg = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND).getRGB();
        // White (255, 255, 255) gives 255, light; pure red (255, 0, 0) gives 76 after integer
        // division, dark.
        return (299 * bg.red + 587 * bg.green + 114 * bg.blue) / 1000 < 128;
    }
}
