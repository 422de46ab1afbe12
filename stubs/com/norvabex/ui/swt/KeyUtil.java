// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * Tests of key events.
 */
public final class KeyUtil {

    private KeyUtil() {
    }

    /**
     * True when the event involves the modifier key(s) {@code modifier} (e.g. {@link SWT#MOD1}):
     * the key is held down ({@code stateMask}) or is itself the key pressed or released
     * ({@code keyCode}).
     */
    public static boolean hasKey(Event event, int modifier) {
        return (event.stateMask & modifier) != 0 || (event.keyCode & SWT.MODIFIER_MASK & modifier) != 0;
    }
}
