/*
 * Preferences action for a diff view whose session pages are the two text preference page ids in
 * FILE_SESSION_PREF_PAGES, supplied through getSessionPages().
 */
package com.garmedor.text.internal.ui.actions;

import com.garmedor.ui.DiffView;
import com.garmedor.ui.actions.ContextPrefsAction;

public class TextPrefsAction extends ContextPrefsAction
{
	public final static String[] FILE_SESSION_PREF_PAGES = new String[] {
		"com.garmedor.text.AllPrefPage",
		"com.garmedor.text.TextFiltersPrefPage"};
	
	public TextPrefsAction(DiffView view)
	{
		super(view);
	}

	protected String[] getSessionPages()
	{
		return FILE_SESSION_PREF_PAGES;
	}
}
