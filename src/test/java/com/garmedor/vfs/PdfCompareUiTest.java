package com.garmedor.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmedor.Doc;
import com.garmedor.internal.ui.CompareEditor;
import com.garmedor.internal.ui.CompareEditorInput;
import com.garmedor.internal.ui.CompareFixture;
import com.garmedor.interfaces.TextExtractionException;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.eclipse.jface.dialogs.MessageDialog;
import org.junit.Rule;
import org.junit.Test;

/**
 * PDFs compared as the text extracted from them.
 */
public class PdfCompareUiTest {

    @Rule
    public CompareFixture fixture = new CompareFixture();

    @Test
    public void twoPdfsAreComparedByTheirText() throws Exception {
        TextDeltaView view = open(pdf("left.pdf", "alpha", "beta", "gamma"), pdf("right.pdf", "alpha", "BETA", "gamma"));

        assertEquals("alpha\nbeta\ngamma\n", view.viewer(Role.REF).getTextWidget().getText());
        assertEquals("alpha\nBETA\ngamma\n", view.viewer(Role.ONE).getTextWidget().getText());
        assertEquals(1, view.getDeltas().stream().filter(delta -> !delta.isSame()).count());
    }

    @Test
    public void aDamagedPdfShowsTheExtractionError() throws Exception {
        File damaged = fixture.newFile("damaged.pdf");
        Files.writeString(damaged.toPath(), "%PDF-1.4\nnot a pdf");
        List<String> alerts = new ArrayList<>();
        CompareFixture.whenOpen(MessageDialog.class, dialog -> {
            alerts.add(dialog.getShell().getText());
            dialog.close();
        });

        TextDeltaView view = open(pdf("good.pdf", "alpha"), damaged.getPath());

        assertEquals(1, alerts.size());
        assertTrue(((Doc) view.doc(Role.ONE)).uriInfo().error() instanceof TextExtractionException);
        assertTrue(view.viewer(Role.ONE).getTextWidget().getText().startsWith("Couldn't extract the text of 'damaged.pdf'"));
    }

    private static TextDeltaView open(String... paths) throws Exception {
        DeltaView view = CompareFixture.page().openEditor(new CompareEditorInput(paths), CompareEditor.ID)
                .getAdapter(DeltaView.class);
        CompareFixture.settle();
        return (TextDeltaView) view;
    }

    /**
     * Writes a PDF of one page with {@code lines} and gives its path.
     */
    private String pdf(String name, String... lines) throws IOException {
        File file = fixture.newFile(name);
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(pdf, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.setLeading(16);
                text.newLineAtOffset(72, 700);
                for (String line : lines) {
                    text.showText(line);
                    text.newLine();
                }
                text.endText();
            }
            pdf.save(file);
        }
        return file.getPath();
    }
}
