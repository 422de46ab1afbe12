/*
 * Preference page for display options common to all comparisons: synchronized vertical and
 * horizontal scrolling, plus a common scroll bar. Its three boolean keys live in an
 * OverlayPrefStore created in createContents before BasePrefPage builds the controls. The
 * inherited selection listener calls selectionChanged, which enables the common-scroll-bar box
 * only while vertical sync is on. A link at the bottom opens the workbench Colors and Fonts page.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UiUtil;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class AllDisplayPrefPage extends BasePrefPage {
    /**
     * Boolean keys held by this page's overlay store; each one matches a check box created in
     * createScrollingControls.
     */
    private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = {
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_SYNC_H_SCROLL.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_SYNC_V_SCROLL.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_USE_COMMON_SCROLLBAR.toString()),
    };

    private Button chbUseCommonSB;

    protected Control createContents(Composite parent) {
        UiUtil.setHelpContextId(parent, TextContextId.ALL_DISPLAY_PREF_PAGE);

        // Must be assigned before super.createContents, which fills the check boxes from this
        // store.
        overlayPrefs = new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);
        overlayPrefs.load();
        overlayPrefs.start();

        return super.createContents(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        UiUtil.setHelpContextId(parent, TextContextId.ALL_DISPLAY_PREF_PAGE);

        DialogUtil.insertSpace(parent);

        createScrollingControls(parent);

        DialogUtil.insertSpace(parent, true);

        // Targets the workbench Colors and Fonts page id; the cast assumes the page is shown
        // inside a workbench preference container.
        PreferenceLinkArea colorsAndFontsLink = new PreferenceLinkArea(DialogUtil.createComposite(parent, 1, 1, false),
            0, "org.eclipse.ui.preferencePages.ColorsAndFonts",
            TextMsg.TextPrefPage_colorAndFontLink, (IWorkbenchPreferenceContainer) getContainer(), null);
        // Anchored bottom-left without grabbing extra space.
        colorsAndFontsLink.getControl().setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
    }

    private void createScrollingControls(Composite parent) {
        addCheckBox(parent, TextMsg.AllDisplayPrefPage_syncVScrolling, PrefKey.C_SYNC_V_SCROLL);

        // The common-scroll-bar box goes into an indented composite, beneath the vertical-sync
        // option it depends on.
        Composite indentParent = DialogUtil.createIndentComposite(parent, 1, 1);

        // Kept in a field so selectionChanged can enable or disable it later.
        chbUseCommonSB = addCheckBox(indentParent, TextMsg.AllDisplayPrefPage_useCommonScrollBar, PrefKey.C_USE_COMMON_SCROLLBAR);

        addCheckBox(parent, TextMsg.AllDisplayPrefPage_syncHScrolling, PrefKey.C_SYNC_H_SCROLL);
    }

    public void performHelp() {
        UiUtil.showHelp("all-comparisons-display", UiUtil.HelpContext.PREF_PAGE);
    }

    @Override
    protected void selectionChanged(String key, boolean selection) {
        if (key.equals(PrefKey.C_SYNC_V_SCROLL.toString())) {
            chbUseCommonSB.setEnabled(selection);
        }
    }
}
