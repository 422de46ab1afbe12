/*
 * Builds the text-comparison preference panel. After the common base setup it sets the client grid
 * to three columns and adds the ignore, display and filter sections in that order. The display
 * section holds four check buttons, each registered in buttons under the preference key it
 * toggles. One shared listener reads the key back from the clicked button and writes the boolean
 * to the editor-wide store for the whitespace key, and to prefs for every other key.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.ui.CommonPrefsExpandable;
import com.garmedor.ui.DeltaView;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;

public class TextPrefsExpandable extends CommonPrefsExpandable
{
	public TextPrefsExpandable(Composite parent, DeltaView view)
	{
		super(parent, SWT.NONE, view);
		
		((GridLayout)client().getLayout()).numColumns = 3;
		
		createIgnoreSection();
		createDisplaySection();
		createFiltersSection();
	}
	
	protected void createDisplaySection()
	{
		final Composite cmpSection = DialogUtil.createSectionComposite(client());
		
		final Composite cmp = new Composite(cmpSection, SWT.NONE);
		// The layout reserves a second column when showSeparators() is true, but only the first
		// column is filled here.
		int numColumns = showSeparators() ? 2 : 1;
		cmp.setLayout(DialogUtil.createGridLayout(numColumns, 0, 0, 0));
		cmp.setLayoutData(DialogUtil.createFillGridData());
		
		final Composite cmpCol1 = new Composite(cmp, SWT.NONE);
		cmpCol1.setLayout(DialogUtil.createGridLayout(1, 0, 0, 0));
		cmpCol1.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, true));
		
		DialogUtil.createSectionTitle(cmpCol1, "Display", false);
		
		// A single listener serves all four buttons; it tells them apart by the key each button
		// carries as data.
		final SelectionListener onSelect = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Button btn = (Button)e.widget;
				// The listener expects the button's data to be its preference key string.
				String key = (String)btn.getData();
				boolean selection = btn.getSelection();
				
				// This literal must match the key given to the whitespace button below; any other
				// key is written to prefs.
				if (key.equals("showWhitespaceCharacters"))
				{
					// Whitespace display is an editor-wide preference
					EditorsUI.getPreferenceStore().setValue(key, selection);
				}
				
				else prefs.setValue(key, selection);
			}
		};
		
		String strKey = PrefKey.T_WRAP_LINES.toString();
		Button btn = DialogUtil.addButton(cmpCol1, Msg.TextPrefPage_wrapLines, strKey, null, 2, onSelect);
		// Each button is stored under the same key string it toggles.
		buttons.put(strKey, btn);
		
		strKey = "showWhitespaceCharacters";
		btn = DialogUtil.addButton(cmpCol1, Msg.TextPrefPage_showWhitespace, strKey, null, 2, onSelect);
		buttons.put(strKey, btn);
		
		strKey = PrefKey.T_DO_INLINE_DELTAS.toString();
		btn = DialogUtil.addButton(cmpCol1, Msg.TextPrefPage_showInlineDiffsShort, strKey, null, 2, onSelect);
		buttons.put(strKey, btn);
		
		strKey = PrefKey.T_FOLD_UNCHANGED_REGIONS.toString();
		btn = DialogUtil.addButton(cmpCol1, Msg.TextPrefPage_foldUnchangedRegions, strKey, null, 2, onSelect);
		buttons.put(strKey, btn);
	}
	
	@Override
	protected String expandPrefKey()
	{
		// The section's expanded state is kept under a key specific to the text panel.
		return PrefKey.T_EXPAND_SETTINGS.toString();
	}
}
