// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A canvas that paints an image at its top left corner and takes the image's size as its preferred
 * size. The image is not disposed by the canvas.
 */
public class ImageCanvas extends Canvas {

    private Image image;

    public ImageCanvas(Composite parent, int style) {
        super(parent, style);
        addPaintListener(this::paint);
    }

    /**
     * The image painted, or null.
     */
    public Image getImage() {
        return image;
    }

    /**
     * Sets the image to paint (null for none) and repaints.
     */
    public void setImage(Image image) {
        checkWidget();
        this.image = image;
        redraw();
    }

    private void paint(PaintEvent e) {
        if (image != null && !image.isDisposed()) {
            e.gc.drawImage(image, 0, 0);
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        checkWidget();
        int width = 0;
        int height = 0;
        if (image != null && !image.isDisposed()) {
            Rectangle bounds = image.getBounds();
            width = bounds.width;
            height = bounds.height;
        }
        if (wHint != SWT.DEFAULT) {
            width = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            height = hHint;
        }
        Rectangle trim = computeTrim(0, 0, width, height);
        return new Point(trim.width, trim.height);
    }
}
