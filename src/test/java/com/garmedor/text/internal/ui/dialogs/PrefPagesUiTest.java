/*
 * Opens workbench preference pages without blocking, works their widgets by label or dialog button
 * id, presses OK or Apply, and checks both the global preference store and an open comparison from
 * CompareFixture. The dialog field keeps the open dialog so that restore can close it. Restore
 * also closes the editors, resets every PrefKey to its default, removes the visible text filters,
 * restores the content types and saves state, so no test sees another's settings. Some tests
 * reload the saved state to show that a value was stored.
 */
package com.garmedor.text.internal.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmedor.App;
import com.garmedor.ContentTypeEntry;
import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.internal.ui.CompareFixture;
import com.garmedor.script.Role;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.UIMsg;

import java.lang.reflect.Field;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * The preference pages in the workbench's preference dialog, and an open comparison that follows
 * what they store.
 */
public class PrefPagesUiTest {

    @Rule
    public CompareFixture cmp = new CompareFixture();

    private PreferenceDialog dialog;

    private static IPreferenceStore globalPrefs() {
        return PrefUtil.getGlobalPrefs();
    }

    /**
     * Counts the deltas that are not unchanged, so identical files give 0 and one differing line
     * gives 1.
     */
    private static long changes(TextDeltaView view) {
        return view.getDeltas().stream().filter(d -> !d.isSame()).count();
    }

    /** Opens the preference dialog on the page {@code pageId}, showing only {@code shown} if any. */
    private Control openPage(String pageId, String... shown) {
        // With no ids given, null is passed and the dialog shows all pages; otherwise only the
        // listed pages appear.
        dialog = PreferencesUtil.createPreferenceDialogOn(CompareFixture.page().getWorkbenchWindow().getShell(),
            pageId, shown.length > 0 ? shown : null, null);
        // A non-blocking open returns at once, so the test can work the dialog's widgets on the
        // same thread.
        dialog.setBlockOnOpen(false);
        dialog.open();
        CompareFixture.settle();
        // Returns the control of the page the dialog selected, which is pageId.
        return ((PreferencePage) dialog.getSelectedPage()).getControl();
    }

    private static <T extends Control> List<T> all(Control root, Class<T> type) {
        return CompareFixture.all((Composite) root).stream().filter(type::isInstance).map(type::cast)
            .collect(Collectors.toList());
    }

