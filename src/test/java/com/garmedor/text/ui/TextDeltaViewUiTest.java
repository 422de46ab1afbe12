/*
 * Opens two- and three-file comparisons through CompareFixture and checks the comparison from
 * outside: delta counts, the status line summary, the bird's-eye marker strip, synced scrolling
 * with folding, intra-line differences, sash painting, highlight colours, the ignore toggle, the
 * font and syntax colouring. Tests act by sending synthetic SWT events to the widgets and settle
 * so that posted work finishes before they assert. Helpers build numbered line texts and read the
 * status labels.
 */
package com.garmedor.text.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.garmedor.internal.ui.CompareFixture.all;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.internal.ui.CompareFixture;
import com.garmedor.script.Role;
import com.garmedor.text.internal.ui.TextInlineDiffExpandable;
import com.garmedor.text.internal.ui.TextViewerUtil;
import com.garmedor.ui.BirdsEye;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.Sash;
import com.norvabex.util.Const;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.Rule;
import org.junit.Test;

/**
 * The comparison window as the start opens it: the compare editor on two or three files.
 */
public class TextDeltaViewUiTest {

    @Rule
    public CompareFixture fixture = new CompareFixture();

    private TextDeltaView open(String extension, String... contents) throws Exception {
        return fixture.open(extension, contents);
    }

    private static void settle() {
        CompareFixture.settle();
    }

    /** The counts that the window's status line shows. */
    private String summary() {
        // Collects the text of each CLabel under the editor's shell that is one of - + ~ !
        // followed by digits, joined in widget order, for example "-0 +1 ~1 !0".
        return all(fixture.editor.getSite().getShell()).stream().filter(c -> c instanceof CLabel)
            .map(c -> ((CLabel) c).getText()).filter(t -> t != null && t.matches("[-+~!]\\d+"))
            .collect(Collectors.joining(" "));
    }

    private static String lines(int from, int to, String changed) {
        final StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(i == 30 && changed != null ? changed : "line " + i).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void twoWayComparisonShowsItsDeltasAndSummary() throws Exception {
        final TextDeltaView view = open(".txt", "a\nb\nc\nd\n", "a\nB\nc\nd\ne\n");
        // Two changes: b becomes B, and e is added at the end.
        assertEquals(2, view.getDeltas().stream().filter(d -> !d.isSame()).count());
        // The +1 and ~1 counts match the added e and the changed b.
        assertEquals("-0 +1 ~1 !0", summary());
    }

    @Test
    public void threeWayComparisonShowsItsConflict() throws Exception {
        final TextDeltaView view = open(".txt", "a\nmine\nc\n", "a\nb\nc\n", "a\ntheirs\nc\n");
        assertTrue(view.isThreeWay());
        // mine and theirs replace b differently on the same line, which counts as one conflict.
        assertEquals("-0 +0 ~0 !1", summary());
    }

    @Test
    public void clickingABirdsEyeMarkerSelectsItsDelta() throws Exception {
        final TextDeltaView view = open(".txt", lines(1, 60, null), lines(1, 60, "changed"));
        final BirdsEye birdsEye = view.birdsEye();
        // The last marker is clicked with button 1 at x 2, halfway down its height.
        final BirdsEye.Marker marker = birdsEye.markers.get(birdsEye.markers.size() - 1);
        final Event click = new Event();
        click.button = 1;
        click.x = 2;
        click.y = marker.y + marker.height / 2;
        birdsEye.notifyListeners(SWT.MouseDown, click);
        settle();
        // The selected delta must be the marker's own delta object.
        assertSame(marker.delta(), view.deltaModel().getSelected());
    }

    @Test
    public void theBirdsEyeTipShowsTheLinesOfEachSide() throws Exception {
        final TextDeltaView view = open(".txt", "a\nb\nc", "a\nx\nc");
        final BirdsEye birdsEye = view.birdsEye();
        final BirdsEye.Marker marker = birdsEye.markers.get(0);
        final Event move = new Event();
        move.y = marker.y + marker.height / 2;
        birdsEye.notifyListeners(SWT.MouseMove, move);
        // The tip gives the line number and text for each side, joined by the platform line
        // ending.
        assertEquals("2: b" + Const.LINE_ENDING + "2: x", birdsEye.getToolTipText());
    }

    @Test
    public void withoutSyncedScrollingTheBirdsEyeMarkersStayInside() throws Exception {
        // The right side has 300 lines and the left 100. With syncing off, the last marker must
        // still end within the strip's height after a resize.
        final TextDeltaView view = open(".txt", lines(1, 100, null), lines(1, 300, "changed"));
        view.getInput().preferences().setValue(PrefKey.C_SYNC_V_SCROLL.toString(), false);
        settle();
        final BirdsEye birdsEye = view.birdsEye();
        birdsEye.notifyListeners(SWT.Resize, new Event());
        settle();
        final BirdsEye.Marker last = birdsEye.markers.get(birdsEye.markers.size() - 1);
        assertTrue(last.y + " + " + last.height + " > " + birdsEye.getSize().y,
            last.y + last.height <= birdsEye.getSize().y);
    }

    @Test
    public void scrollingOnePaneScrollsTheOtherAlsoPastFoldedLines() throws Exception {
        final StringBuilder left = new StringBuilder(), right = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            left.append("line ").append(i).append('\n');
            // Every twelfth line differs, which gives many short changes with unchanged runs
            // between them.
            right.append(i % 12 == 0 ? "changed " : "line ").append(i).append('\n');
        }
        final TextDeltaView view = open(".txt", left.toString(), right.toString());
        view.viewer(Role.REF).setTopIndex(120);
        settle();
        // With synced scrolling, ONE follows REF to the same top line.
        assertEquals(120, view.viewer(Role.ONE).getTopIndex());
        view.getInput().preferences().setValue(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString(), true);
        settle();
        view.viewer(Role.REF).setTopIndex(240);
        settle();
        assertEquals(240, view.viewer(Role.ONE).getTopIndex());
    }

