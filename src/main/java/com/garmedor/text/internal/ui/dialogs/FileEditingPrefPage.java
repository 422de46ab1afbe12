/*
 * Preference page for file editing: editing read-only files, change and delete alerts, the charset
 * and line delimiter for new files, and breaking office documents at a column. createContents
 * builds, loads and starts an OverlayPrefStore over the global preferences before any widget
 * exists, and the charset and delimiter choosers are given that same store. The checkboxes report
 * through one shared FileEditingListener and the column spinner through a BreakColumnListener,
 * both built with this page. performOk saves the choosers, propagates the overlay and saves app
 * state; performDefaults reloads defaults into the overlay and the widgets; dispose stops the
 * overlay and detaches the shared listener.
 */
package com.garmedor.text.internal.ui.dialogs;

import static com.garmedor.PrefKey.*;
import static com.garmedor.text.internal.TextMessages.*;
import static com.garmedor.ui.OverlayPrefStore.BOOLEAN;
import static com.garmedor.ui.OverlayPrefStore.INT;
import static com.garmedor.ui.OverlayPrefStore.STRING;

import com.garmedor.App;
import com.garmedor.PrefHelper;
import com.garmedor.text.internal.HelpContextIds;
import com.garmedor.ui.CharsetChooser;
import com.garmedor.ui.DelimiterChooser;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.OverlayPrefStore.OverlayKey;
import com.norvabex.ui.DialogHelper;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class FileEditingPrefPage extends PreferencePage
	implements IWorkbenchPreferencePage
{
	private CharsetChooser charsetChooser;
	private SelectionListener prefSelectionListener;

	private Button breakLinesButton;
	private Button readOnlyEditButton;
	private Button changeAlertButton;
	private Button deleteAlertButton;
	private DelimiterChooser delimiterChooser;
	/**
	 * Set to null by dispose after the store is stopped.
	 */
	OverlayPrefStore overlayPrefs;
	Spinner breakColumnSpinner;

	/**
	 * These are the typed keys copied into the overlay store. initializeFromPreferences reads the
	 * three F_ booleans, T_BREAK_OFFICE_DOCS and T_BREAK_AT_COLUMN, while the locale, encoding and
	 * delimiter keys are not read directly in this class.
	 */
	private final OverlayKey[] overlayKeys =
	{
		new OverlayKey( BOOLEAN, F_ALLOW_READONLY_EDIT.toString() ),
		new OverlayKey( BOOLEAN, F_ENABLE_CHANGE_ALERTS.toString() ),
		new OverlayKey( BOOLEAN, F_ENABLE_DELETE_ALERTS.toString() ),
		new OverlayKey( BOOLEAN, T_USE_LOCALE.toString() ),
		new OverlayKey( STRING, T_ENCODING_CHARSET.toString() ),
		new OverlayKey( STRING, T_ENCODING_LOCALE.toString() ),
		new OverlayKey( STRING, T_LINE_DELIMITER.toString() ),
		new OverlayKey( BOOLEAN, T_BREAK_OFFICE_DOCS.toString() ),
		new OverlayKey( INT, T_BREAK_AT_COLUMN.toString() )
	};

	public FileEditingPrefPage()
	{
		// Built once so that the same listener object can later be both added and removed.
		prefSelectionListener = new FileEditingListener( this );
	}

	@Override
	protected Control createContents( final Composite parent )
	{
		IWorkbenchHelpSystem helpSystem = PlatformUI.getWorkbench().getHelpSystem();
		helpSystem.setHelp( parent, HelpContextIds.FILE_EDITING_PREF_PAGE );

		// The store must exist and be loaded before createSections hands it to the choosers, and
		// before initializeFromPreferences reads from it.
		overlayPrefs = new OverlayPrefStore( PrefHelper.getGlobalPrefs(), overlayKeys );
		overlayPrefs.load();
		overlayPrefs.start();

		Composite top = DialogHelper.createPageComposite( parent );
		createSections( top );
		// This attaches the shared listener to the read-only and alert checkboxes; the break-lines
		// box already got it in createDocumentsGroup.
		setListenersEnabled( true );
		initializeFromPreferences();
		applyDialogFont( top );

		return top;
	}

	private void createSections( final Composite parent )
	{
		DialogHelper.insertLabelSeparator( parent, FileEditingPrefPage_editing );
		createEditingOptions( DialogHelper.createIndentComposite( parent, 1, 1 ) );

		DialogHelper.insertLabelSeparator( parent, FileEditingPrefPage_encoding );
		createCharsetGroup( parent );

		DialogHelper.insertLabelSeparator( parent, FileEditingPrefPage_delimiter );
		createDelimiterGroup( parent );

		DialogHelper.insertLabelSeparator( parent, FileEditingPrefPage_documents );
		createDocumentsGroup( parent );
	}

	private void createDelimiterGroup( final Composite parent )
	{
		final Composite composite = DialogHelper.createIndentComposite( parent, 2, 1 );
		final Label label = new Label( composite, SWT.NULL );
		label.setText( FileEditingPrefPage_newDelimiter );
		label.setLayoutData(
			new GridData( SWT.FILL, SWT.TOP, true, false ) );
		delimiterChooser =
			new DelimiterChooser( composite, SWT.DROP_DOWN | SWT.READ_ONLY, true, false, overlayPrefs );
	}

	private void createDocumentsGroup( final Composite parent )
	{
		Composite composite = DialogHelper.createIndentComposite( parent, 2, 1 );
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		breakLinesButton = new Button( composite, SWT.CHECK );
		breakLinesButton.setText( FileEditingPrefPage_breakLines );
		breakLinesButton.addSelectionListener( prefSelectionListener );
		// setData holds the key's string form here, while the checkboxes in createEditingOptions
		// hold the PrefKey constant itself.
		breakLinesButton.setData( T_BREAK_OFFICE_DOCS.toString() );
		breakLinesButton.setLayoutData(
			new GridData( SWT.LEFT, SWT.CENTER, false, false ) );

		breakColumnSpinner = new Spinner( composite, SWT.BORDER );
		// This raises SWT's default maximum of 100 so columns up to 10000 can be chosen; the
		// minimum stays at SWT's default of 0.
		breakColumnSpinner.setMaximum( 10000 );
		breakColumnSpinner.setLayoutData(
			new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		breakColumnSpinner.addSelectionListener( new BreakColumnListener( this ) );
	}

	private void createEditingOptions( final Composite parent )
	{
		Composite composite = new Composite( parent, SWT.NONE );
		GridData compositeData = new GridData();
		compositeData.horizontalAlignment = GridData.FILL;
		compositeData.grabExcessHorizontalSpace = true;
		composite.setLayoutData( compositeData );
		GridLayout compositeLayout = new GridLayout();
		// Each checkbox spans all three columns, so the boxes stack one per row.
		compositeLayout.numColumns = 3;
		compositeLayout.makeColumnsEqualWidth = false;
		compositeLayout.marginHeight = 0;
		compositeLayout.marginWidth = 0;
		composite.setLayout( compositeLayout );

		readOnlyEditButton = new Button( composite, SWT.CHECK );
		readOnlyEditButton.setText( FileEditingPrefPage_canEditReadOnly );
		readOnlyEditButton.setData( F_ALLOW_READONLY_EDIT );
		GridData data = new GridData();
		data.horizontalSpan = 3;
		readOnlyEditButton.setLayoutData( data );

		data = new GridData();
		data.horizontalSpan = 3;
		changeAlertButton = new Button( composite, SWT.CHECK );
		changeAlertButton.setText( FileEditingPrefPage_changeAlert );
		changeAlertButton.setData( F_ENABLE_CHANGE_ALERTS );
		changeAlertButton.setLayoutData( data );

		data = new GridData();
		data.horizontalSpan = 3;
		deleteAlertButton = new Button( composite, SWT.CHECK );
		deleteAlertButton.setText( FileEditingPrefPage_deleteAlert );
		deleteAlertButton.setData( F_ENABLE_DELETE_ALERTS );
		deleteAlertButton.setLayoutData( data );
	}

	private void createCharsetGroup( final Composite parent )
	{
		Composite composite = DialogHelper.createIndentComposite( parent, 2, 1 );
		Label label = new Label( composite, SWT.NULL );
		label.setText( FileEditingPrefPage_newCharset );
		label.setLayoutData(
			new GridData( SWT.FILL, SWT.TOP, true, false ) );
		charsetChooser =
			new CharsetChooser( composite, SWT.DROP_DOWN | SWT.READ_ONLY, true, false, overlayPrefs );
	}

	@Override
	public void dispose()
	{
		// Stops the store started in createContents and drops it, so a repeated call does not stop
		// it twice.
		if ( overlayPrefs != null )
		{
			overlayPrefs.stop();
			overlayPrefs = null;
		}
		// Removes the shared listener from the three checkboxes it was added to by
		// setListenersEnabled(true).
		setListenersEnabled( false );
		super.dispose();
	}

	@Override
	public void init( final IWorkbench workbench )
	{
	}

	/**
	 * Copies overlay values into the checkboxes and the spinner. SWT's setSelection does not raise
	 * selection events, so the attached listeners do not fire while this runs.
	 */
	public void initializeFromPreferences()
	{
		readOnlyEditButton.setSelection(
			overlayPrefs.getBoolean( F_ALLOW_READONLY_EDIT.toString() ) );

		changeAlertButton.setSelection(
			overlayPrefs.getBoolean( F_ENABLE_CHANGE_ALERTS.toString() ) );

		deleteAlertButton.setSelection(
			overlayPrefs.getBoolean( F_ENABLE_DELETE_ALERTS.toString() ) );

		breakLinesButton.setSelection(
			overlayPrefs.getBoolean( T_BREAK_OFFICE_DOCS.toString() ) );

		breakColumnSpinner.setSelection(
			overlayPrefs.getInt( T_BREAK_AT_COLUMN.toString() ) );
	}

	private void setListenersEnabled( final boolean enabled )
	{
		if ( enabled )
		{
			readOnlyEditButton.addSelectionListener( prefSelectionListener );
			changeAlertButton.addSelectionListener( prefSelectionListener );
			deleteAlertButton.addSelectionListener( prefSelectionListener );
		}
		else
		{
			readOnlyEditButton.removeSelectionListener( prefSelectionListener );
			changeAlertButton.removeSelectionListener( prefSelectionListener );
			deleteAlertButton.removeSelectionListener( prefSelectionListener );
		}
	}

	@Override
	protected void performDefaults()
	{
		// The overlay is reset first, then the choosers, then the widgets are read back from the
		// reset overlay. App state is saved right away, not only on OK.
		super.performDefaults();
		overlayPrefs.loadDefaults();
		charsetChooser.performDefaults();
		delimiterChooser.performDefaults();
		initializeFromPreferences();
		App.instance().stateBoss().saveState();
	}

	@Override
	public boolean performOk()
	{
		// The choosers save first and the overlay is then propagated. The page always reports
		// success by returning true.
		charsetChooser.saveToPreferences();
		delimiterChooser.saveToPreferences();
		overlayPrefs.propagate();

		App.instance().stateBoss().saveState();
		return true;
	}
}
