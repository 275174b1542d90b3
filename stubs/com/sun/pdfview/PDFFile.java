// Stand-in for the PDF library's PDFFile (com.sun.pdfview), which no served package has: it hands on to
// Apache PDFBox to read the document and count its pages. Pages are numbered from 1.
package com.sun.pdfview;

import net.sf.andpdf.nio.ByteBuffer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

public class PDFFile {
    final PDDocument document;
    final PDFRenderer renderer;

    public PDFFile(ByteBuffer buf) throws IOException {
        document = PDDocument.load(buf.array());
        renderer = new PDFRenderer(document);
    }

    public int getNumPages() {
        return document.getNumberOfPages();
    }

    /** Page {@code pagenum}, from 1; the page is read at once, so {@code wait} changes nothing. */
    public PDFPage getPage(int pagenum, boolean wait) {
        return new PDFPage(this, pagenum - 1);
    }
}
