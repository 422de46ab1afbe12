/*
 * Shows the user's content-type entries from the application's content-type boss in a three-column
 * table (extension, document type, program), with Add, Edit and Remove buttons beside it.
 * createContents builds the table before the button bar, because the bar attaches selection and
 * double-click listeners to tableViewer. It then makes the boss the viewer input and registers a
 * change listener that refreshes the table; dispose unregisters that listener. Add and Edit open
 * ContentTypeEntryDialog and hand the old and new entry to replaceEntry. OK saves application
 * state, Cancel reloads it, and Defaults restores the boss's defaults and saves.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.ContentTypeEntry;
import com.garmedor.DocType;
import com.garmedor.interfaces.IContentTypeBoss;
import com.garmedor.text.internal.Msg;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.ui.UIUtil;
import com.norvabex.ui.DialogUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ContentTypePrefPage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Column indices used by createTable, which inserts columns at these positions, and by the
	 * label provider, which switches on them.
	 */
	private static final int EXTENSION_COLUMN = 0;
	private static final int TYPE_COLUMN = 1;
	private static final int PROGRAM_COLUMN = 2;
	private static final int COLUMN_WIDTH = 100;

	private TableViewer tableViewer;

	private class ContentTypeContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// The input is the content-type boss set in createContents; each row is one element of
			// userContentTypeEntries.
			IContentTypeBoss boss = (IContentTypeBoss) inputElement;
			return boss.userContentTypeEntries().toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private static class ContentTypeLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			Image image = null;
			// Only the extension column has an image; every other column gets null.
			switch (columnIndex) {
				case EXTENSION_COLUMN:
					ContentTypeEntry entry = (ContentTypeEntry) element;
					image = entry.image();
					break;
			}

			return image;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			ContentTypeEntry entry = (ContentTypeEntry) element;
			String text;
			switch (columnIndex) {
				case EXTENSION_COLUMN:
					// For example, an entry with extension "txt" is shown as "*.txt".
					text = "*." + entry.extension();
					break;
				case TYPE_COLUMN:
					text = entry.docType().contentDisplayName();
					break;
				case PROGRAM_COLUMN:
					text = entry.programName();
					break;
				default:
					text = "";
					break;
			}

			return text;
		}
	}

	/**
	 * Runs on boss changes, including the removeEntry and replaceEntry calls this page makes, so
	 * the table stays in step without manual refreshes. The disposed check skips notifications
	 * that arrive after the table widget is gone.
	 */
	private IContentTypeBoss.IChangeListener listener = new IContentTypeBoss.IChangeListener() {
		@Override
		public void changed() {
			Control control = tableViewer.getControl();
			if (control != null && !control.isDisposed())
				tableViewer.refresh();
		}
	};

	private Control createButtonBar(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		Composite buttonBarComp = new Composite(parent, SWT.NONE);
		buttonBarComp.setLayout(layout);

		final Button btnAdd = new Button(buttonBarComp, SWT.PUSH);
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		btnAdd.setText(Msg.ContentTypePrefPage_add);

		final Button btnEdit = new Button(buttonBarComp, SWT.PUSH);
		btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		btnEdit.setText(Msg.ContentTypePrefPage_edit);

		final Button btnRemove = new Button(buttonBarComp, SWT.PUSH);
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		btnRemove.setText(Msg.ContentTypePrefPage_delete);

		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				Widget item = event.widget;
				if (item == btnAdd) {
					// A null entry opens the dialog for a new entry and makes replaceEntry treat
					// it as an addition.
					edit(null);
				} else if (item == btnEdit) {
					// getSelection returns null when nothing is selected, which would act like
					// Add; the selection listener keeps Edit disabled in that case, but a
					// double-click also reaches edit.
					edit(getSelection());
				} else if (item == btnRemove) {
					ContentTypeEntry entry = getSelection();
					if (entry != null)
						App.instance().contentTypeBoss().removeEntry(entry);
				}
			}
		};

		btnAdd.addListener(SWT.Selection, listener);
		btnEdit.addListener(SWT.Selection, listener);
		btnRemove.addListener(SWT.Selection, listener);

		ISelectionChangedListener sl = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				boolean isSelected = getSelection() != null;
				btnEdit.setEnabled(isSelected);
				btnRemove.setEnabled(isSelected);
			}
		};

		tableViewer.addSelectionChangedListener(sl);
		// Sets the initial button state by calling the listener directly; it ignores its event
		// argument, so null is accepted, and with no selection yet Edit and Remove start disabled.
		sl.selectionChanged(null);

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				edit(getSelection());
			}
		});

		return buttonBarComp;
	}

	@Override
	protected Control createContents(Composite parent) {
		UIUtil.setHelpContextId(parent, TextContextId.CONTENT_TYPES_PREF_PAGE);

		Composite composite = DialogUtil.createPageComposite(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		// The layout from createPageComposite is cast to GridLayout; two columns hold the table
		// and the button bar, and the label spans both.
		layout.numColumns = 2;

		GridData gd = new GridData(SWT.FILL, SWT.LEFT, true, false);
		gd.horizontalSpan = layout.numColumns;

		Label label = new Label(composite, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText(Msg.ContentTypePrefPage_label);

		// Must come before createButtonBar, which uses tableViewer created here.
		createTable(composite).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createButtonBar(composite).setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));

		IContentTypeBoss boss = App.instance().contentTypeBoss();
		// Setting the input only works after createTable has installed the content and label
		// providers.
		tableViewer.setInput(boss);
		boss.addListener(listener);

		applyDialogFont(composite);

		return composite;
	}

	private Control createTable(Composite parent) {
		Table table;
		{
			int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION;
			// checkSubclass is overridden because SWT rejects Table subclasses by default.
			// computeSize requests just a header plus one row when no height hint is given,
			// leaving the grab-vertical layout data to enlarge it.
			table = new Table(parent, style) {

				@Override
				protected void checkSubclass() {
					/* allow subclassing */
				}

				@Override
				public Point computeSize(int wHint, int hHint, boolean changed) {
					// For example, border 1, header 20 and item 18 give a preferred height of 2 +
					// 20 + 18 = 40.
					if (hHint == SWT.DEFAULT)
						hHint = 2 * getBorderWidth() + getHeaderHeight() + getItemHeight();

					return super.computeSize(wHint, hHint, changed);
				}
			};
		}

		table.setHeaderVisible(true);

		TableColumn column;

		// file extension
		column = new TableColumn(table, SWT.LEFT, EXTENSION_COLUMN);
		column.setText(Msg.ContentTypePrefPage_contentColumn);
		column.setWidth(COLUMN_WIDTH);

		// document type
		column = new TableColumn(table, SWT.LEFT, TYPE_COLUMN);
		column.setText(Msg.ContentTypePrefPage_typeColumn);
		setTypeColumnWidth(column);

		// description
		column = new TableColumn(table, SWT.LEFT, PROGRAM_COLUMN);
		column.setText(Msg.ContentTypePrefPage_descriptionColumn);
		column.setWidth(200);

		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new ContentTypeContentProvider());
		tableViewer.setLabelProvider(new ContentTypeLabelProvider());

		return table;
	}

	@Override
	public void dispose() {
		// The finally block makes super.dispose run even if removing the listener throws.
		try {
			IContentTypeBoss boss = App.instance().contentTypeBoss();
			boss.removeListener(listener);
		} finally {
			super.dispose();
		}
	}

	private void edit(ContentTypeEntry entry) {
		ContentTypeEntryDialog dialog = new ContentTypeEntryDialog(getShell(), entry);
		// The boss is changed only when the dialog closes with OK; any other result leaves the
		// entries untouched.
		if (dialog.open() == IDialogConstants.OK_ID) {
			ContentTypeEntry newEntry = dialog.getEntry();
			IContentTypeBoss boss = App.instance().contentTypeBoss();
			boss.replaceEntry(entry, newEntry);
		}
	}

	private ContentTypeEntry getSelection() {
		ISelection selection = tableViewer.getSelection();
		// The table is SWT.SINGLE, so the first element is the only one; an empty selection yields
		// null.
		if (selection instanceof IStructuredSelection) {
			Object selectedItem = ((IStructuredSelection) selection).getFirstElement();
			if (selectedItem != null)
				return (ContentTypeEntry) selectedItem;
		}

		return null;
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performCancel() {
		// Add, edit and remove write straight into the boss, so Cancel reloads the stored state
		// for the active window.
		App.instance().stateBoss().loadState(UIUtil.getActiveWindow());
		return true;
	}

	@Override
	protected void performDefaults() {
		try {
			// Defaults are persisted at once, and the table is refreshed explicitly as well as
			// through the change listener.
			App.instance().contentTypeBoss().restoreDefaults();
			App.instance().stateBoss().saveState();
			tableViewer.refresh();
		} finally {
			super.performDefaults();
		}
	}

	@Override
	public boolean performOk() {
		// Changes are already in the boss; OK only persists them.
		App.instance().stateBoss().saveState();
		return true;
	}

	private void setTypeColumnWidth(TableColumn column) {
		// The GC is created on the table so text is measured in its font, and it is disposed in
		// the finally block.
		GC gc = new GC(column.getParent());
		int width = 0;

		try {
			for (DocType type : DocType.values()) {
				int wi = gc.textExtent(type.displayName()).x;
				if (width < wi)
					width = wi;
			}
		} finally {
			gc.dispose();
		}

		// The width is the widest DocType display name times 1.5, rounded up; a widest name of 61
		// pixels gives ceil(91.5) = 92.
		column.setWidth((int) (Math.ceil(width * 1.5)));
	}
}