    @Test
    public void unchangedRegionsFoldWhenFoldingIsOn() throws Exception {
        final TextDeltaView view = open(".txt", lines(1, 60, null), lines(1, 60, "changed"));
        view.getInput().preferences().setValue(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString(), true);
        settle();
        final ProjectionViewer viewer = (ProjectionViewer) view.viewer(Role.ONE);
        assertEquals(2, collapsed(viewer));
        assertTrue(viewer.getTextWidget().getLineCount() < 30);
        assertTrue("three lines of context stay at the end",
            viewer.getTextWidget().getText().endsWith("line 58\nline 59\nline 60\n"));
        ((ProjectionViewer) view.viewer(Role.REF)).doOperation(ProjectionViewer.EXPAND_ALL);
        settle();
        assertEquals("the other pane follows every fold that one pane opens at once", 0, collapsed(viewer));
    }

    /**
     * Counts the collapsed annotations in the viewer's projection model.
     */
    private static int collapsed(ProjectionViewer viewer) {
        int collapsed = 0;
        for (Iterator<?> it = viewer.getProjectionAnnotationModel().getAnnotationIterator(); it.hasNext();) {
            if (((ProjectionAnnotation) it.next()).isCollapsed()) {
                collapsed++;
            }
        }
        return collapsed;
    }

    @Test
    public void aSelectedChangeShowsItsIntraLineDifferences() throws Exception {
        final TextDeltaView view = open(".txt", "same\nthe quick fox\n", "same\nthe slow fox\n");
        // The first changed delta is selected so that its intra-line children are computed.
        final DiffRange delta = view.getDeltas().stream().filter(d -> !d.isSame()).findFirst().get();
        view.deltaModel().selectDelta(delta, true, true);
        settle();
        assertEquals(1, delta.children().size());
        final DiffRange inline = delta.children().iterator().next();
        // Its single child covers "slow" in ONE's document.
        assertEquals("slow", view.getInput().document(Role.ONE).get(inline.offset(Role.ONE), inline.length(Role.ONE)));
        // The style range at the child's offset must carry a background colour.
        final StyleRange style = view.viewer(Role.ONE).getTextWidget().getStyleRangeAtOffset(inline.offset(Role.ONE));
        assertNotNull(style);
        assertNotNull(style.background);
    }

