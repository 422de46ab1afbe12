package com.garmedor.ui.dialogs;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.ui.DeltaView;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the pages that edit the default filters of a document type: a tool bar (New, Edit,
 * Delete) over a {@link FilterTable}. The page edits a copy of the filters, the overlay; OK and
 * Apply make the overlay the default filters and the filters of the open comparisons of the type,
 * and save them.
 */
public abstract class BaseFiltersPrefPage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * The items of the tool bar; the id of an item is its index in the tool bar.
     */
    public enum Item {
        /**
         * The constants must stay in the order createContents makes the items, because id() is an
         * item's index in the tool bar.
         */
        NEW("&New..."), EDIT("&Edit..."), DELETE("&Delete");

        private final String label;

        Item(String label) {
            this.label = label;
        }

        public int id() {
            return ordinal();
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** The table, made by {@link #createFilterTable(Composite)}. */
    protected FilterTable filterTable;
    protected ToolBar toolBar;
    /** The layout of the {@link #filterTable}, which its columns are given weights in. */
    protected final TableColumnLayout tcLayout = new TableColumnLayout();

    private IFilters overlay;

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        cmp.setLayout(layout);

        toolBar = new ToolBar(cmp, SWT.FLAT | SWT.RIGHT);
        // New must be exactly one item, made first, so that it has index 0. Edit and Delete then
        // get indices 1 and 2 to match the enum.
        createNewItem(toolBar);
        new ToolItem(toolBar, SWT.PUSH).setText(Item.EDIT.toString());
        new ToolItem(toolBar, SWT.PUSH).setText(Item.DELETE.toString());
        for (ToolItem item : toolBar.getItems()) {
            // The listener finds the item by its index when it is selected, so it depends on that
            // order and not on the item itself.
            item.addListener(SWT.Selection, e -> itemSelected(item));
        }

        createFilterTable(cmp);
        // Set only now, because the table exists only after createFilterTable.
        filterTable.setLayout(tcLayout);
        updateToolBarItems();

        applyDialogFont(cmp);
        return cmp;
    }

    private void itemSelected(ToolItem item) {
        int itemIx = toolBar.indexOf(item);
        if (itemIx == Item.NEW.id()) {
            handleNew(item);
        } else if (itemIx == Item.EDIT.id()) {
            handleEdit();
        } else if (itemIx == Item.DELETE.id()) {
            // Removes the filter from the overlay only. The default filters change only on commit.
            overlayFilters().remove(selectedFilter());
            filterTable.refresh(null);
            updateToolBarItems();
        }
    }

    /**
     * Makes the {@link #filterTable} in {@code parent}, which has a one-column grid layout.
     */
    protected abstract void createFilterTable(Composite parent);

    /**
     * Makes the first item of the tool bar, New.
     */
    protected abstract void createNewItem(ToolBar toolBar);

    protected abstract void handleNew(ToolItem newItem);

    /**
     * Edits the selected filter.
     */
    protected abstract void handleEdit();

    /**
     * Enables the items of the tool bar as the selection allows.
     */
    protected abstract void updateToolBarItems();

    /**
     * The document type whose filters the page edits.
     */
    protected abstract DocType docType();

    /**
     * The filter selected in the table, or null.
     */
    protected IFilter selectedFilter() {
        return filterTable.selectedFilter();
    }

    /**
     * The filters the page edits: a copy of the default filters of the {@link #docType()}.
     */
    public IFilters overlayFilters() {
        if (overlay == null) {
            // The copy is made once, so edits build up in it across calls. The default filters
            // stay as they were until commitOverlayToActiveFilters.
            overlay = App.instance().filterBoss().getDefaultFilters(docType()).copy();
        }
        return overlay;
    }

    /**
     * Makes the overlay the default filters of the {@link #docType()} and the filters of its open
     * comparisons, which then compare anew, and saves the state.
     *
     * @return true
     */
    public boolean commitOverlayToActiveFilters() {
        // The defaults change first, then every open comparison of the same type gets the same
        // filters.
        copy(overlayFilters(), App.instance().filterBoss().getDefaultFilters(docType()));
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                for (IEditorReference ref : page.getEditorReferences()) {
                    IEditorPart editor = ref.getEditor(false);
                    // getEditor(false) returns null for editors that have not been restored yet,
                    // so those comparisons are skipped.
                    DeltaView view = editor != null ? editor.getAdapter(DeltaView.class) : null;
                    if (view != null && view.docType() == docType()) {
                        // Replaces this comparison's filters with the overlay's, then compares
                        // again so the view shows their effect.
                        copy(overlayFilters(), view.getInput().filters());
                        view.compare();
                    }
                }
            }
        }
        App.instance().stateBoss().saveState();
        return true;
    }

    /**
     * Makes {@code to} hold the filters of {@code from}, in their order and enabled as there.
     */
    private static void copy(IFilters from, IFilters to) {
        // Empties to first, so filters missing from from are dropped and the order ends up as in
        // from.
        for (IFilter filter : to.filters()) {
            to.remove(filter);
        }
        for (IFilter filter : from.filters()) {
            to.add(filter);
            // The enabled state is set per filter after it is added, so it matches the state in
            // from.
            to.updateEnabled(filter, from.isEnabled(filter));
        }
    }

    /**
     * Takes the filters that the user made out of the overlay.
     */
    @Override
    protected void performDefaults() {
        // Only visible text filters count as made by the user. Hidden and non-text filters stay in
        // the overlay.
        for (IFilter filter : overlayFilters().filters()) {
            if (filter instanceof ITextFilter && ((ITextFilter) filter).isVisible()) {
                overlayFilters().remove(filter);
            }
        }
        filterTable.refresh(null);
        updateToolBarItems();
        // Nothing is saved here; the defaults change only when OK or Apply commits the overlay.
        super.performDefaults();
    }
}
