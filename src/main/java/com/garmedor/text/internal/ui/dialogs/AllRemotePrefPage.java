/*
 * Preference page for remote-connection options common to all comparisons: passive mode, explicit
 * mode and treating the user directory as root. Its three boolean keys sit in an OverlayPrefStore
 * created in createContents, and BasePrefPage then builds the controls, loads the store and starts
 * it. Each button writes to that store through the inherited onSelect listener. The page can also
 * serve as a session page.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AllRemotePrefPage extends BasePrefPage {
    private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = {
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.R_USER_DIR_IS_ROOT.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.R_PASSIVE_MODE.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.R_EXPLICIT_MODE.toString()),
    };

    protected boolean canBeSessionPage() {
        return true;
    }

    @Override
    protected Control createContents(Composite parent) {
        // Sets the help context on the parent here, before the base class creates its page
        // composite.
        UiUtil.setHelpContextId(parent, TextContextId.ALL_REMOTE_PREF_PAGE);

        overlayPrefs = new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);

        // overlayPrefs is already assigned at this point, because the base createContents loads
        // and starts it.
        return super.createContents(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        // The controls go into a second page composite nested inside the one BasePrefPage creates.
        Composite cmpPage = DialogUtil.createPageComposite(parent);

        createRemoteControls(cmpPage);

        DialogUtil.insertSpace(cmpPage, true);
    }

    private void createRemoteControls(Composite parent) {
        // Call order sets the on-screen order of the buttons: passive mode, explicit mode, user
        // directory as root. It does not follow OVERLAY_KEYS.
        DialogUtil.addButton(parent, UIMsg.GeneralPrefPage_passiveMode,
            PrefKey.R_PASSIVE_MODE.toString(), null, 2, onSelect);
        DialogUtil.addButton(parent, UIMsg.GeneralPrefPage_explicitMode,
            PrefKey.R_EXPLICIT_MODE.toString(), null, 2, onSelect);
        DialogUtil.addButton(parent, UIMsg.GeneralPrefPage_userDirIsRoot,
            PrefKey.R_USER_DIR_IS_ROOT.toString(), null, 2, onSelect);
    }

    @Override
    public void performHelp() {
        // Opens the help topic for remote connections.
        UiUtil.showHelp("all-comparisons-remote-connections", UiUtil.HelpContext.PREF_PAGE);
    }
}