    @Test
    public void theInlineDifferencesShowTheSelectedChangeAgainWhenTheCaretComesBackToIt() throws Exception {
        final TextDeltaView view = open(".txt", "same\nthe quick fox\n", "same\nthe slow fox\n");
        final StyledText pane = view.viewer(Role.REF).getTextWidget();
        view.setFocus(Role.REF);
        CompareFixture.focus(pane);
        // Ctrl+End to the empty last line, which is in no change, and a click back into the change
        final Event end = new Event();
        end.keyCode = SWT.END;
        end.stateMask = SWT.CTRL;
        pane.notifyListeners(SWT.KeyDown, end);
        settle();
        // The caret at the end of the text shows that Ctrl+End reached the empty last line.
        assertEquals(pane.getCharCount(), pane.getCaretOffset());
        final Event click = new Event();
        click.button = 1;
        click.count = 1;
        // Offset 8 falls inside "the quick fox", which starts at offset 5; the click lands two
        // pixels below its top.
        click.x = pane.getLocationAtOffset(8).x;
        click.y = pane.getLocationAtOffset(8).y + 2;
        pane.notifyListeners(SWT.MouseDown, click);
        pane.notifyListeners(SWT.MouseUp, click);
        settle();
        // The inline-difference panel must show REF's text of the changed line again.
        final TextInlineDiffExpandable inspector = (TextInlineDiffExpandable) all(view.rootComposite()).stream()
            .filter(c -> c instanceof TextInlineDiffExpandable).findFirst().get();
        assertTrue(all(inspector).stream().anyMatch(c -> c instanceof StyledText && "the quick fox".equals(((StyledText) c).getText())));
    }

    @Test
    public void theSashConnectsAChangeAcrossItsWholeWidthAlsoWhenOnlyAPartIsRepainted() throws Exception {
        final TextDeltaView view = open(".txt", "a\nb\nc\n", "a\nB\nc\n");
        final DiffRange delta = view.getDeltas().stream().filter(d -> !d.isSame()).findFirst().get();
        final Sash sash = view.verticalSash(Relation.REF_ONE);
        // Only a 5-pixel strip at the sash's right edge is repainted, into an image the size of
        // the sash.
        final int width = sash.width(), height = sash.getSize().y;
        final Image image = new Image(sash.getDisplay(), width, height);
        final GC gc = new GC(image);
        try {
            final Event paint = new Event();
            paint.gc = gc;
            paint.x = width - 5;
            paint.width = 5;
            paint.height = height;
            sash.notifyListeners(SWT.Paint, paint);
        } finally {
            gc.dispose();
        }
        // right.x is used as the row to sample, taken from the pixel range of the changed line in
        // ONE.
        final Point right = TextViewerUtil.linePixelRangeFromPosition(view.viewer(Role.ONE), delta.position(Role.ONE));
        final ImageData data = image.getImageData();
        image.dispose();
        // Pixel (2,5) is taken as the background. The row must differ from it both at x 2, outside
        // the repainted strip, and near the right edge.
        final int blank = data.getPixel(2, 5);
        assertNotEquals("the left end of its border", blank, data.getPixel(2, right.x));
        assertNotEquals("and its right end", blank, data.getPixel(width - 3, right.x));
    }

