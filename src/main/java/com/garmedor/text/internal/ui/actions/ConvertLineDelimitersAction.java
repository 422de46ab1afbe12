/*
 * Menu action that rewrites the line endings of the document in the view's focused role. The
 * constructor maps one of three delimiter strings to its own action id and command definition id,
 * and keeps the ending's name from LineEndingUtil; run() passes that name to the focused TextDoc.
 */
package com.garmedor.text.internal.ui.actions;

import com.garmedor.LineEndingUtil;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.Msg;
import com.garmedor.ui.DiffView;
import com.norvabex.util.OS;

import org.eclipse.jface.action.Action;

public class ConvertLineDelimitersAction extends Action
{
	private final String delimiterName;
	private final DiffView viewer;
	
	public ConvertLineDelimitersAction(String delimiter,
			DiffView viewer)
	{
		delimiterName = LineEndingUtil.nameFromEnding(delimiter);
		
		if ("\r\n".equals(delimiter))
		{
			setId("convertLineDelimitersToWindows");
			setActionDefinitionId(
					"com.garmedor.text.ui.file.convertLineDelimitersToWindows");
		}
		else if ("\n".equals(delimiter))
		{
			setId("convertLineDelimitersToUnix");
			setActionDefinitionId(
					"com.garmedor.text.ui.file.convertLineDelimitersToUnix");
		}
		else if ("\r".equals(delimiter))
		{
			setId("convertLineDelimitersToMacOS9");
			setActionDefinitionId(
					"com.garmedor.text.ui.file.convertLineDelimitersToMacOS9");
		}
		else
			assert false : "Invalid line delimiter.";
		
		this.viewer = viewer;
	}
	
	/**
	 * On Windows only the Windows-ending action gets a custom label; on other systems only the
	 * Unix one does. Every other case keeps the inherited text.
	 */
	public String getText()
	{
		if (OS.WIN)
		{
			if (getId().equals("convertLineDelimitersToWindows"))
			{
				return Msg.ConvertLineDelimitersAction_menuItem_label_windows + ' '
						+ Msg.ConvertLineDelimitersAction_menuItem_label_suffix;
			}
		}
		else if (getId().equals("convertLineDelimitersToUnix"))
		{
			return Msg.ConvertLineDelimitersAction_menuItem_label_unix + ' '
					+ Msg.ConvertLineDelimitersAction_menuItem_label_suffix;
		}
		
		return super.getText();
	}
	
	/**
	 * The focused role's document is cast to TextDoc, so the view must hold text documents.
	 */
	public void run()
	{
		((TextDoc) viewer.doc(viewer.getFocusRole()))
				.setLineEnding(delimiterName);
	}
}
