/*
 * Preference page for text input filters, built on BaseFiltersPrefPage with the shared preference
 * store. It supplies a FilterTable over the overlay filters, a New tool item, and one FilterDialog
 * used both to create and to edit filters. Dialog results go into the overlay filter set and the
 * table is refreshed. The Edit and Delete tool items are enabled only while a filter is selected.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.InputType;
import com.garmedor.PrefHelper;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.text.internal.HelpContextIds;
import com.garmedor.ui.GarmeDorUI;
import com.garmedor.ui.dialogs.BaseFiltersPrefPage;
import com.garmedor.ui.dialogs.BaseFiltersPrefPage.Item;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FileFiltersPrefPage extends BaseFiltersPrefPage
{
	public FileFiltersPrefPage()
	{
		super( PrefHelper.getPrefStore() );
	}

	@Override
	protected Control createContents( final Composite parent )
	{
		GarmeDorUI.setHelpContextId( parent, HelpContextIds.FILE_FILTERS_PREF_PAGE );
		return super.createContents( parent );
	}

	@Override
	protected void createFilterTable( final Composite parent )
	{
		filterTable = new FilterTable( this, parent, SWT.NONE, overlayFilters() );
		filterTable.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		filterTable.addSelectionChangedListener( new FilterSelectionListener( this ) );
	}

	@Override
	protected void createNewItem( final ToolBar toolBar )
	{
		final ToolItem newItem = new ToolItem( toolBar, SWT.PUSH );

		newItem.setText( Item.NEW.toString() );
	}

	@Override
	protected void handleEdit()
	{
		showFilterDialog( false );
	}

	@Override
	protected void handleNew( final ToolItem newItem )
	{
		showFilterDialog( true );
	}

	@Override
	protected InputType inputType()
	{
		return InputType.TEXT;
	}

	@Override
	protected void showFilterDialog( final boolean isNew )
	{
		// Editing starts from the selected filter cast to ITextFilter, while a new filter starts
		// from null.
		ITextFilter filter = isNew ? null : (ITextFilter) getSelectedFilter();
		Shell parent = getShell();
		FilterDialog dialog = new FilterDialog( parent, filter );
		int status = dialog.open();
		if ( status == Window.OK )
		{
			ITextFilter newFilter = dialog.getFilter();
			if ( newFilter != null )
			{
				IFilters filters = overlayFilters();
				if ( isNew )
				{
					filters.add( newFilter );
				}
				else
				{
					// A changed filter replaces the old one, while an unchanged result is only
					// marked enabled.
					if ( ! filter.equals( newFilter ) )
					{
						filters.replace( filter, newFilter, false );
					}
					else
					{
						filters.updateEnabled( newFilter, true );
					}
				}
				filterTable.refresh( null );
			}
		}
		// Focus returns to the table whether the dialog was confirmed or cancelled.
		filterTable.setFocus();
	}

	@Override
	protected void updateToolBarItems()
	{
		// Returns early once the toolbar is disposed, because reading the items of a disposed SWT
		// widget throws.
		if ( toolBar.isDisposed() )
		{
			return;
		}

		boolean filterSelected = getSelectedFilter() != null;

		for ( ToolItem item : toolBar.getItems() )
		{
			int index = toolBar.indexOf( item );
			// Items are matched by position, so an item's index must equal the id of its EDIT or
			// DELETE entry, and toolbar order must follow the Item ids.
			if ( index == Item.EDIT.id() || index == Item.DELETE.id() )
			{
				item.setEnabled( filterSelected );
			}
		}
	}
}
