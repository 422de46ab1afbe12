/*
 * Lists text filters in a three-column table (description, expression in display form, target) and
 * edits them through TextFilterDialog. Every change goes into the overlay filter set from
 * overlayFilters(), and performOk commits that overlay to the active filters through
 * commitOverlayToActiveFilters. Selection changes in the table call updateToolBarItems, so Edit
 * and Delete are enabled only while a filter is selected. Only ITextFilter entries whose
 * isVisible() is true appear in the table.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.DocType;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.text.TextFilter;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.BaseFiltersPrefPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class TextFiltersPrefPage extends BaseFiltersPrefPage
{
  @Override
  protected Control createContents( Composite parent )
  {
    UiUtil.setHelpContextId( parent, TextContextId.TEXT_FILTERS_PREF_PAGE );
    return super.createContents( parent );
  }

  @Override
  protected void createFilterTable( Composite parent )
  {
    // The table is built over the overlay set, so filters added or replaced in showFilterDialog
    // show up on refresh while the active filters stay untouched until performOk.
    filterTable = new FilterTable( parent, SWT.NONE, overlayFilters() ) {
      @Override
      protected String getColumnText( Object element, int columnIx )
      {
        ITextFilter filter = (ITextFilter)element;
        switch( columnIx ) {
          case 0 :
            return filter.getDescription();
          case 1 :
            return TextFilter.regexToDisplayString( filter.getExpression() );
          case 2 :
            return filter.target().toString();
          default :
            // setupTable creates exactly three columns, so any other index is unexpected; the
            // assertion reports it when assertions are on, and an empty cell is shown otherwise.
            assert false;
            return "";
        }
      }

      @Override
      protected Object[] getFilterElements( List<IFilter> filters )
      {
        // Sized to the full input as an upper bound, because hidden filters and filters that are
        // not ITextFilter are dropped below.
        List<IFilter> visibles = new ArrayList<IFilter>( filters.size() );
        for( IFilter filter : filters ) {
          if( filter instanceof ITextFilter && ((ITextFilter)filter).isVisible() ) {
            visibles.add( filter );
          }
        }
        return visibles.toArray();
      }

      @Override
      protected void setupTable( Table table )
      {
        TableColumn column = new TableColumn( table, SWT.LEFT );
        column.setText( TextMsg.TextFiltersPrefPage_description );
        // Widths are shared by weight: with 30, 50 and 15, the expression column gets 50 of 95
        // units, a little over half the table.
        tcLayout.setColumnData( column, new ColumnWeightData( 30 ) );
        column = new TableColumn( table, SWT.LEFT );
        column.setText( TextMsg.TextFiltersPrefPage_expression );
        tcLayout.setColumnData( column, new ColumnWeightData( 50 ) );
        column = new TableColumn( table, SWT.LEFT );
        column.setText( TextMsg.TextFiltersPrefPage_target );
        tcLayout.setColumnData( column, new ColumnWeightData( 15 ) );
      }
    };
    filterTable.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
    filterTable.addSelectionChangedListener( new ISelectionChangedListener() {
      public void selectionChanged( SelectionChangedEvent event ) {
        updateToolBarItems();
      }
    } );
  }

  @Override
  protected void createNewItem( ToolBar toolBar )
  {
    ToolItem itemNew = new ToolItem( toolBar, SWT.PUSH );
    itemNew.setText( Item.NEW.toString() );
  }

  @Override
  protected DocType docType()
  {
    return DocType.TEXT;
  }

  @Override
  protected void handleEdit()
  {
    showFilterDialog( false );
  }

  @Override
  protected void handleNew( ToolItem item )
  {
    showFilterDialog( true );
  }

  public void performHelp() {
    UiUtil.showHelp( "all-comparisons-text-filters", UiUtil.HelpContext.PREF_PAGE );
  }

  public boolean performOk()
  {
    return commitOverlayToActiveFilters();
  }

  @Override
  protected ITextFilter selectedFilter()
  {
    return ( ITextFilter )super.selectedFilter();
  }

  protected void showFilterDialog( boolean createNew )
  {
    // Passing null makes the dialog titled as a new filter with empty fields; otherwise it opens
    // prefilled from the selection.
    ITextFilter selFilter = createNew ? null : selectedFilter();
    TextFilterDialog dialog = new TextFilterDialog( getShell(), selFilter );
    if( dialog.open() == Window.OK ) {
      IFilter filter = dialog.filter();
      // dialog.filter() returns the filter given to the dialog unless OK built a new TextFilter,
      // so for a new filter it is null when nothing was built.
      if( filter != null ) {
        IFilters filters = overlayFilters();
        if( createNew ) {
          filters.add( filter );
        } else if( selFilter.equals( filter ) ) {
          filters.updateEnabled( filter, true );
        } else {
          filters.replace( selFilter, filter, false );
        }
        filterTable.refresh( null );
      }
    }
    // Focus goes back to the table whether the dialog was confirmed or cancelled.
    filterTable.setFocus();
  }

  @Override
  protected void updateToolBarItems()
  {
    // Returns early once the toolbar is disposed, since its items can no longer be read or
    // changed.
    if( toolBar.isDisposed() ) {
      return;
    }
    IFilter filter = selectedFilter();
    boolean enabled = filter != null;
    ToolItem[] items = toolBar.getItems();
    for( ToolItem item : items ) {
      // Items are matched by their position in the toolbar against the Item ids, so the toolbar
      // order has to follow those ids.
      int itemIx = toolBar.indexOf( item );
      if( itemIx == Item.EDIT.id() || itemIx == Item.DELETE.id() ) {
        item.setEnabled( enabled );
      }
    }
  }
}
