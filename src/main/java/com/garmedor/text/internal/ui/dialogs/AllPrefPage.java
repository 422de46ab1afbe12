/*
 * Preference page for options that apply to all text comparisons: optimal or suboptimal
 * differencer, following symbolic links, and ignoring whitespace, character case and line endings.
 * Its five boolean keys go into an OverlayPrefStore that createContents creates and BasePrefPage
 * loads and starts. createControls lays out three groups in the order algorithm, links, ignore
 * options, with space between them. The page may also serve as a session page and reports
 * DocType.TEXT as its type.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UiUtil;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AllPrefPage extends BasePrefPage {
    private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = {
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_IGNORE_LINE_ENDINGS.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_IGNORE_WHITESPACE.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_IGNORE_CHAR_CASE.toString()),
        new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_FOLLOW_SYMLINKS.toString()),
    };

    private Button chbUseCommonSB;

    /**
     * Returns true so this page can also be used as a session page.
     */
    protected boolean canBeSessionPage() {
        return true;
    }

    private void createAlgorithmControls(Composite parent) {
        Composite cmp = DialogUtil.createPageComposite(parent);
        // Unlike addCheckBox, which passes null, this call supplies a second label for the
        // suboptimal differencer. The button is bound to the optimal-differencer key and reports
        // through onSelect.
        DialogUtil.addButton(cmp, TextMsg.TextPrefPage_useOptimalDifferencer, PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString(), TextMsg.TextPrefPage_useSuboptimalDifferencer, 2, onSelect);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Only created here; BasePrefPage.createContents loads and starts it after the controls
        // exist.
        overlayPrefs = new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);
        return super.createContents(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        UiUtil.setHelpContextId(parent, TextContextId.ALL_COMPARISONS_PREF_PAGE);

        createAlgorithmControls(parent);

        DialogUtil.insertSpace(parent);

        createLinkControl(parent);

        DialogUtil.insertSpace(parent);

        createIgnoreControls(parent);
    }

    private void createIgnoreControls(Composite parent) {
        Composite cmp = DialogUtil.createPageComposite(parent);

        // Whitespace and line endings are the two keys that BasePrefPage.performOk also pushes
        // into the active filters when they change. Character case is stored only through
        // propagate.
        addCheckBox(cmp, Msg.TextPrefPage_ignoreWhitespace, PrefKey.C_IGNORE_WHITESPACE);
        addCheckBox(cmp, Msg.TextPrefPage_ignoreCharCase, PrefKey.C_IGNORE_CHAR_CASE);
        addCheckBox(cmp, Msg.TextPrefPage_ignoreLineEndings, PrefKey.C_IGNORE_LINE_ENDINGS);
    }

    private void createLinkControl(Composite parent) {
        Composite cmp = DialogUtil.createPageComposite(parent);

        addCheckBox(cmp, TextMsg.AllPrefPage_followLinks, PrefKey.C_FOLLOW_SYMLINKS);
    }

    /**
     * Marks this page as belonging to text documents.
     */
    protected DocType docType() {
        return DocType.TEXT;
    }

    @Override
    public void performHelp() {
        // Opens the help topic for the all-comparisons page.
        UiUtil.showHelp("all-comparisons", UiUtil.HelpContext.PREF_PAGE);
    }

    @Override
    protected void selectionChanged(String key, boolean selection) {
        if (key.equals(PrefKey.C_SYNC_V_SCROLL.toString())) {
            chbUseCommonSB.setEnabled(selection);
        }
    }
}
