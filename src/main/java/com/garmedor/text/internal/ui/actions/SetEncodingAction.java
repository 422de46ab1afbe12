/*
 * Opens a dialog for choosing the charset or locale of the document in the view's focused role.
 * The role is read once in run() and captured by the apply listener, so every apply goes to that
 * document even if focus moves while the dialog is showing. The dialog starts from the document's
 * current charset, locale and preferences.
 */
package com.garmedor.text.internal.ui.actions;

import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.TextPlugin;
import com.garmedor.text.internal.ui.dialogs.SetEncodingDialog;
import com.garmedor.text.ui.TextDiffView;
import com.garmedor.ui.CharsetChooser;
import com.garmedor.ui.IApplyListener;
import com.garmedor.ui.actions.ResourceAction;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;

public class SetEncodingAction extends ResourceAction
{
	private TextDiffView tdView;
	
	public SetEncodingAction(ResourceBundle resources, TextDiffView tView)
	{
		super(TextPlugin.getPluginId(),
				resources, null, IAction.AS_PUSH_BUTTON);
		
		tdView = tView;
		
		setId("setEncoding");
		setActionDefinitionId("com.garmedor.text.ui.file.setEncoding");
	}
	
	public void run()
	{
		final Role focusRole = tdView.getFocusRole();
		
		// With no focused role there is no document to change, so no dialog opens.
		if (focusRole == null)
		{
			assert false;
			return;
		}
		
		IApplyListener applyListener = new IApplyListener()
		{
			
			public void applyPressed(CharsetChooser chooser)
			{
				TextDoc tDoc = (TextDoc) tdView.doc(focusRole);
				
				// A selected charset takes precedence; otherwise the chosen locale is applied.
				if (chooser.isCharsetSelected())
				{
					tDoc.setCharset(chooser.getSelectedCharset(false), true);
				}
				else
				{
					tDoc.setLocale(chooser.getSelectedLocale(), true);
				}
			}
		};
		ITextDoc tDoc = (ITextDoc) tdView.doc(focusRole);
		
		new SetEncodingDialog(tdView.getControl().getShell(), tDoc
				.getCharset(), tDoc.getLocale(), applyListener, tDoc
				.preferences()).open();
		// Once open() returns, focus goes back to the viewer of the same role.
		tdView.setFocus(focusRole);
	}
}
