// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.ui.concurrency;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * Runs work on the SWT user-interface thread, from any thread.
 */
public final class UiExecutor {

    private static final UiExecutor INSTANCE = new UiExecutor();

    private UiExecutor() {
    }

    /**
     * The shared executor.
     */
    public static UiExecutor instance() {
        return INSTANCE;
    }

    /**
     * Queues {@code task} to run on the thread of {@code display} and returns at once. Nothing is
     * queued when the display is null or disposed.
     */
    public void asyncExec(Display display, Runnable task) {
        if (display == null || display.isDisposed()) {
            return;
        }
        try {
            display.asyncExec(task);
        } catch (SWTException e) {
            // The display may be disposed after the check above.
            if (e.code != SWT.ERROR_DEVICE_DISPOSED) {
                throw e;
            }
        }
    }

    /**
     * Runs {@code task} on the user-interface thread and waits for it: directly when called on
     * that thread, else through {@link Display#syncExec(Runnable)} on the default display. Nothing
     * runs when the display is disposed. An exception of the task is thrown to the caller.
     */
    public void execute(Runnable task) {
        Display current = Display.getCurrent();
        if (current != null) {
            task.run();
            return;
        }
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return;
        }
        // A failure of the task is passed on to this thread only, not to the UI thread's loop.
        Throwable[] failure = new Throwable[1];
        try {
            display.syncExec(() -> {
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    failure[0] = e;
                }
            });
        } catch (SWTException e) {
            if (e.code != SWT.ERROR_DEVICE_DISPOSED) {
                throw e;
            }
            // The display was disposed after the check above.
        }
        if (failure[0] != null) {
            rethrowUnchecked(failure[0]);
        }
    }

    /**
     * Runs {@code task} on the user-interface thread like {@link #execute(Runnable)} and returns its
     * result. A checked exception of the task is thrown wrapped in a {@link RuntimeException}.
     *
     * @return the task's result, or null when the display is disposed
     */
    public <T> T call(Callable<T> task) {
        Object[] result = new Object[1];
        execute(() -> {
            try {
                result[0] = task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static void rethrowUnchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }
}
