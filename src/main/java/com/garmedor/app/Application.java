package com.garmedor.app;

import java.util.Arrays;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the workbench with the comparison of the files named on the command line:
 * {@code LEFT RIGHT}, or {@code LEFT ANCESTOR RIGHT}.
 */
public class Application implements IApplication {

    /**
     * Any argument starting with "-" is dropped. For example, -clearPersistedState a.txt b.txt
     * leaves {a.txt, b.txt}.
     */
    @Override
    public Object start(IApplicationContext context) {
        // Options such as -clearPersistedState are the workbench's, not files.
        final String[] files = Arrays.stream((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS))
            .filter(arg -> !arg.startsWith("-")).toArray(String[]::new); //$NON-NLS-1$
        return run(new AppWorkbenchAdvisor(files));
    }

    /**
     * Runs the workbench with the given advisor until it closes.
     */
    public static Object run(AppWorkbenchAdvisor advisor) {
        // The display must exist before the workbench is created. The finally block disposes it
        // even when the workbench fails.
        final Display display = PlatformUI.createDisplay();
        try {
            final int rc = PlatformUI.createAndRunWorkbench(display, advisor);
            // A restart request is passed on as EXIT_RESTART so the program starts again. Every
            // other return code ends it with EXIT_OK.
            return rc == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    @Override
    public void stop() {
        // There is nothing to close when the workbench never started or has already ended. The
        // close itself runs on the display's thread through syncExec.
        if (PlatformUI.isWorkbenchRunning()) {
            final Display display = PlatformUI.getWorkbench().getDisplay();
            display.syncExec(() -> PlatformUI.getWorkbench().close());
        }
    }
}
