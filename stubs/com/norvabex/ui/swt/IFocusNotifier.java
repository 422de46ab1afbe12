// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.ui.swt;

import org.eclipse.swt.events.FocusListener;

/**
 * Something that reports when it gains or loses the keyboard focus, e.g. a composite on behalf of
 * the control inside it that takes the focus.
 */
public interface IFocusNotifier {

    /**
     * Adds a listener that is told of focus changes.
     */
    void addFocusListener(FocusListener listener);
}
