package com.garmedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garmedor.Doc;
import com.garmedor.PrefKey;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.internal.ui.CompareEditor;
import com.garmedor.internal.ui.CompareEditorInput;
import com.garmedor.internal.ui.CompareFixture;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.MergeOp;
import com.garmedor.text.internal.ui.MergeSupport;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.dialogs.LocalResourceDialog;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.IUpdate;
import org.junit.Rule;
import org.junit.Test;

/**
 * Navigating, merging, editing and saving in the compare editor, through the controller's actions
 * as the menus and keys reach them.
 */
public class DeltaActionControllerUiTest {

    @Rule
    public CompareFixture fixture = new CompareFixture();

    private static String text(TextDeltaView view, Role role) {
        return view.getInput().document(role).get();
    }

    private static List<DiffRange> changes(TextDeltaView view) {
        return view.getDeltas().stream().filter(d -> !d.isSame()).collect(Collectors.toList());
    }

    /** Runs the action as a menu or key does: only when it is enabled. */
    private static boolean run(TextDeltaView view, String id) {
        final IAction action = view.controller().getAction(id);
        ((IUpdate) action).update();
        if (!action.isEnabled()) {
            return false;
        }
        action.run();
        CompareFixture.settle();
        return true;
    }

    @Test
    public void goesToTheNextAndPreviousDeltaAndConflict() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\nmine\nc\nd\n", "a\nb\nc\nd\n", "a\ntheirs\nc\nD\n");
        final List<DiffRange> changes = changes(view);
        assertSame("the first delta is selected at the start", changes.get(0), view.deltaModel().getSelected());
        assertTrue(run(view, "gotoNextDelta"));
        assertSame(changes.get(1), view.deltaModel().getSelected());
        assertFalse("nothing after the last delta", run(view, "gotoNextDelta"));
        assertTrue(run(view, "gotoPreviousConflict"));
        assertSame(changes.get(0), view.deltaModel().getSelected());
        assertFalse("no conflict before the first", run(view, "gotoPreviousConflict"));
    }

    @Test
    public void goesOnPastAnAdditionFromEitherPane() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\nb\nc\nd\ne\nf\n", "a\nb\nnew\nc\nd\ne\nF\n");
        final List<DiffRange> changes = changes(view);
        for (Role role : new Role[] { Role.REF, Role.ONE }) {
            view.setFocus(role);
            view.viewer(role).getTextWidget().setCaretOffset(1);
            assertTrue(run(view, "gotoNextDelta"));
            assertTrue(run(view, "gotoNextDelta"));
            assertTrue(run(view, "gotoPreviousDelta"));
            assertSame(role + ": the addition, not the lines around it", changes.get(0), view.deltaModel().getSelected());
            assertFalse(role + ": nothing before the addition", run(view, "gotoPreviousDelta"));
        }
    }

    @Test
    public void goingToADeltaKeepsTheCaretColumnWithinItsFirstLine() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "0123456789abcdef\nx\nsame\nabcd\n",
            "0123456789abcdef\ny\nsame\nabcde\n");
        view.viewer(Role.ONE).getTextWidget().setCaretOffset(12);
        assertTrue(run(view, "gotoNextDelta"));
        assertEquals("the caret stays at the end of 'abcde'", 29, view.viewer(Role.ONE).getTextWidget().getCaretOffset());
    }

    @Test
    public void goesBackToTheUsersOwnEdit() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\nb\nc\nd\n", "a\nB\nc\nd\n");
        assertFalse(run(view, "gotoPreviousEdit"));
        view.viewer(Role.ONE).getTextWidget().replaceTextRange(6, 0, "X");
        view.viewer(Role.ONE).getTextWidget().setCaretOffset(0);
        assertTrue(run(view, "gotoNextEdit"));
        assertEquals(6, view.viewer(Role.ONE).getTextWidget().getCaretOffset(), 1);
    }

    @Test
    public void stepsThroughTheUsersEditsOnceTheyAreCompared() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\nb\nc\nd\ne\n", "a\nB\nC\nD\ne\n");
        final StyledText text = view.viewer(Role.ONE).getTextWidget();
        text.replaceTextRange(6, 0, "X");
        CompareFixture.settle();
        text.replaceTextRange(2, 0, "Y");
        CompareFixture.settle();
        CompareFixture.focus(text);
        final IAction next = view.controller().getAction("gotoNextEdit");
        text.setCaretOffset(0);
        next.run();
        assertEquals(1, text.getLineAtOffset(text.getCaretOffset()));
        next.run();
        assertEquals(3, text.getLineAtOffset(text.getCaretOffset()));
        assertFalse("no edit after the caret, within the same delta", next.isEnabled());
        assertTrue(run(view, "gotoPreviousEdit"));
        assertEquals(1, text.getLineAtOffset(text.getCaretOffset()));
    }

    @Test
    public void stepsToTheEditThatIsLeftOnceLaterEditsAreUndone() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\nb\nc\nd\n", "a\nB\nC\nD\n");
        final StyledText text = view.viewer(Role.ONE).getTextWidget();
        for (int line = 1; line <= 3; line++) {
            text.replaceTextRange(text.getOffsetAtLine(line), 0, "X");
            CompareFixture.settle();
        }
        CompareFixture.focus(text);
        text.setCaretOffset(0);
        for (int line = 1; line <= 3; line++) {
            assertTrue(run(view, "gotoNextEdit"));
        }
        final IAction undo = fixture.editor.getEditorSite().getActionBars().getGlobalActionHandler(ActionFactory.UNDO.getId());
        undo.run();
        undo.run();
        CompareFixture.settle();
        assertEquals("a\nXB\nC\nD\n", text(view, Role.ONE));
        assertTrue(run(view, "gotoNextEdit"));
        assertEquals(1, text.getLineAtOffset(text.getCaretOffset()));
    }

    @Test
    public void stepsThroughEditsTypedWithFoldingOn() throws Exception {
        final StringBuilder left = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            left.append("line ").append(i).append('\n');
        }
        final TextDeltaView view = fixture.open(".txt", left.toString(), left.toString().replace("line 30\n", "changed\n"));
        view.getInput().preferences().setValue(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString(), true);
        CompareFixture.settle();
        final StyledText text = view.viewer(Role.ONE).getTextWidget();
        for (String line : new String[] { "line 28", "line 2" }) {
            text.setCaretOffset(text.getText().indexOf(line + "\n") + line.length());
            // the second key comes while the comparison that the first one schedules waits
            for (char c : "AB".toCharArray()) {
                final Event key = new Event();
                key.character = c;
                text.notifyListeners(SWT.KeyDown, key);
            }
            CompareFixture.settle();
        }
        assertTrue(text(view, Role.ONE).startsWith("line 1\nline 2AB\n"));
        CompareFixture.focus(text);
        text.setCaretOffset(0);
        assertTrue(run(view, "gotoNextEdit"));
        assertEquals("line 2AB", text.getLine(text.getLineAtOffset(text.getCaretOffset())));
        assertTrue(run(view, "gotoNextEdit"));
        assertEquals("line 28AB", text.getLine(text.getLineAtOffset(text.getCaretOffset())));
        assertTrue(run(view, "gotoPreviousEdit"));
        assertEquals("line 2AB", text.getLine(text.getLineAtOffset(text.getCaretOffset())));
    }

    @Test
    public void mergesADeltaEachWayAndUndoesTheMerge() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\nb\nc\n", "a\nB\nc\n");
        view.deltaModel().selectDelta(changes(view).get(0), false, true);
        assertTrue(MergeSupport.merge(view, Role.ONE, MergeOp.REPLACE));
        CompareFixture.settle();
        assertEquals("a\nB\nc\n", text(view, Role.REF));
        assertTrue(changes(view).isEmpty());

        view.setFocus(Role.REF);
        CompareFixture.settle();
        fixture.editor.getEditorSite().getActionBars().getGlobalActionHandler(ActionFactory.UNDO.getId()).run();
        CompareFixture.settle();
        assertEquals("a\nb\nc\n", text(view, Role.REF));

        view.deltaModel().selectDelta(changes(view).get(0), false, true);
        assertTrue(MergeSupport.merge(view, Role.REF, MergeOp.REPLACE));
        CompareFixture.settle();
        assertEquals("a\nb\nc\n", text(view, Role.ONE));
    }

    @Test
    public void mergesAllNonConflictsIntoTheAncestor() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "1\nmine\n3\nx\n5\n6\n7\n",
            "1\n2\n3\n4\n5\n6\n7\n", "1\ntheirs\n3\n4\n5\n6\nseven\n");
        assertTrue(run(view, "mergeNonConflicts"));
        assertEquals("1\n2\n3\nx\n5\n6\nseven\n", text(view, Role.REF));
        assertFalse("a second press has nothing to merge", run(view, "mergeNonConflicts"));
        assertEquals("1\n2\n3\nx\n5\n6\nseven\n", text(view, Role.REF));
        assertEquals(1, changes(view).stream().filter(d -> d.isOverallKind(com.garmedor.script.Delta.Kind.CONFLICT)).count());
    }

    @Test
    public void savesAnEditToTheFileAndReportsAFileThatCannotBeWritten() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\n", "b\n");
        view.viewer(Role.ONE).getTextWidget().replaceTextRange(0, 0, "edited ");
        // saved at once, while the comparison that the edit schedules waits to start
        assertTrue(fixture.editor.isDirty());
        fixture.editor.doSave(new NullProgressMonitor());
        assertEquals("edited b\n", Files.readString(fixture.files.get(1)));
        assertFalse(fixture.editor.isDirty());

        final Doc doc = (Doc) view.getInput().doc(0, Role.REF);
        view.viewer(Role.REF).getTextWidget().replaceTextRange(0, 0, "x");
        CompareFixture.settle();
        Files.delete(fixture.files.get(0));
        Files.createDirectory(fixture.files.get(0));
        try {
            doc.doSave(new NullProgressMonitor());
            fail("a directory stands where the file was");
        } catch (IOException expected) {
            assertTrue(doc.isModified());
        }
    }

    @Test
    public void aReadOnlyFileTakesTypingAfterTheUserAllowsEditingIt() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\n", "b\n");
        // For root every file is writable: the right side's file says here that it is not, and its
        // pane is read-only as the view opens such a file.
        final Doc doc = (Doc) view.getInput().doc(0, Role.ONE);
        final IResource file = doc.resource();
        doc.setResource((IResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IResource.class },
            (proxy, method, args) -> "isWritable".equals(method.getName()) ? Boolean.FALSE : method.invoke(file, args)));
        view.contentArea(Role.ONE).setEditable(false);
        view.setFocus(Role.ONE);
        CompareFixture.settle();
        CompareFixture.whenOpen(MessageDialog.class, CompareFixture::pressDefault);
        final StyledText text = view.viewer(Role.ONE).getTextWidget();
        for (char c : "xy".toCharArray()) {
            final Event key = new Event();
            key.character = c;
            text.notifyListeners(SWT.KeyDown, key);
        }
        assertEquals("the first key asks, Yes lets the second in", "yb\n", text(view, Role.ONE));
    }

    @Test
    public void savesTheFocusedSideAsANewFile() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\n", "b\n");
        final Path target = fixture.getRoot().toPath().resolve("copy.txt");
        view.setFocus(Role.ONE);
        CompareFixture.settle();
        CompareFixture.whenOpen(LocalResourceDialog.class, dialog -> {
            CompareFixture.all(dialog.getShell()).stream().filter(c -> c instanceof Text).map(c -> (Text) c)
                .findFirst().get().setText(target.toString());
            CompareFixture.pressDefault(dialog);
        });
        view.controller().getAction("saveAs").run();
        assertEquals("b\n", Files.readString(target, StandardCharsets.UTF_8));
    }

    @Test
    public void aFileChangedOrDeletedByAnotherProgramIsAnnounced() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\n", "b\n");
        CompareFixture.settle();
        final List<String> alerts = new ArrayList<>();
        CompareFixture.whenOpen(MessageDialog.class, dialog -> {
            alerts.add(dialog.getShell().getText());
            CompareFixture.pressDefault(dialog);
        });
        Files.writeString(fixture.files.get(0), "changed\n");
        Files.setLastModifiedTime(fixture.files.get(0), FileTime.fromMillis(System.currentTimeMillis() + 5000));
        for (int i = 0; i < 10 && !text(view, Role.REF).equals("changed\n"); i++) {
            CompareFixture.settle();
        }
        assertEquals("reloaded after the user said yes", "changed\n", text(view, Role.REF));

        CompareFixture.whenOpen(MessageDialog.class, dialog -> {
            alerts.add(CompareFixture.all(dialog.getShell()).stream().filter(c -> c instanceof Label)
                .map(c -> ((Label) c).getText()).collect(Collectors.joining()));
            dialog.close();
        });
        Files.delete(fixture.files.get(1));
        for (int i = 0; i < 10 && alerts.size() < 2; i++) {
            CompareFixture.settle();
        }
        assertTrue(alerts.toString(), alerts.get(1).contains("deleted"));
    }

    @Test
    public void aMissingFileIsAnnouncedWithItsError() throws Exception {
        final String missing = fixture.getRoot().toPath().resolve("missing.txt").toString();
        final List<String> alerts = new ArrayList<>();
        CompareFixture.whenOpen(MessageDialog.class, dialog -> {
            alerts.add(CompareFixture.all(dialog.getShell()).stream().filter(c -> c instanceof Label)
                .map(c -> ((Label) c).getText()).collect(Collectors.joining()));
            dialog.close();
        });
        CompareFixture.page().openEditor(new CompareEditorInput(fixture.newFile("a.txt").toString(), missing),
            CompareEditor.ID);
        for (int i = 0; i < 10 && alerts.isEmpty(); i++) {
            CompareFixture.settle();
        }
        assertEquals(List.of(missing + ": " + missing + ": No such file or directory"), alerts);
    }

    @Test
    public void writesTheReportAndTheSummaryOfTheComparison() throws Exception {
        final TextDeltaView view = fixture.open(".txt", "a\n<b>\nc\n", "a\nB\nc\nd\n");
        final String html = view.controller().reportHtml();
        assertTrue(html, html.contains("&lt;b&gt;") && html.contains("<pre>2: B"));
        assertEquals("0 deletions, 1 additions, 1 changes, 0 conflicts", view.controller().summaryText());
    }
}
