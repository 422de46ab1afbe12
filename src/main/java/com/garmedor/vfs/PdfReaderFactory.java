package com.garmedor.vfs;

import com.garmedor.interfaces.IDocReader;
import com.garmedor.interfaces.IDocReaderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Creates the readers of compound documents: they extract the text of a PDF, page after page. A
 * damaged PDF fails with the parser's IOException.
 */
public class PdfReaderFactory implements IDocReaderFactory {

    /** The id the documents find the factory by (see {@link com.garmedor.DocReaderFactory}). */
    public static final String ID = "com.garmedor.vfs.compoundDocReaderFactory";

    @Override
    public IDocReader createReader() {
        return (is, contentType) -> {
            try (PDDocument pdf = Loader.loadPDF(is.readAllBytes())) {
                return new PDFTextStripper().getText(pdf);
            }
        };
    }
}
