package com.garmedor.ui.printing;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;

/**
 * The {@link IPrinter} of an SWT {@link Printer}; it makes the job's GC when the job starts and
 * disposes it when the job ends.
 */
class SwtPrinter implements IPrinter {

    private final Printer printer;
    private GC gc;

    SwtPrinter(Printer printer) {
        this.printer = printer;
    }

    @Override
    public Device device() {
        return printer;
    }

    @Override
    public Point getDPI() {
        return printer.getDPI();
    }

    @Override
    public Rectangle getClientArea() {
        return printer.getClientArea();
    }

    @Override
    public Rectangle getBounds() {
        Rectangle client = printer.getClientArea();
        return printer.computeTrim(client.x, client.y, client.width, client.height);
    }

    @Override
    public boolean startJob(String jobName) {
        if (!printer.startJob(jobName)) {
            return false;
        }
        gc = new GC(printer);
        return true;
    }

    @Override
    public boolean startPage() {
        return printer.startPage();
    }

    @Override
    public void endPage() {
        printer.endPage();
    }

    @Override
    public void endJob() {
        disposeGC();
        printer.endJob();
    }

    @Override
    public void cancelJob() {
        disposeGC();
        printer.cancelJob();
    }

    @Override
    public GC gc() {
        return gc;
    }

    private void disposeGC() {
        gc.dispose();
        gc = null;
    }
}
