/*
 * Builds the window's menu bar from six standard workbench actions. The platform calls makeActions
 * first, which creates the actions and keeps them in fields, and then fillMenuBar, which places
 * them in the File, Edit and Window menus. Registering the actions lets the advisor dispose of
 * them and makes their key bindings active.
 */
package com.garmedor.app;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The platform's own File (Save, Print, Exit), Edit (Undo, Redo) and Window (Preferences) entries;
 * the comparison's actions reach them through its global action handlers.
 */
public class AppActionBarAdvisor extends ActionBarAdvisor {

    private IWorkbenchAction save, print, quit, undo, redo, preferences;

    public AppActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    @Override
    protected void makeActions(IWorkbenchWindow window) {
        save = ActionFactory.SAVE.create(window);
        print = ActionFactory.PRINT.create(window);
        quit = ActionFactory.QUIT.create(window);
        undo = ActionFactory.UNDO.create(window);
        redo = ActionFactory.REDO.create(window);
        preferences = ActionFactory.PREFERENCES.create(window);
        // Actions that are not registered are not disposed of with the advisor.
        for (IWorkbenchAction action : new IWorkbenchAction[] { save, print, quit, undo, redo, preferences }) {
            register(action);
        }
    }

    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
        // The menu id lets contributions find this menu. The ampersand marks F as its mnemonic.
        final MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
        file.add(save);
        file.add(new Separator());
        file.add(print);
        // Contributions to the File menu's additions group appear between Print and Exit.
        file.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        file.add(quit);
        final MenuManager edit = new MenuManager("&Edit", IWorkbenchActionConstants.M_EDIT); //$NON-NLS-1$
        edit.add(undo);
        edit.add(redo);
        // Contributions to this group come after Undo and Redo.
        edit.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        final MenuManager win = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
        win.add(preferences);
        menuBar.add(file);
        menuBar.add(edit);
        // Menus that others contribute to the menu bar appear between Edit and Window.
        menuBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(win);
    }
}