    /** Clicks the button with the text {@code text}, or the dialog button {@code text} (an id). */
    private static void click(Control root, Object text) {
        // A button matches by its label or by its data, and JFace dialog buttons hold their
        // IDialogConstants id as data. get() fails the test if nothing matches.
        final Button button = all(root, Button.class).stream()
            .filter(b -> text.equals(b.getText()) || text.equals(b.getData())).findFirst().get();
        // Check and radio buttons have their selection flipped first, because a Selection event
        // sent by code does not change their state.
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    @After
    public void restore() {
        // The shell is null once the dialog has closed, for example after OK.
        if (dialog != null && dialog.getShell() != null) {
            dialog.close();
        }
        CompareFixture.page().closeAllEditors(false);
        // Resets every key in the global store, which undoes whatever a test stored.
        for (PrefKey key : PrefKey.values()) {
            globalPrefs().setToDefault(key.toString());
        }
        final IFilters filters = App.instance().filterBoss().getDefaultFilters(DocType.TEXT);
        // Only visible filters are removed; other filters in the default set stay.
        for (IFilter filter : filters.filters()) {
            if (((ITextFilter) filter).isVisible()) {
                filters.remove(filter);
            }
        }
        App.instance().contentTypeBoss().restoreDefaults();
        // Saves the reset state so that a later loadState starts from the defaults.
        App.instance().stateBoss().saveState();
    }

    @Test
    public void theContextMenusPageIgnoresWhiteSpaceInTheComparisonAndKeepsIt() throws Exception {
        final TextDeltaView view = cmp.open(".txt", "a\nb c\n", "a\nb  c\n");
        assertEquals(1, changes(view));
        // Only the two listed pages are shown, and the first one is selected.
        final Control page = openPage("com.garmedor.text.AllPrefPage",
            "com.garmedor.text.AllPrefPage", "com.garmedor.text.TextFiltersPrefPage");
        // Ignoring white space makes "b c" and "b  c" equal, so after OK the change count drops
        // from 1 to 0.
        click(page, Msg.TextPrefPage_ignoreWhitespace);
        click(dialog.getShell(), IDialogConstants.OK_ID);
        CompareFixture.settle();
        assertEquals(0, changes(view));

        final String key = PrefKey.C_IGNORE_WHITESPACE.toString();
        // Clearing the key and then loading the saved state brings it back to true, which shows
        // that OK saved it.
        globalPrefs().setValue(key, false);
        App.instance().stateBoss().loadState(null);
        assertTrue(globalPrefs().getBoolean(key));
    }

    @Test
    public void theDisplayPageAppliesVerticalScrolling() throws Exception {
        final TextDeltaView view = cmp.open(".txt", "a\n", "b\n");
        final Control page = openPage("com.garmedor.text.AllDisplayPrefPage");
        click(page, TextMsg.AllDisplayPrefPage_syncVScrolling);
        // Apply stores the value while the dialog stays open, and the open comparison stops
        // syncing at once.
        click(page, JFaceResources.getString("apply"));
        assertFalse(globalPrefs().getBoolean(PrefKey.C_SYNC_V_SCROLL.toString()));
        assertFalse(view.isSyncedVScrolling());
    }

    @Test
    public void theRemotePageStoresPassiveMode() throws Exception {
        final TextDeltaView view = cmp.open(".txt", "a\n", "b\n");
        final Control page = openPage("com.garmedor.text.AllRemotePrefPage");
        // One click turns passive mode off, and after OK both the global store and the view's own
        // preferences hold false.
        click(page, UIMsg.GeneralPrefPage_passiveMode);
        click(dialog.getShell(), IDialogConstants.OK_ID);
        assertFalse(globalPrefs().getBoolean(PrefKey.R_PASSIVE_MODE.toString()));
        assertFalse(view.preferences().getBoolean(PrefKey.R_PASSIVE_MODE.toString()));
    }

    @Test
    public void theTextPageRestoresItsDefaults() throws Exception {
        // Values that differ from the defaults are stored first so that the Defaults button has
        // something to undo; 80 is the default break position checked below.
        globalPrefs().setValue(PrefKey.F_ALLOW_READONLY_EDIT.toString(), true);
        globalPrefs().setValue(PrefKey.T_BREAK_AT_POSITION.toString(), 120);
        final TextDeltaView view = cmp.open(".txt", "a\n", "b\n");
        final Control page = openPage("com.garmedor.text.TextPrefPage");
        click(page, JFaceResources.getString("defaults"));
        click(dialog.getShell(), IDialogConstants.OK_ID);
        assertFalse(globalPrefs().getBoolean(PrefKey.F_ALLOW_READONLY_EDIT.toString()));
        assertEquals(80, globalPrefs().getInt(PrefKey.T_BREAK_AT_POSITION.toString()));
        assertFalse(view.preferences().getBoolean(PrefKey.F_ALLOW_READONLY_EDIT.toString()));
    }

    @Test
    public void theTextDisplayPagePreviewsItsSampleAndWrapsTheComparison() throws Exception {
        final TextDeltaView view = cmp.open(".txt", "a\n", "b\n");
        final Control page = openPage("com.garmedor.text.TextDisplayPrefPage");
        // The sample texts are looked up by constructed keys, one per side.
        final ResourceBundle samples = TextMsg.constructedKeyBundle();
        // Only visible StyledText widgets count, and their texts must be the REF, ONE and TWO
        // samples in that order.
        final List<StyledText> preview = all(page, StyledText.class).stream().filter(Control::isVisible)
            .collect(Collectors.toList());
        assertEquals(
            List.of(samples.getString("TextDisplayPrefPage.REF"), samples.getString("TextDisplayPrefPage.ONE"),
                samples.getString("TextDisplayPrefPage.TWO")),
            preview.stream().map(StyledText::getText).collect(Collectors.toList()));
        // The page's private preview field is read by reflection to reach the comparison of the
        // samples.
        final Field previewView = dialog.getSelectedPage().getClass().getDeclaredField("preview");
        previewView.setAccessible(true);
        final List<DiffRange> previewChanges = ((TextDeltaView) previewView.get(dialog.getSelectedPage()))
            .getDeltas().stream().filter(d -> !d.isSame()).collect(Collectors.toList());
        assertEquals(3, previewChanges.size());
        // The second change's offset on ONE must point at the line "    int total;" in the ONE
        // sample.
        assertEquals(preview.get(1).getText().indexOf("    int total;"), previewChanges.get(1).offset(Role.ONE));

        // Toggling wrap rewraps the preview at once, while the open comparison changes only after
        // OK.
        click(page, Msg.TextPrefPage_wrapLines);
        assertTrue(preview.get(0).getWordWrap());
        assertFalse(view.viewer(Role.REF).getTextWidget().getWordWrap());
        click(dialog.getShell(), IDialogConstants.OK_ID);
        assertTrue(view.viewer(Role.REF).getTextWidget().getWordWrap());
    }

    @Test
    public void theTextDisplayPageIsReleasedAfterAClickInItsPreview() throws Exception {
        final Control page = openPage("com.garmedor.text.TextDisplayPrefPage");
        final StyledText pane = all(page, StyledText.class).stream().filter(Control::isVisible).findFirst().get();
        pane.setFocus();
        pane.notifyListeners(SWT.MouseDown, new Event());
        click(dialog.getShell(), IDialogConstants.OK_ID);
        // A null page on the node shows that the page was dropped after the dialog closed, even
        // though its preview had focus and got a mouse-down.
        assertNull(PlatformUI.getWorkbench().getPreferenceManager()
            .find("com.garmedor.text.TextPrefPage/com.garmedor.text.TextDisplayPrefPage").getPage());
    }

    @Test
    public void thePanesPreferencesIgnoreCaseInThatComparisonOnly() throws Exception {
        final TextDeltaView view = cmp.open(".txt", "a\nb\n", "a\nB\n");
        assertEquals(1, changes(view));
        // The REF editor's preferences action opens a dialog, and this callback toggles ignore
        // case there and presses OK.
        CompareFixture.whenOpen(PreferenceDialog.class, prefs -> {
            click(((PreferencePage) prefs.getSelectedPage()).getControl(), Msg.TextPrefPage_ignoreCharCase);
            click(prefs.getShell(), IDialogConstants.OK_ID);
        });
        view.editor(Role.REF).getAction(ITextEditorActionConstants.CONTEXT_PREFERENCES).run();
        CompareFixture.settle();
        assertEquals(0, changes(view));
        // Ignoring case applies to this comparison only, so the global key stays false.
        assertFalse(globalPrefs().getBoolean(PrefKey.C_IGNORE_CHAR_CASE.toString()));
    }

    @Test
    public void aFilterAddedInItsDialogChangesTheComparisonAndAnInvalidOneIsRefused() throws Exception {
        final TextDeltaView view = cmp.open(".txt", "a\n# one\n", "a\n# two\n");
        assertEquals(1, changes(view));
        final Control page = openPage("com.garmedor.text.TextFiltersPrefPage");
        // Records whether the filter dialog refused the invalid pattern.
        final boolean[] refused = new boolean[1];
        CompareFixture.whenOpen(TextFilterDialog.class, filterDialog -> {
            final Shell shell = filterDialog.getShell();
            final Text regex = all(shell, Text.class).get(0);
            // "(" is not a valid regex. Pressing the default button must keep the shell open with
            // a label that starts like the invalid-regex message, and only its first ten
            // characters are compared.
            regex.setText("(");
            CompareFixture.pressDefault(filterDialog);
            refused[0] = !shell.isDisposed() && all(shell, Label.class).stream()
                .anyMatch(l -> l.getText().startsWith(UIMsg.RegexAlert_invalidRegex.substring(0, 10)));
            // The valid pattern "^#" is then accepted and closes the dialog.
            regex.setText("^#");
            CompareFixture.pressDefault(filterDialog);
        });
        // The first item of the page's first tool bar opens the filter dialog.
        all(page, ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event());
        assertTrue(refused[0]);
        // Only the accepted filter reaches the table.
        assertEquals(1, all(page, Table.class).get(0).getItemCount());

        click(dialog.getShell(), IDialogConstants.OK_ID);
        CompareFixture.settle();
        // Filtering out lines that start with # hides "# one" and "# two", so no change remains.
        assertEquals(0, changes(view));
        // Reloading the saved state shows that the filter was stored.
        App.instance().stateBoss().loadState(null);
        assertTrue(App.instance().filterBoss().getDefaultFilters(DocType.TEXT).filters().stream()
            .anyMatch(f -> "^#".equals(((ITextFilter) f).getExpression())));
    }

    @Test
    public void aContentTypeEntryIsAddedEditedAndRemoved() throws Exception {
        final Control page = openPage("com.garmedor.text.ContentTypesPrefPage");
        final Table table = all(page, Table.class).get(0);
        final int count = table.getItemCount();

        CompareFixture.whenOpen(ContentTypeEntryDialog.class, entryDialog -> {
            // The dialog's first text field takes the extension, which the table shows as "*.abc"
            // in a new last row.
            all(entryDialog.getShell(), Text.class).get(0).setText("abc");
            CompareFixture.pressDefault(entryDialog);
        });
        click(page, TextMsg.ContentTypesPrefPage_add);
        assertEquals(count + 1, table.getItemCount());
        assertEquals("*.abc", table.getItem(count).getText(0));

        // setSelection fires no event, so Selection is sent to run the page's listeners as a user
        // click would.
        table.setSelection(count);
        table.notifyListeners(SWT.Selection, new Event());
        CompareFixture.whenOpen(ContentTypeEntryDialog.class, entryDialog -> {
            all(entryDialog.getShell(), Text.class).get(0).setText("abd");
            CompareFixture.pressDefault(entryDialog);
        });
        click(page, TextMsg.ContentTypesPrefPage_edit);
        assertEquals("*.abd", table.getItem(count).getText(0));

        table.setSelection(count);
        table.notifyListeners(SWT.Selection, new Event());
        click(page, TextMsg.ContentTypesPrefPage_remove);
        assertEquals(count, table.getItemCount());
        click(dialog.getShell(), IDialogConstants.OK_ID);
        // After OK, no user entry starting with "ab" remains, so neither abc nor abd was kept.
        assertFalse(App.instance().contentTypeBoss().userContentTypeEntries().stream()
            .map(ContentTypeEntry::extension).anyMatch(e -> e.startsWith("ab")));
    }
}
