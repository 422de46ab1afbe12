/*
 * Gives an editor a minimal IEditorSite tied to the workbench window that was active when the site
 * was created. Page, shell and window come from that window, and the selection provider is stored
 * as it is set. Every other query returns null, an empty value or a no-op object, and context menu
 * registration does nothing.
 */
package com.garmedor.text.internal.ui.editor;

import com.garmedor.text.internal.TextPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.services.IServiceLocator;

public class TextEditorSite implements IEditorSite {
	/**
	 * Null until setSelectionProvider is called, and returned as it was set.
	 */
	private ISelectionProvider selectionProvider;
	/**
	 * Taken once at construction; it can be null when no window is active, which getPage and
	 * getShell check.
	 */
	private final IWorkbenchWindow window =
			TextPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
	
	public TextEditorSite() {
	}
	
	@Override
	public IEditorActionBarContributor getActionBarContributor() {
		return null;
	}

	@Override
	public IActionBars getActionBars() {
		// Each call makes a new object that ignores handlers and returns null for every manager,
		// so callers get no menu, tool bar or status line.
		return new IActionBars() {
			@Override
			public void clearGlobalActionHandlers() {
			}

			@Override
			public IAction getGlobalActionHandler(final String actionId) {
				return null;
			}

			@Override
			public IMenuManager getMenuManager() {
				return null;
			}

			@Override
			public IServiceLocator getServiceLocator() {
				return null;
			}

			@Override
			public IStatusLineManager getStatusLineManager() {
				return null;
			}

			@Override
			public IToolBarManager getToolBarManager() {
				return null;
			}

			@Override
			public void setGlobalActionHandler(final String actionId,
					final IAction handler) {
			}

			@Override
			public void updateActionBars() {
			}
		};
	}

	@Override
	public Object getAdapter(final Class adapter) {
		// No adapters are provided, whatever the class asked for.
		return null;
	}

	@Override
	public String getId() {
		// An empty id rather than null.
		return "";
	}

	@Override
	public IKeyBindingService getKeyBindingService() {
		// Each call makes a new service with no scopes that ignores registrations.
		return new IKeyBindingService() {
			@Override
			public String[] getScopes() {
				return new String[0];
			}

			@Override
			public void registerAction(final IAction action) {
			}

			@Override
			public void setScopes(final String[] scopes) {
			}

			@Override
			public void unregisterAction(final IAction action) {
			}
		};
	}
	
	@Override
	public IWorkbenchPage getPage() {
		// The page is looked up on each call, so it follows the window's current active page.
		return window == null ? null : window.getActivePage();
	}

	@Override
	public IWorkbenchPart getPart() {
		// No part is linked to this site.
		return null;
	}

	@Override
	public String getPluginId() {
		return null;
	}

	@Override
	public String getRegisteredName() {
		return null;
	}

	@Override
	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	@Override
	public Object getService(final Class api) {
		// No services are offered, matching hasService below.
		return null;
	}

	@Override
	public Shell getShell() {
		return window == null ? null : window.getShell();
	}

	@Override
	public IWorkbenchWindow getWorkbenchWindow() {
		return window;
	}

	@Override
	public boolean hasService(final Class api) {
		return false;
	}

	/**
	 * None of the four overloads registers the menu, so no contributions are added to it.
	 */
	@Override
	public void registerContextMenu(final MenuManager menuManager,
			final ISelectionProvider selectionProvider) {
	}

	@Override
	public void registerContextMenu(final MenuManager menuManager,
			final ISelectionProvider selectionProvider,
			final boolean includeEditorInput) {
	}

	@Override
	public void registerContextMenu(final String menuId,
			final MenuManager menuManager,
			final ISelectionProvider selectionProvider) {
	}

	@Override
	public void registerContextMenu(final String menuId,
			final MenuManager menuManager,
			final ISelectionProvider selectionProvider,
			final boolean includeEditorInput) {
	}

	@Override
	public void setSelectionProvider(final ISelectionProvider provider) {
		selectionProvider = provider;
	}
}
