package com.garmedor;

import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;

import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * A table of the filters of an {@link IFilters}: a row a filter, with a check box that enables or
 * disables it. Subclasses make the columns and fill them. The table is the composite's only
 * child, so the composite can take a {@link org.eclipse.jface.layout.TableColumnLayout}.
 */
public abstract class FilterTable extends Composite {

    private final CheckboxTableViewer viewer;

    /**
     * @param filters the filters shown
     */
    public FilterTable(Composite parent, int style, IFilters filters) {
        super(parent, style);
        // SINGLE selection keeps selectedFilter() down to at most one row. CHECK provides the
        // check box of each row.
        Table table = new Table(this, SWT.CHECK | SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        // Called from this constructor, before the subclass constructor runs, so subclass fields
        // are not set yet. The viewer does not exist at this point either.
        setupTable(table);

        viewer = new CheckboxTableViewer(table);
        viewer.setContentProvider(
                (IStructuredContentProvider) input -> getFilterElements(((IFilters) input).filters()));
        viewer.setLabelProvider(new RowLabelProvider());
        viewer.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object element) {
                // The check state is read from the filters passed in, not from the viewer's input.
                return filters.isEnabled((IFilter) element);
            }

            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
        });
        // A click changes the filter's enabled state in the IFilters at once.
        viewer.addCheckStateListener(e -> filters.updateEnabled((IFilter) e.getElement(), e.getChecked()));
        // Set last, so the providers and the listener are in place before the rows are built.
        viewer.setInput(filters);
    }

    /**
     * Makes the columns of {@code table}.
     */
    protected abstract void setupTable(Table table);

    /**
     * The text of {@code element} in the column {@code columnIx}.
     */
    protected abstract String getColumnText(Object element, int columnIx);

    /**
     * The rows of {@code filters}: all of them by default.
     */
    protected Object[] getFilterElements(List<IFilter> filters) {
        return filters.toArray();
    }

    /**
     * Shows the filters anew: all of them, or only {@code element} when it is not null.
     */
    public void refresh(Object element) {
        if (element == null) {
            viewer.refresh();
        } else {
            // Updates only that row's text and check state.
            viewer.refresh(element);
        }
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        viewer.addSelectionChangedListener(listener);
    }

    /**
     * The selected filter, or null.
     */
    public IFilter selectedFilter() {
        return (IFilter) viewer.getStructuredSelection().getFirstElement();
    }

    private class RowLabelProvider extends LabelProvider implements ITableLabelProvider {

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            // Rows show no images.
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            return FilterTable.this.getColumnText(element, columnIndex);
        }
    }
}
