package com.garmedor.text.internal.ui;

import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.ui.DashboardCenter;
import com.garmedor.ui.DeltaView;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Dashboard for text comparisons, adding a text settings expandable and tracking the shared
 * editors preference store.
 */
public class TextDashboardCenter extends DashboardCenter {

	//------------------------------------------------------------------------
	// fields

	private TextPrefsExpandable expSettings;

	//------------------------------------------------------------------------
	// constructors

	/**
	 * Constructs a new client area for the comparison (text) view
	 *
	 * @param parent  the parent view
	 * @param style  the widget style
	 * @param view  the delta view
	 */
	public TextDashboardCenter(Composite parent, int style, DeltaView view) {
		super(parent, style, view);
	}

	//------------------------------------------------------------------------
	// new methods

	/**
	 * Connects the split diff-view with the model
	 *
	 * @param model  the model element
	 * @param controller  the controller element
	 */
	public void connect(IMvcModel model, IMvcController controller) {
		// Preview documents get no model connection, settings or preference listener.
		if (deltaView().docType() == DocType.PREVIEW)
			return;

		// call base class
		super.connect(model, controller);

		// add additional expandables
		createSettingsExpandable();
		expSettings.connect(model, controller);

		// also listen for changes in the editors preference store
		EditorsUI.getPreferenceStore().addPropertyChangeListener(onProp);
	}

	/**
	 * Create the compare settings expandable
	 */
	public void createSettingsExpandable() {
		// Idempotent, so a repeated connect does not create a second expandable.
		if (expSettings != null)
			return;

		// create text-specific expandables
		expSettings = new TextPrefsExpandable(this, deltaView());
	}

	/**
	 * Disconnects from the model
	 */
	public void disconnect() {
		if (expSettings != null)
			expSettings.disconnect();
		// Always removed, even if connect returned early for preview and never added it.
		EditorsUI.getPreferenceStore().removePropertyChangeListener(onProp);
		super.disconnect();
	}

	public void dispose() {
		try {
			disconnect();

			if (expSettings != null) {
				expSettings.dispose();
				expSettings = null;
			}
		} finally {
			// Base disposal runs even if disconnecting or disposing the settings throws.
			super.dispose();
		}
	}

	/**
	 * Handles changes to the preferences
	 *
	 * @return  true if the change was handled
	 */
	protected boolean prefChanged(IPreferenceStore prefs, String key) {
		if (expSettings != null && !expSettings.isDisposed()) {
			boolean consumed = true;
			// The expand-state key is handled here; any other key is left to the expandable to
			// consume or decline.
			if (key.equals(PrefKey.T_EXPAND_SETTINGS.toString()))
				expSettings.setExpanded(prefs.getBoolean(PrefKey.T_EXPAND_SETTINGS.toString()));
			else
				consumed = expSettings.prefChanged(prefs, key);
			return consumed;
		}
		// Returns false before the expandable exists or after it is disposed.
		return false;
	}
}