    @Test
    public void textReplacedWhileItsIntraLineDifferencesAreOnTheirWayIsNotStyledWithThem() throws Exception {
        final TextDeltaView view = open(".txt", "same\nthe quick fox\n", "same\nthe slow fox\n");
        final StyledText pane = view.viewer(Role.ONE).getTextWidget();
        final Display display = Display.getCurrent();
        // Gathers every status logged during the run; the final assert accepts only none.
        final List<IStatus> logged = new ArrayList<>();
        final ILogListener onLog = (status, plugin) -> logged.add(status);
        Platform.addLogListener(onLog);
        try {
            final List<DiffRange> before = view.getDeltas();
            // Inserting "a " at offset 5 starts a new comparison.
            pane.replaceTextRange(5, 0, "a ");
            // the loop runs until the new comparison's intra-line differences are found, not the redraw they post
            final long end = System.currentTimeMillis() + 10_000;
            while ((view.getDeltas() == before || view.getDeltas().stream().allMatch(d -> d.isSame() || d.children() == null))
                    && System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(5);
                }
            }
            Thread.sleep(100);
            // Emptying the whole text leaves the old intra-line offsets past its end; styling with
            // them would log a status, which the final assert rules out.
            pane.replaceTextRange(0, pane.getCharCount(), "");
            // another delta is selected, and the posted redraw runs, before the new text is compared
            view.deltaModel().selectDelta(view.getDeltas().get(0), false, true);
            // Dispatches every pending event without waiting.
            while (display.readAndDispatch()) {
            }
            settle();
        } finally {
            Platform.removeLogListener(onLog);
        }
        assertEquals("[]", logged.toString());
    }

    @Test
    public void aLineAddedOnOneSideOfThreeIsHighlightedAsAnAddition() throws Exception {
        // The line added exists only in the first file, and the other two files are identical.
        final TextDeltaView view = open(".txt", "a\nadded\nb\n", "a\nb\n", "a\nb\n");
        final DiffRange delta = view.getDeltas().stream().filter(d -> !d.isSame()).findFirst().get();
        view.deltaModel().selectDelta(delta, true, true);
        settle();
        final StyleRange style = view.viewer(Role.ONE).getTextWidget().getStyleRangeAtOffset(delta.offset(Role.ONE));
        // The highlight on ONE at the delta's offset must use DeltaColor's FG colour for that
        // delta.
        assertEquals(DeltaColor.getColor(delta, DeltaPart.FG, false), style.background.getRGB());
    }

    @Test
    public void theDashboardsIgnoreToggleRecompares() throws Exception {
        final TextDeltaView view = open(".txt", "a\nb c\n", "a\nb  c\n");
        assertEquals("-0 +0 ~1 !0", summary());
        // Finds the ignore-white-space check box in the view by its label.
        final Button ignoreWhitespace = (Button) all(view.rootComposite()).stream()
            .filter(c -> c instanceof Button && Msg.TextPrefPage_ignoreWhitespace.equals(((Button) c).getText()))
            .findFirst().get();
        // setSelection alone fires nothing, so Selection is sent to make the view compare again.
        ignoreWhitespace.setSelection(true);
        ignoreWhitespace.notifyListeners(SWT.Selection, new Event());
        settle();
        assertEquals("-0 +0 ~0 !0", summary());
    }

    @Test
    public void theComparisonFontIsDefinedAndThePanesFollowIt() throws Exception {
        final TextDeltaView view = open(".txt", "a\n", "b\n");
        final FontRegistry fonts = JFaceResources.getFontRegistry();
        final String id = "com.garmedor.ui.editorFont";
        assertTrue(fonts.hasValueFor(id));
        final FontData[] defined = fonts.getFontData(id);
        // A 17-point font put under the id must reach the REF pane at once; the fonts that were
        // defined are put back afterwards.
        fonts.put(id, new FontData[] { new FontData("Sans", 17, SWT.NORMAL) });
        try {
            assertEquals(17, view.viewer(Role.REF).getTextWidget().getFont().getFontData()[0].getHeight());
        } finally {
            fonts.put(id, defined);
        }
    }

    @Test
    public void aKnownExtensionGetsItsCommentsColoured() throws Exception {
        final TextDeltaView view = open(".java", "int a; // note\n", "int b; // note\n");
        final StyledText text = view.viewer(Role.REF).getTextWidget();
        final StyleRange comment = text.getStyleRangeAtOffset(text.getText().indexOf("// note"));
        final StyleRange code = text.getStyleRangeAtOffset(0);
        assertNotNull(comment);
        // The comment's foreground must differ from the code's, or from null when the code has no
        // style range.
        assertNotEquals(code == null ? null : code.foreground, comment.foreground);
    }

    @Test
    public void theTextEditorKeysMoveTheCaretOfTheFocusedPane() throws Exception {
        final TextDeltaView view = open(".txt", "abc\ndef\n", "abc\nxyz\n");
        final StyledText left = view.viewer(Role.REF).getTextWidget();
        view.setFocus(Role.REF);
        settle();
        // Offset 5 is inside "def", which spans offsets 4 to 6, so End moves the caret to 7,
        // before that line's newline.
        left.setCaretOffset(5);
        final Event end = new Event();
        end.keyCode = SWT.END;
        left.notifyListeners(SWT.KeyDown, end);
        assertEquals(7, left.getCaretOffset());
    }
}
