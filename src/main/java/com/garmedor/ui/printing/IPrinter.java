package com.garmedor.ui.printing;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;

/**
 * A printer that a print operation draws its pages on: a job of pages, the {@link GC} that draws on
 * them, and the page's size. Coordinates are in the printer's pixels, with the origin at the top
 * left of the printable area.
 */
public interface IPrinter {

    /**
     * The printer of an SWT {@link Printer}. The caller keeps and disposes the printer.
     */
    static IPrinter of(Printer printer) {
        return new SwtPrinter(printer);
    }

    /**
     * The device that fonts and text layouts are made on and measured with.
     */
    Device device();

    /**
     * The printer's resolution in dots per inch.
     */
    Point getDPI();

    /**
     * The printable area of a page.
     */
    Rectangle getClientArea();

    /**
     * The whole paper, around the printable area.
     */
    Rectangle getBounds();

    /**
     * Starts a print job named {@code jobName}.
     *
     * @return false when the job could not be started
     */
    boolean startJob(String jobName);

    /**
     * Starts a page of the job.
     *
     * @return false when the page could not be started
     */
    boolean startPage();

    void endPage();

    /**
     * Ends the job, and sends it to the printer.
     */
    void endJob();

    /**
     * Ends the job without printing it.
     */
    void cancelJob();

    /**
     * The GC that draws on the pages of the job; null outside a job, and when the printer only
     * lays pages out without drawing them.
     */
    GC gc();
}
