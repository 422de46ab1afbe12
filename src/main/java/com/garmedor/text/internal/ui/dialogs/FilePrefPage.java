/*
 * Builds the preference page for file display options, backed by an overlay store that layers the
 * inherited common keys plus this page's own keys over the real preference store. createContents
 * registers a listener on the real store, builds and loads the overlay, creates the checkboxes and
 * a previewer bound to the overlay, fills the controls from it, and only then starts the overlay.
 * dispose removes that listener again.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.text.internal.HelpContextIds;
import com.garmedor.text.internal.TextMessages;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.OverlayPrefStore.OverlayKey;
import com.norvabex.ui.DialogHelper;
import com.norvabex.util.ArrayHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class FilePrefPage extends AbstractOverlayPrefPage implements
		IWorkbenchPreferencePage {
	
	/**
	 * Each key's type tells the overlay how to hold its value: booleans for the toggles and a
	 * string for the background color.
	 */
	private static final OverlayKey[] overlayKeys = new OverlayKey[] {
		new OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString()),
		new OverlayKey(OverlayPrefStore.STRING, "AbstractTextEditor.Color.Background"), //$NON-NLS-1$
		new OverlayKey(OverlayPrefStore.BOOLEAN, "AbstractTextEditor.Color.Background.SystemDefault"), //$NON-NLS-1$
		new OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.T_SHOW_INLINE_DIFFS.toString()),
	};
	
	private final IPropertyChangeListener propertyListener = new PrefChangeListener(this);
	
	Button singleLineButton;

	@Override
	protected Control createContents(Composite parent) {
		getPreferenceStore().addPropertyChangeListener(propertyListener);
		
		// The common keys come first and this page's keys are appended after them, so the overlay
		// covers both sets.
		OverlayKey[] keys = (OverlayKey[]) ArrayHelper.newInstanceFromAppend(OverlayKey.class, commonKeys, overlayKeys);
		overlayPrefs = new OverlayPrefStore(getPreferenceStore(), keys);
		overlayPrefs.load();
		
		Control control = createControls(parent);
		Dialog.applyDialogFont(control);
		// Controls are filled only after the overlay has been loaded and the controls exist, and
		// before the overlay is started.
		initializeFromPreferenceStore();
		overlayPrefs.start();
		return control;
	}
	
	@Override
	protected Control createControls(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, HelpContextIds.FILE_PREF_PAGE);
		
		DialogHelper.insertLabelSeparator(parent, TextMessages.FilePrefPage_visualization);
		createCheckBoxes(parent);
		DialogHelper.insertSpace(parent);
		
		Composite tabComposite = DialogHelper.createIndentComposite(parent, 1, GridData.FILL_BOTH);
		Control control = createPreviewer(tabComposite, overlayPrefs);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		// 120 dialog units, so the previewer's height scales with the dialog font.
		gd.heightHint = convertVerticalDLUsToPixels(120);
		control.setLayoutData(gd);
		
		DialogHelper.insertSpace(parent);
		DialogHelper.insertSpace(parent);
		
		// Returning the parent lets createContents apply the dialog font to the whole page.
		return parent;
	}
	
	private void createCheckBoxes(Composite parent) {
		Composite composite = DialogHelper.createIndentComposite(parent, 1, 1);
		addCheckBox(composite, TextMessages.FilePrefPage_showInlineChanges, PrefKey.T_SHOW_INLINE_DIFFS.toString());
		addCheckBox(composite, TextMessages.FilePrefPage_showPseudoConflicts, PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString());
		singleLineButton = addCheckBox(composite, TextMessages.FilePrefPage_useSingleLine, PrefKey.T_USE_SINGLE_LINE.toString());
		
		// single-line option only applies while vertical scrolling is synchronized
		singleLineButton.setEnabled(overlayPrefs.getBoolean(PrefKey.C_SYNC_V_SCROLL.toString()));
	}
	
	@Override
	public void dispose() {
		// Undoes the registration made in createContents.
		getPreferenceStore().removePropertyChangeListener(propertyListener);
		super.dispose();
	}

}
