package com.garmedor.internal.ui;

import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.junit.rules.TemporaryFolder;

/**
 * Opens files in the compare editor as the start does, and closes it after the test.
 */
public class CompareFixture extends TemporaryFolder {

    public IEditorPart editor;
    public final List<Path> files = new ArrayList<>();

    public static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Opens the files (LEFT RIGHT or LEFT ANCESTOR RIGHT) and waits for the comparison. */
    public TextDeltaView open(String extension, String... contents) throws IOException, PartInitException {
        final String[] paths = new String[contents.length];
        for (int i = 0; i < contents.length; i++) {
            final Path file = newFile("f" + files.size() + extension).toPath();
            Files.write(file, contents[i].getBytes(StandardCharsets.UTF_8));
            files.add(file);
            paths[i] = file.toString();
        }
        editor = page().openEditor(new CompareEditorInput(paths), CompareEditor.ID);
        settle();
        return (TextDeltaView) editor.getAdapter(DeltaView.class);
    }

    /** Waits for the comparison jobs and the UI work they post. */
    public static void settle() {
        final Display display = Display.getCurrent();
        try {
            for (int i = 0; i < 5; i++) {
                Job.getJobManager().join(RangeDifferencerJob.JOB_FAMILY, null);
                final long end = System.currentTimeMillis() + 100;
                while (System.currentTimeMillis() < end) {
                    if (!display.readAndDispatch()) {
                        Thread.sleep(5);
                    }
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Gives {@code control} the focus and waits until the window system has given it. */
    public static void focus(Control control) {
        final long end = System.currentTimeMillis() + 5000;
        control.getShell().forceActive();
        while (!control.isFocusControl() && System.currentTimeMillis() < end) {
            control.setFocus();
            settle();
        }
    }

    /**
     * Hands the next dialog of type {@code type} that opens to {@code answer}, which closes it,
     * as a user would.
     */
    public static <T extends Window> void whenOpen(Class<T> type, Consumer<T> answer) {
        final Display display = Display.getCurrent();
        display.timerExec(200, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (type.isInstance(shell.getData())) {
                        answer.accept(type.cast(shell.getData()));
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
    }

    /** Presses the default button of the dialog. */
    public static void pressDefault(Window dialog) {
        dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
    }

    /** Every control under {@code parent}. */
    public static List<Control> all(Composite parent) {
        final List<Control> controls = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            controls.add(child);
            if (child instanceof Composite) {
                controls.addAll(all((Composite) child));
            }
        }
        return controls;
    }

    @Override
    protected void after() {
        page().closeAllEditors(false);
        super.after();
    }
}
