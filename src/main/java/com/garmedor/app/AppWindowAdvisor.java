/*
 * Configures the program's one workbench window. It hands the workbench an action bar advisor for
 * the menus and tool bar, then sets the window's size, bars and title in preWindowOpen, before the
 * window is shown.
 */
package com.garmedor.app;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The window of the program: menus, tool bar and status line.
 */
public class AppWindowAdvisor extends WorkbenchWindowAdvisor {

    public AppWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new AppActionBarAdvisor(configurer);
    }

    @Override
    public void preWindowOpen() {
        final IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // The first window opens 1200 pixels wide and 800 high.
        configurer.setInitialSize(new Point(1200, 800));
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setTitle("Compare"); //$NON-NLS-1$
    }
}
