// Stand-in for the PDF library's PDFPage (com.sun.pdfview): one page of a PDFFile. Its size is the
// page's crop box as shown (turned by the page's rotation); getImage has Apache PDFBox draw the page
// and copies the pixels into an android.graphics.Bitmap.
package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PDFPage {
    private final PDFFile file;
    private final int index;
    private final float width;
    private final float height;

    PDFPage(PDFFile file, int index) {
        this.file = file;
        this.index = index;
        PDPage page = file.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = turned ? box.getHeight() : box.getWidth();
        height = turned ? box.getWidth() : box.getHeight();
    }

    /** Width over height. */
    public float getAspectRatio() {
        return width / height;
    }

    /**
     * The whole page drawn into a {@code width} x {@code height} bitmap; {@code drawbg} paints the
     * page white first (else it is transparent where the page draws nothing). The callers pass a null
     * {@code clip} (the whole page) and {@code wait} true; drawing always finishes before the return.
     */
    public Bitmap getImage(int width, int height, RectF clip, boolean drawbg, boolean wait) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page with the background colour before drawing.
            g.setBackground(new java.awt.Color(drawbg ? 0xffffffff : 0, true));
            synchronized (file) {
                file.renderer.renderPageToGraphics(index, g, width / this.width, height / this.height);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
