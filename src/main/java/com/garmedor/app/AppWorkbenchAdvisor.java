package com.garmedor.app;

import com.garmedor.internal.ui.CompareEditor;
import com.garmedor.internal.ui.CompareEditorInput;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The workbench of the program: one window with the compare perspective.
 */
public class AppWorkbenchAdvisor extends WorkbenchAdvisor {

    /** The files to compare, in the order they are shown. */
    protected final String[] files;

    public AppWorkbenchAdvisor(String[] files) {
        // A null array is taken as no files, so postStartup and subclasses never need to check for
        // null.
        this.files = files != null ? files : new String[0];
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new AppWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return ComparePerspective.ID;
    }

    /**
     * Opens the comparison of the files named on the command line.
     */
    @Override
    public void postStartup() {
        // Two names mean LEFT RIGHT and three mean LEFT ANCESTOR RIGHT. With fewer than two, no
        // editor opens and the editor area stays empty.
        if (files.length >= 2) {
            try {
                getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .openEditor(new CompareEditorInput(files), CompareEditor.ID);
            } catch (PartInitException ex) {
                // postStartup cannot throw checked exceptions, so a failure to open the editor is
                // rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        }
    }
}
