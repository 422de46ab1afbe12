/*
 * Passes each SWT line-background request on to its registered listeners in registration order.
 * Registration rejects null and ignores duplicates, and the configured color counts as uncolored,
 * so listeners keep being tried until one sets another background.
 */
package com.garmedor.text.internal.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.graphics.Color;

public final class LineBackgroundListenerProxy implements LineBackgroundListener {
    /**
     * Color treated as no color yet; while it is null only a null line background lets listeners
     * run, since equals(null) is false.
     */
    private Color clrLnBg;
    private List<LineBackgroundListener> listeners = new ArrayList<>();

    public void addLineBackgroundListener(LineBackgroundListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        // A listener already present is not added again, so it runs at most once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void dispose() {
    	listeners.clear();
    }

    public int getLineBackgroundListenerCount() {
        return listeners.size();
    }

    /**
     * Listeners run only while the line has no background yet or still has the configured color,
     * so once a listener colors the line, the later ones leave it alone.
     */
    @Override
    public void lineGetBackground(LineBackgroundEvent event) {
        for (LineBackgroundListener listener : listeners) {
            if (event.lineBackground == null || event.lineBackground.equals(this.clrLnBg)) {
                listener.lineGetBackground(event);
            }
        }
    }

    /**
     * Returns the field itself, so changes made through it skip the null and duplicate checks of
     * addLineBackgroundListener.
     */
    public List<LineBackgroundListener> listeners() {
        return listeners;
    }

    public void removeLineBackgroundListener(LineBackgroundListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setBackgroundLineColor(Color color) {
        this.clrLnBg = color;
    }
}
