package com.garmedor.ui.printing;

import com.garmedor.ui.UIMsg;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

/**
 * A print job whose pages have a header (the title, and the date and time) and a footer (the page
 * number and count), within margins of half an inch. Subclasses lay their content out in
 * {@link #printContent()} on the {@link #getPrintableArea() area} between header and footer, on
 * pages they start with {@link #startPage()} and end with {@link #endPage()}, and draw it with the
 * drawing methods here. Sizes are in the printer's pixels.
 * <p>
 * {@link #run()} lays the content out twice: first with an operation made by
 * {@link #newInstance(IPrinter, IProgressMonitor)} on a printer that only counts the pages, then on
 * the real printer, so that the footers can tell the page count.
 */
public abstract class HeaderFooterPrintOp {

    /** Told of the pages printed; cancelling it stops the job. */
    public final IProgressMonitor pm;

    private final IPrinter printer;
    private Font font;
    /** The area within the margins, and the area of the content; made on first use. */
    private Rectangle pageArea;
    private Rectangle printableArea;
    private int pageNumber;
    private int pageCount;
    private boolean pageOpen;

    protected HeaderFooterPrintOp(IPrinter printer, IProgressMonitor pm) {
        this.printer = printer;
        this.pm = pm;
    }

    /**
     * A new operation like this one that prints on {@code printer}.
     */
    protected abstract HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor pm);

    /**
     * The title printed in the header, and the name of the print job.
     */
    protected abstract String getTitle();

    /**
     * Lays the content out on pages: starts each page with {@link #startPage()} and stops when it
     * returns false, ends each full page with {@link #endPage()}. The last page is ended for it.
     */
    protected abstract void printContent();

    /**
     * Prints the content as one job.
     *
     * @return false when the job could not be started or was cancelled
     */
    public boolean run() {
        String title = getTitle();
        pm.beginTask(title, IProgressMonitor.UNKNOWN);
        try {
            // The count is right only when newInstance lays out exactly as this operation does:
            // same content and same font. The counter shares pm, so cancelling during counting
            // also stops the job.
            HeaderFooterPrintOp counter = newInstance(new PageCounter(printer), pm);
            try {
                counter.layOut();
            } finally {
                // The counter's font is freed even when its layout throws.
                counter.dispose();
            }
            // The counter's last page number becomes the count shown in every footer of the real
            // pass.
            pageCount = counter.pageNumber;
            // Cancelled while counting: no job is started.
            if (pm.isCanceled() || !printer.startJob(title)) {
                return false;
            }
            boolean printed = false;
            try {
                layOut();
                // Cancelled during the real pass: the job is cancelled instead of ended, and run
                // returns false.
                printed = !pm.isCanceled();
            } finally {
                if (printed) {
                    printer.endJob();
                } else {
                    printer.cancelJob();
                }
            }
            return printed;
        } finally {
            // Frees the font whether or not the job printed.
            dispose();
            pm.done();
        }
    }

    private void layOut() {
        // Reset so that page numbers start at 1 in each pass.
        pageNumber = 0;
        printContent();
        // printContent may return with its last page still open; it is ended here.
        if (pageOpen) {
            endPage();
        }
    }

    /**
     * Starts a page and prints its header and footer.
     *
     * @return false when the job is cancelled or the page could not be started
     */
    public boolean startPage() {
        // When this returns false, printContent must stop laying out.
        if (pm.isCanceled() || !printer.startPage()) {
            return false;
        }
        pageNumber++;
        pageOpen = true;
        // The counting pass has no GC, so it counts the page without drawing a header or footer.
        if (printer.gc() != null) {
            String page = NLS.bind(UIMsg.HeaderFooterPrintOp_page, pageNumber, pageCount);
            pm.subTask(page);
            printHeaderFooter(page);
        }
        return true;
    }

    public void endPage() {
        printer.endPage();
        pageOpen = false;
        pm.worked(1);
    }

    private void printHeaderFooter(String page) {
        Rectangle area = pageArea();
        Rectangle content = getPrintableArea();
        Color black = printer.device().getSystemColor(SWT.COLOR_BLACK);
        int lineHeight = textExtent(page).y;

        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
        int dateWidth = textExtent(date).x;
        // The title is cut a line's height short of the date, so the two never touch.
        drawText(getTitle(), area.x, area.y, area.width - dateWidth - lineHeight, lineHeight, SWT.LEFT);
        drawText(date, area.x, area.y, area.width, lineHeight, SWT.RIGHT);
        // Halfway between the bottom of the header text and the top of the content. For example,
        // with area.y 300, a line of 100 and content.y 450, the line is at (300 + 100 + 450) / 2 =
        // 425.
        int headerLineY = (area.y + lineHeight + content.y) / 2;
        drawLine(area.x, headerLineY, area.x + area.width, headerLineY, black);

        // The footer text takes the last line of the page area.
        int footerY = area.y + area.height - lineHeight;
        // Halfway between the bottom of the content and the top of the footer text.
        int footerLineY = (content.y + content.height + footerY) / 2;
        drawLine(area.x, footerLineY, area.x + area.width, footerLineY, black);
        drawText(page, area.x, footerY, area.width, lineHeight, SWT.CENTER);
    }

    /**
     * The page within its margins: half an inch from the paper's edges, and within the printable
     * area.
     */
    private Rectangle pageArea() {
        if (pageArea == null) {
            Rectangle client = printer.getClientArea();
            Rectangle paper = printer.getBounds();
            Point dpi = printer.getDPI();
            // Half an inch from the paper's edge, but never outside the area the printer can
            // print. At 600 dpi that is 300 pixels.
            int left = Math.max(client.x, paper.x + dpi.x / 2);
            int top = Math.max(client.y, paper.y + dpi.y / 2);
            int right = Math.min(client.x + client.width, paper.x + paper.width - dpi.x / 2);
            int bottom = Math.min(client.y + client.height, paper.y + paper.height - dpi.y / 2);
            pageArea = new Rectangle(left, top, right - left, bottom - top);
        }
        return pageArea;
    }

    /**
     * The area of the content: the page within its margins, less the header and footer, each a
     * line of text and a gap of half a line.
     */
    public Rectangle getPrintableArea() {
        if (printableArea == null) {
            Rectangle area = pageArea();
            int band = textExtent("X").y * 3 / 2; //$NON-NLS-1$
            printableArea = new Rectangle(area.x, area.y + band, area.width, area.height - 2 * band);
        }
        return printableArea;
    }

    /**
     * The font of all text printed, from {@code fontData} (whose size is in points, so the text
     * prints at its size on screen); the printer's system font until it is set.
     */
    public void setFontData(FontData fontData) {
        if (font != null) {
            font.dispose();
        }
        font = new Font(printer.device(), fontData);
        // The printable area depends on the font's line height, so it is worked out again. The
        // page area does not depend on the font and is kept.
        printableArea = null;
    }

    public Point getPrinterDPI() {
        return printer.getDPI();
    }

    /**
     * A size of {@code width} by {@code height} pixels at the resolution {@code dpi} (e.g. the
     * screen's), in the printer's pixels.
     */
    public Point toPrinterSize(Point dpi, int width, int height) {
        Point printerDpi = printer.getDPI();
        // At a screen of 96 dpi and a printer of 600 dpi, 100 pixels become 625. Integer division
        // rounds down.
        return new Point(width * printerDpi.x / dpi.x, height * printerDpi.y / dpi.y);
    }

    /**
     * A layout of {@code text} in the print font, its lines wrapped at {@code width} (-1: not
     * wrapped). The caller disposes it with {@link #disposeTextLayout(TextLayout)}.
     */
    public TextLayout createTextLayout(String text, int width) {
        TextLayout layout = new TextLayout(printer.device());
        // The printer's system font is used until setFontData is called.
        layout.setFont(font != null ? font : printer.device().getSystemFont());
        layout.setText(text);
        // A width of -1 turns wrapping off.
        layout.setWidth(width);
        return layout;
    }

    public void disposeTextLayout(TextLayout layout) {
        layout.dispose();
    }

    /**
     * The size of {@code text} printed in one line per line of the text.
     */
    public Point textExtent(String text) {
        return textExtent(text, -1);
    }

    /**
     * The size of {@code text} printed with its lines wrapped at {@code width}.
     */
    public Point textExtent(String text, int width) {
        TextLayout layout = createTextLayout(text, width);
        try {
            Rectangle bounds = layout.getBounds();
            return new Point(bounds.width, bounds.height);
        } finally {
            layout.dispose();
        }
    }

    /**
     * Prints {@code text} in black at ({@code x}, {@code y}), its lines wrapped at {@code width}.
     */
    public void drawText(String text, int x, int y, int width) {
        drawText(text, x, y, width, -1, SWT.LEFT);
    }

    /**
     * Prints {@code text} in black at ({@code x}, {@code y}), its lines wrapped at {@code width}.
     *
     * @param height the height it is cut at, or -1 for none
     * @param alignment the alignment of the lines within {@code width}: {@link SWT#LEFT},
     *        {@link SWT#CENTER} or {@link SWT#RIGHT}
     */
    public void drawText(String text, int x, int y, int width, int height, int alignment) {
        GC gc = printer.gc();
        // Nothing is drawn in the counting pass; it has no GC.
        if (gc == null) {
            return;
        }
        TextLayout layout = createTextLayout(text, width);
        try {
            layout.setAlignment(alignment);
            if (height >= 0) {
                gc.setClipping(x, y, width, height);
            }
            gc.setForeground(printer.device().getSystemColor(SWT.COLOR_BLACK));
            layout.draw(gc, x, y);
        } finally {
            // The clipping is always reset, so later drawing on the page is not cut to this text's
            // box.
            gc.setClipping((Rectangle) null);
            layout.dispose();
        }
    }

    public void fillRectangle(int x, int y, int width, int height, Color color) {
        GC gc = printer.gc();
        if (gc != null) {
            gc.setBackground(color);
            gc.fillRectangle(x, y, width, height);
        }
    }

    /**
     * Draws the outline of a rectangle.
     *
     * @param lineWidth the width of its lines; 0 for the thinnest the printer draws
     */
    public void drawRectangle(int x, int y, int width, int height, Color color, int lineWidth) {
        GC gc = printer.gc();
        if (gc != null) {
            gc.setForeground(color);
            gc.setLineWidth(lineWidth);
            gc.drawRectangle(x, y, width, height);
        }
    }

    /**
     * Draws a line of the thinnest width the printer draws.
     */
    public void drawLine(int x1, int y1, int x2, int y2, Color color) {
        GC gc = printer.gc();
        if (gc != null) {
            gc.setForeground(color);
            // A width of 0 draws the thinnest line the printer can make.
            gc.setLineWidth(0);
            gc.drawLine(x1, y1, x2, y2);
        }
    }

    private void dispose() {
        if (font != null) {
            font.dispose();
            font = null;
        }
    }

    /**
     * A printer that only counts pages: it measures like the printer it stands for, and draws
     * nothing.
     */
    private static final class PageCounter implements IPrinter {

        private final IPrinter printer;

        PageCounter(IPrinter printer) {
            this.printer = printer;
        }

        @Override
        public Device device() {
            // Measuring uses the real printer's device, so text sizes and page breaks match the
            // real pass.
            return printer.device();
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
            return printer.getBounds();
        }

        @Override
        public boolean startJob(String jobName) {
            return true;
        }

        @Override
        public boolean startPage() {
            // Every page starts, so the count is not cut short by the printer.
            return true;
        }

        @Override
        public void endPage() {
        }

        @Override
        public void endJob() {
        }

        @Override
        public void cancelJob() {
        }

        @Override
        public GC gc() {
            // A null GC makes every drawing method skip its drawing.
            return null;
        }
    }
}
