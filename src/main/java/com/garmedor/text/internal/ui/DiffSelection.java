/*
 * An ISelection holding at most one DiffRange. It counts as empty when there is no range or the
 * range reports isSame.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.differencer.range.DiffRange;

import org.eclipse.jface.viewers.ISelection;

public class DiffSelection implements ISelection {

    private final DiffRange dRange;

    public DiffSelection() {
        dRange = null;
    }

    public DiffSelection(DiffRange diff) {
        this.dRange = diff;
    }

    public DiffRange getDiff() {
        return dRange;
    }

    @Override
    public boolean isEmpty() {
        if (dRange == null || dRange.isSame()) {
            return true;
        }

        return false;
    }
}
