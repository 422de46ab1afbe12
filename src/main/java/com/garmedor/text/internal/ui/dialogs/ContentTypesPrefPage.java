/*
 * Preference page that shows the user's content type entries in a three-column table and lets the
 * user add, edit or remove them. The table viewer's input is the content type boss from App, so
 * its rows are that boss's user entries. Edits and removals are sent to the boss at once, and a
 * listener registered on the boss refreshes the table whenever it reports a change. createContents
 * must build the table before the button bar, because the button bar hooks listeners onto the
 * viewer. OK saves the state through the state boss and Cancel reloads it; the page keeps no
 * pending copy of the entries itself.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.ContentTypeEntry;
import com.garmedor.interfaces.IContentTypeBoss;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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

public class ContentTypesPrefPage extends PreferencePage implements IWorkbenchPreferencePage {

   /**
    * Column positions shared by createTable, which inserts the columns at these indices, and by
    * the label provider, which switches on them: extension is 0, type is 1, association is 2.
    */
   private static final int COL_IX_ASSOCIATION = 2;
   private static final int COL_IX_EXTENSION = 0;
   private static final int COL_IX_TYPE = 1;

   /**
    * Expects the viewer input to be an IContentTypeBoss and turns its user entries into the row
    * array; it holds no state, so dispose and inputChanged are empty.
    */
   private class ContentTypeContentProvider implements IStructuredContentProvider {

      public void dispose() {
      }

      @Override
      public Object[] getElements(Object inputElement) {
         return ((IContentTypeBoss) inputElement).userContentTypeEntries().toArray();
      }

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
   }

   private static class ContentTypeLabelProvider extends LabelProvider implements ITableLabelProvider {

      /**
       * Only the extension column shows an image, taken from the entry; every other column gets
       * null.
       */
      @Override
      public Image getColumnImage(Object element, int colIx) {
         Image image;
         if (colIx == COL_IX_EXTENSION) {
            ContentTypeEntry entry = ((ContentTypeEntry) element);
            image = entry.image();
         } else {
            image = null;
         }
         return image;
      }

      @Override
      public String getColumnText(Object element, int columnIndex) {
         ContentTypeEntry entry = ((ContentTypeEntry) element);
         String text;
         switch (columnIndex) {
            case COL_IX_EXTENSION:
               // An entry with extension txt is shown as *.txt.
               text = "*." + entry.extension();
               break;
            case COL_IX_TYPE:
               text = entry.docType().contentDisplayName();
               break;
            case COL_IX_ASSOCIATION:
               text = entry.programName();
               break;
            default:
               // Any column index beyond the three known ones shows empty text.
               text = "";
         }
         return text;
      }
   }

   /**
    * Refreshes only while the table control exists and is not disposed, so a change reported after
    * the widgets are gone does nothing. It is added in createContents and removed in dispose.
    */
   private IContentTypeBoss.IChangeListener onContentType = new IContentTypeBoss.IChangeListener() {
      public void changed() {
         Control table = tableViewer.getControl();
         if (table != null && !table.isDisposed()) {
            tableViewer.refresh();
         }
      }
   };
   private TableViewer tableViewer;

   /**
    * Splits the table width by weight across the columns, 20, 20 and 60 as set in createTable, so
    * association gets three fifths of the width.
    */
   private final TableColumnLayout tcLayout = new TableColumnLayout();

   /**
    * Must run after createTable, since it adds selection and double-click listeners to
    * tableViewer.
    */
   private Control createButtonBar(Composite parent) {
      GridLayout layout = new GridLayout();
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      final Composite buttonBar = new Composite(parent, SWT.NONE);
      buttonBar.setLayout(layout);

      final Button btnAdd = new Button(buttonBar, SWT.PUSH);
      btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
      btnAdd.setText(TextMsg.ContentTypesPrefPage_add);

      final Button btnEdit = new Button(buttonBar, SWT.PUSH);
      btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
      btnEdit.setText(TextMsg.ContentTypesPrefPage_edit);

      final Button btnRemove = new Button(buttonBar, SWT.PUSH);
      btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
      btnRemove.setText(TextMsg.ContentTypesPrefPage_remove);

      // One listener serves all three buttons and dispatches on the widget that fired. Add passes
      // null to edit, which opens the dialog in add mode; Remove does nothing when no row is
      // selected.
      Listener onButton = new Listener() {
         @Override
         public void handleEvent(Event event) {
            Widget widget = event.widget;
            if (widget == btnAdd) {
               edit(null);
            } else if (widget == btnEdit) {
               edit(getSelection());
            } else if (widget == btnRemove) {
               ContentTypeEntry selection = getSelection();
               if (selection != null) {
                  App.instance().contentTypeBoss().removeEntry(selection);
               }
            }
         }
      };

      btnAdd.addListener(SWT.Selection, onButton);
      btnEdit.addListener(SWT.Selection, onButton);
      btnRemove.addListener(SWT.Selection, onButton);

      ISelectionChangedListener onSelection = new ISelectionChangedListener() {
         public void selectionChanged(SelectionChangedEvent event) {
            boolean enabled = getSelection() != null;
            btnEdit.setEnabled(enabled);
            btnRemove.setEnabled(enabled);
         }
      };

      tableViewer.addSelectionChangedListener(onSelection);
      // The listener ignores its event, so calling it once with null sets the starting state: with
      // no row selected yet, Edit and Remove start disabled.
      onSelection.selectionChanged(null);

      tableViewer.addDoubleClickListener(new IDoubleClickListener() {
         public void doubleClick(DoubleClickEvent event) {
            edit(getSelection());
         }
      });

      return buttonBar;
   }

   protected Control createContents(Composite parent) {
      UiUtil.setHelpContextId(parent, TextContextId.CONTENT_TYPES_PREF_PAGE);

      Composite contents = DialogUtil.createPageComposite(parent);
      GridLayout layout = (GridLayout) contents.getLayout();
      // Two columns hold the table on the left and the button bar on the right; the label above
      // spans both.
      layout.numColumns = 2;

      GridData data = new GridData(SWT.FILL, SWT.LEFT, true, false);
      data.horizontalSpan = layout.numColumns;

      Label label = new Label(contents, SWT.WRAP);
      label.setLayoutData(data);
      label.setText(TextMsg.ContentTypesPrefPage_label);

      createTable(contents);
      Control buttonBar = createButtonBar(contents);
      buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));

      IContentTypeBoss ctBoss = App.instance().contentTypeBoss();
      // Setting the boss as input fills the table from its user entries; the listener added next
      // is taken off again in dispose.
      tableViewer.setInput(ctBoss);
      ctBoss.addListener(onContentType);

      applyDialogFont(contents);

      return contents;
   }

   private void createTable(Composite parent) {
      Composite tblParent = new Composite(parent, SWT.NONE);
      tblParent.setLayout(tcLayout);
      tblParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      // The empty checkSubclass lets SWT accept an anonymous subclass of Table. When no height
      // hint is given, the preferred height covers borders, header and one row only; with a border
      // of 1, a header of 20 and rows of 18 that is 2 + 20 + 18 = 40 pixels. Its fill layout data
      // then lets the table grow into the space it is given, rather than asking for room for every
      // row.
      final Table table = new Table(tblParent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION) {
         @Override
         protected void checkSubclass() {
         }

         @Override
         public Point computeSize(int wHint, int hHint, boolean changed) {
            if (hHint == SWT.DEFAULT) {
               hHint = 2 * getBorderWidth() + getHeaderHeight() + getItemHeight();
            }
            return super.computeSize(wHint, hHint, changed);
         }
      };
      table.setHeaderVisible(true);

      TableColumn column = new TableColumn(table, SWT.LEFT, COL_IX_EXTENSION);
      column.setText(TextMsg.ContentTypesPrefPage_colExtension);
      tcLayout.setColumnData(column, new ColumnWeightData(20));

      column = new TableColumn(table, SWT.LEFT, COL_IX_TYPE);
      column.setText(TextMsg.ContentTypesPrefPage_colType);
      tcLayout.setColumnData(column, new ColumnWeightData(20));

      column = new TableColumn(table, SWT.LEFT, COL_IX_ASSOCIATION);
      column.setText(TextMsg.ContentTypesPrefPage_colAssociation);
      tcLayout.setColumnData(column, new ColumnWeightData(60));

      tableViewer = new TableViewer(table);
      tableViewer.setContentProvider(new ContentTypeContentProvider());
      tableViewer.setLabelProvider(new ContentTypeLabelProvider());
   }

   @Override
   public void dispose() {
      // The finally makes the superclass dispose run even if taking the listener off the boss
      // throws.
      try {
         App.instance().contentTypeBoss().removeListener(onContentType);
      } finally {
         super.dispose();
      }
   }

   /**
    * A null entry, from Add or from a double click with nothing selected, opens the dialog in add
    * mode. replaceEntry then gets the old entry, which may be null, and the dialog's new one; a
    * cancelled dialog changes nothing.
    */
   private void edit(ContentTypeEntry entry) {
      ContentTypeEntryDialog dialog = new ContentTypeEntryDialog(getShell(), entry);

      if (dialog.open() == Window.OK) {
         ContentTypeEntry newEntry = dialog.getEntry();
         App.instance().contentTypeBoss().replaceEntry(entry, newEntry);
      }
   }

   /**
    * The table is single-select, so the first element is the only one. The result is null when
    * nothing is selected or the selection is not structured.
    */
   private ContentTypeEntry getSelection() {
      ISelection selection = tableViewer.getSelection();
      if (selection instanceof IStructuredSelection) {
         Object element = ((IStructuredSelection) selection).getFirstElement();
         if (element != null) {
            return (ContentTypeEntry) element;
         }
      }
      return null;
   }

   @Override
   public void init(IWorkbench workbench) {
   }

   public boolean performCancel() {
      // Cancel reloads the saved state for the active window; entry changes have already gone to
      // the boss, so nothing on the page itself needs undoing.
      App.instance().stateBoss().loadState(UiUtil.getActiveWindow());
      return true;
   }

   @Override
   protected void performDefaults() {
      try {
         // Defaults are restored and saved at once, so a later Cancel reloads the defaults rather
         // than the earlier entries. The finally runs the superclass step even if this throws.
         App.instance().contentTypeBoss().restoreDefaults();
         App.instance().stateBoss().saveState();
         tableViewer.refresh();
      } finally {
         super.performDefaults();
      }
   }

   public void performHelp() {
      UiUtil.showHelp("all-comparisons-content-types", UiUtil.HelpContext.PREF_PAGE);
   }

   public boolean performOk() {
      App.instance().stateBoss().saveState();
      return true;
   }

}
