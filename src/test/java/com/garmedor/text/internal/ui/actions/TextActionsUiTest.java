/*
 * Drives the text actions of an open comparison through the CompareFixture rule: actions are run
 * by their id, menu entries are chosen by their labels, and dialogs are answered by callbacks
 * registered before they open. Each test then reads a side's document text and checks it, or
 * checks the side's modified flag, the error stored for the side, or the size of a printed file.
 * CompareFixture.settle after each step lets posted UI work finish before the asserts run.
 */
package com.garmedor.text.internal.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garmedor.Doc;
import com.garmedor.internal.ui.CompareFixture;
import com.garmedor.script.Role;
import com.garmedor.text.internal.ui.dialogs.SelectEncodingDialog;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.io.TextEncoding;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Rule;
import org.junit.Test;

/**
 * The text actions of the comparison: encoding, line endings, XML and printing.
 */
public class TextActionsUiTest {

    @Rule
    public CompareFixture fixture = new CompareFixture();

    /**
     * Gives focus to the pane of focus, runs the controller's action registered under id, then
     * settles.
     */
    private static void run(TextDeltaView view, Role focus, String id) {
        view.setFocus(focus);
        view.controller().getAction(id).run();
        CompareFixture.settle();
    }

    /**
     * Focuses the pane of {@code focus} and chooses the entry at {@code path} in {@code menu},
     * each menu on the way filled as when it opens.
     */
    private static void choose(TextDeltaView view, Role focus, Menu menu, String... path) {
        view.setFocus(focus);
        MenuItem entry = null;
        for (String label : path) {
            // From the second label on, the submenu of the entry matched before is searched, so a
            // path walks down one cascade at a time.
            menu = entry != null ? entry.getMenu() : menu;
            // Sending SWT.Show lets menus that fill themselves as they open add their items before
            // they are searched.
            menu.notifyListeners(SWT.Show, new Event());
            // Mnemonic ampersands are stripped and a prefix match is used, so "Windows" matches a
            // longer label. The first match wins, and a missing label fails the test.
            entry = Arrays.stream(menu.getItems()).filter(item -> item.getText().replace("&", "").startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError(label + " is not in the menu"));
        }
        entry.notifyListeners(SWT.Selection, new Event());
        CompareFixture.settle();
    }

    private static Menu contextMenu(TextDeltaView view, Role role) {
        return view.viewer(role).getTextWidget().getMenu();
    }

    private static String text(TextDeltaView view, Role role) {
        return view.getInput().document(role).get();
    }

    @Test
    public void aSideReopenedInAnotherEncodingShowsTheDecodedText() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\n", "b\n");
        // The reference file is rewritten with é as a single ISO-8859-1 byte, so the side reads
        // "café" only if it is decoded with that encoding.
        Files.write(fixture.files.get(0), "caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        // The callback is registered before the action runs, so it is in place when the encoding
        // dialog opens.
        CompareFixture.whenOpen(SelectEncodingDialog.class, dialog -> {
            dialog.getEncodingChooser().setSelectedEncoding(new TextEncoding("ISO-8859-1"));
            CompareFixture.pressDefault(dialog);
        });
        run(view, Role.REF, "setEncoding");
        assertEquals("caf\u00e9\n", text(view, Role.REF));
    }

    @Test
    public void eachLineEndingConversionChangesTheDelimitersAndMarksTheSideModified() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\nb\n", "a\nb\n");
        final Doc doc = (Doc) view.getInput().doc(0, Role.ONE);
        final Menu menuBar = view.getControl().getShell().getMenuBar();
        // Windows gives \r\n, Mac OS 9 a lone \r and Unix \n, and each conversion rewrites every
        // delimiter of the side.
        choose(view, Role.ONE, menuBar, "File", "Convert Line Endings To", "Windows");
        assertEquals("a\r\nb\r\n", text(view, Role.ONE));
        assertTrue(doc.isModified());
        choose(view, Role.ONE, menuBar, "File", "Convert Line Endings To", "Mac OS 9");
        assertEquals("a\rb\r", text(view, Role.ONE));
        choose(view, Role.ONE, menuBar, "File", "Convert Line Endings To", "Unix");
        assertEquals("a\nb\n", text(view, Role.ONE));
    }

    @Test
    public void prettifiesAndCanonicalizesAnXmlSideAndReportsMalformedXml() throws Exception {
        final TextDeltaView view = fixture.open(".xml", "<a><b x='1' w='2'/></a>", "<a>\n  <b/>\n</a>\n");
        choose(view, Role.REF, contextMenu(view, Role.REF), "Format XML");
        // The pattern only requires b on its own indented line between the <a> lines; it fixes
        // neither attribute order nor indent width. The text itself is the failure message.
        assertTrue(text(view, Role.REF), text(view, Role.REF).matches("(?s)<a>\\s*\\n\\s+<b .*/>\\s*\\n</a>\\s*"));
        choose(view, Role.REF, contextMenu(view, Role.REF), "Canonicalize XML");
        // The canonical form sorts attributes (w before x), quotes them with double quotes and
        // writes the empty element as a start and an end tag.
        assertTrue(text(view, Role.REF), text(view, Role.REF).contains("<b w=\"2\" x=\"1\"></b>"));

        // The unclosed b makes the ONE side malformed XML.
        view.getInput().document(Role.ONE).set("<a><b></a>");
        CompareFixture.settle();
        // A one-element array lets the lambda record the alert's title.
        final String[] alert = new String[1];
        CompareFixture.whenOpen(MessageDialog.class, dialog -> {
            alert[0] = dialog.getShell().getText();
            dialog.close();
        });
        choose(view, Role.ONE, contextMenu(view, Role.ONE), "Format XML");
        // Formatting malformed XML leaves the text as it was and records an error in the side's
        // URI info.
        assertEquals("<a><b></a>", text(view, Role.ONE));
        assertNotNull(view.getInput().uriInfos().get(Role.ONE).error());
        assertNotNull("the error is shown", alert[0]);
    }

    @Test
    public void printingTheComparisonToAFileProducesPages() throws Exception {
        final StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            lines.append("line ").append(i).append('\n');
        }
        final TextDeltaView view = fixture.open(".txt", lines.toString(), lines.toString().replace("line 7\n", "seven\n"));
        final Path out = fixture.getRoot().toPath().resolve("print.pdf");
        PrinterData data = new PrinterData();
        // Uses the printer named "Print to File" if it is listed; otherwise an empty PrinterData
        // is used. Either way output goes to the file out.
        for (PrinterData printerData : Printer.getPrinterList()) {
            if (printerData.name.equals("Print to File")) {
                data = printerData;
            }
        }
        data.printToFile = true;
        data.fileName = out.toString();
        final Printer printer = new Printer(data);
        try {
            view.print(IPrinter.of(printer), new NullProgressMonitor());
        } finally {
            // The printer is disposed even if printing throws.
            printer.dispose();
        }
        // the printing system writes the file in the background
        for (int i = 0; i < 50 && (!Files.exists(out) || Files.size(out) < 1000); i++) {
            CompareFixture.settle();
        }
        assertTrue(Files.size(out) > 1000);
    }
}
