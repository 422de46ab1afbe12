package com.garmedor.ui;

import com.garmedor.DeltaModelEvent;
import com.garmedor.interfaces.IDeltaModel;
import com.norvabex.ui.concurrency.UiExecutor;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;

/**
 * Follows the delta model of a {@link DeltaView} and hands its events to the view on the user
 * interface thread.
 */
public class DeltaModelListener implements IDeltaModel.IListener {

    /** The view whose model is followed. */
    protected final DeltaView dView;
    private IDeltaModel model;

    public DeltaModelListener(DeltaView dView) {
        this.dView = dView;
    }

    /**
     * Starts following the view's delta model.
     */
    void connect() {
        // Needs an input: without one deltaModel() is null.
        model = dView.deltaModel();
        model.addListener(this);
    }

    /**
     * Stops following the model.
     */
    void disconnect() {
        // Safe to call again, or before connect.
        if (model != null) {
            model.removeListener(this);
            model = null;
        }
    }

    /**
     * Passes {@code event} to {@link #uiHandleEvent(DeltaModelEvent)} on the user interface
     * thread, unless the view is disposed.
     */
    @Override
    public void handleEvent(DeltaModelEvent event) {
        Control control = dView.getControl();
        // Events that arrive after the view is disposed are dropped.
        if (control.isDisposed()) {
            return;
        }
        // On the user interface thread the event is handled at once, in order; otherwise it is
        // queued.
        if (control.getDisplay().getThread() == Thread.currentThread()) {
            uiHandleEvent(event);
        } else {
            UiExecutor.instance().asyncExec(control.getDisplay(), () -> {
                // The view may be disposed while the event waits in the queue.
                if (!control.isDisposed()) {
                    uiHandleEvent(event);
                }
            });
        }
    }

    /**
     * Handles the start and the end of a comparison.
     *
     * @return true if the event was handled
     */
    protected boolean uiHandleEvent(DeltaModelEvent event) {
        switch (event.getType()) {
            case COMPARE_STARTED:
                // The detail of COMPARE_STARTED must be a Job; anything else throws
                // ClassCastException.
                onBeginCompare((Job) event.getDetail());
                return true;
            case COMPARE_ENDED:
                onEndCompare(event.getDetail());
                return true;
            default:
                // False lets a subclass handle the other event types after calling this.
                return false;
        }
    }

    /**
     * A comparison has been scheduled.
     */
    protected void onBeginCompare(Job job) {
    }

    /**
     * A comparison has ended.
     *
     * @param resultDetail its status
     */
    protected void onEndCompare(Object resultDetail) {
    }
}
