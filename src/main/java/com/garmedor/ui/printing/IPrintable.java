package com.garmedor.ui.printing;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A view that can print its content. Printing runs on the user-interface thread.
 */
public interface IPrintable {

    /**
     * Prints the content on {@code printer}, as one print job with headers and footers.
     *
     * @param pm told of the pages printed; cancelling it stops the job
     */
    void print(IPrinter printer, IProgressMonitor pm);

    /**
     * Prints with {@code op}, which lays the content out on pages.
     */
    default void print(HeaderFooterPrintOp op) {
        op.run();
    }
}
