package com.garmedor.app;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the program's workbench, runs the test fragment's {@code *UiTest} classes on the UI
 * thread, prints {@code N passed, N failed}, closes the workbench and exits with 0 or 1.
 */
public class WorkbenchTestApplication implements IApplication {

    private Result result;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        final Bundle host = FrameworkUtil.getBundle(Application.class);
        final List<Class<?>> classes = new ArrayList<>();
        final Enumeration<URL> entries = host.findEntries("com/garmedor", "*UiTest.class", true);
        while (entries != null && entries.hasMoreElements()) {
            final String path = entries.nextElement().getPath();
            classes.add(host.loadClass(path.substring(1, path.length() - ".class".length()).replace('/', '.')));
        }
        Application.run(new AppWorkbenchAdvisor(new String[0]) {
            @Override
            public void postStartup() {
                super.postStartup();
                Display.getCurrent().asyncExec(() -> {
                    result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
                    PlatformUI.getWorkbench().close();
                });
            }
        });
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        final int failed = result.getFailureCount();
        System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
        return failed == 0 && result.getRunCount() > 0 ? EXIT_OK : Integer.valueOf(1);
    }

    @Override
    public void stop() {
        // the workbench closes itself after the tests
    }
}
