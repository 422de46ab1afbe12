/*
 * Preference page for editing read-only files, change and delete alerts, the encoding and line
 * ending of new text files, and breaking lines at a column. Values are held in an OverlayPrefStore
 * over the global preferences: createContents loads and starts it, widget listeners write into it,
 * performOk copies it to the global store with propagate and saves the application state, and
 * performDefaults reloads its defaults. Buttons store their preference key with setData, so one
 * shared listener can write the value of whichever button fired. dispose stops the overlay and
 * removes the checkbox listeners.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.BoldFontCache;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.LineEndingChooser;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UiUtil;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Implements the preference page for file and document-related preferences.
 * <p>
 * Handles the main properties and the new text file properties.
 */
public class TextPrefPage extends PreferencePage implements IWorkbenchPreferencePage {

  private Button chbAllowEdit;
  private Button chbChangeAlert, chbDeleteAlert;
  private Button chbEndings;
  private EncodingChooser csChooser;
  private LineEndingChooser endingChooser;
  /**
   * Shared by the three editing checkboxes and chbEndings; it reads the key from the button's
   * data, so any button given this listener needs a boolean key set with setData.
   */
  private SelectionListener onSelect = new SelectionAdapter() {
    public void widgetSelected( SelectionEvent e ) {
      Button button = ( Button )e.widget;
      String key = ( String )button.getData();
      overlayPrefs.setValue( key, button.getSelection() );
    }
  };
  /**
   * Each key, with its value type, that the overlay store mirrors from the global preferences for
   * this page.
   */
  private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = {
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN,
                                     PrefKey.F_ALLOW_READONLY_EDIT.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN,
                                     PrefKey.F_ENABLE_CHANGE_ALERTS.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN,
                                     PrefKey.F_ENABLE_DELETE_ALERTS.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN,
                                     PrefKey.T_USE_LOCALE.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.STRING,
                                     PrefKey.T_ENCODING_CHARSET.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.STRING,
                                     PrefKey.T_ENCODING_LOCALE.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.STRING,
                                     PrefKey.T_LINE_ENDING.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN,
                                     PrefKey.T_BREAK_AT_POSITION_ON.toString() ),
    new OverlayPrefStore.OverlayKey( OverlayPrefStore.INT,
                                     PrefKey.T_BREAK_AT_POSITION.toString() ),
  };
  private OverlayPrefStore overlayPrefs;
  private Spinner spnEndingPos;

  protected Control createContents( Composite parent ) {
    // A fresh overlay is made every time the contents are built, and it must exist before
    // createControls because the choosers are given it.
    this.overlayPrefs
      = new OverlayPrefStore( PrefUtil.getGlobalPrefs(), OVERLAY_KEYS );
    overlayPrefs.load();
    overlayPrefs.start();
    Composite cmpPage = DialogUtil.createPageComposite( parent );
    createControls( cmpPage );
    // The editing checkboxes get onSelect only here, after they exist; chbEndings is wired
    // directly in createDocumentControls.
    installListeners( true );
    // Called after the listeners are in place, so any notification it sends reaches them, such as
    // the chbEndings listener that enables or disables the spinner.
    DialogUtil.initializeFromPrefsAndNotify( getControl(), overlayPrefs );
    applyDialogFont( cmpPage );
    return cmpPage;
  }

  private void createControls( Composite parent ) {
    Composite cmpNewFile;
    ///////////////
    // Controls in first group
    createEditingControls( DialogUtil.createPageComposite( parent ) );
    ///////////////
    // Controls in second group
    DialogUtil.insertSpace( parent, true );
    Label lbl = new Label( parent, SWT.NONE );
    lbl.setLayoutData( new GridData( SWT.LEFT,
                                     SWT.CENTER,
                                     true,
                                     false ) );
    // The header is drawn in a bold form of the label's own font, taken from the cache.
    lbl.setFont( BoldFontCache.get( lbl.getFont() ) );
    lbl.setText( "New text file:" );
    // Two columns, so each label below sits beside its chooser.
    cmpNewFile = DialogUtil.createIndentComposite( parent, 2, 1 );
    createEncodingControls( cmpNewFile );
    createEndingControls( cmpNewFile );
    ////////////////////
    // Controls in third group
    DialogUtil.insertSpace( parent, true );
    createDocumentControls( parent );
  }

  private void createEndingControls( Composite cmp ) {
    Label label = new Label( cmp, SWT.NONE );
    label.setText( TextMsg.TextPrefPage_newEnding );
    label.setLayoutData( new GridData( SWT.FILL,
                                       SWT.TOP,
                                       true,
                                       false ) );
    // The chooser is handed the overlay store; performOk saves it with saveToPreferences and
    // performDefaults resets it.
    endingChooser = new LineEndingChooser( cmp,
                                              SWT.SINGLE | SWT.READ_ONLY,
                                              true,
                                              false,
                                              overlayPrefs );
  }

  private void createDocumentControls( Composite parent )
  {
    Composite cmp = DialogUtil.createPageComposite( parent );
    GridLayout layout = ( GridLayout ) cmp.getLayout();
    layout.numColumns = 2;
    GridLayout groupLayout = new GridLayout();
    groupLayout.marginHeight = 0;
    groupLayout.marginWidth = 0;
    groupLayout.numColumns = 2;
    //
    chbEndings = new Button( cmp, SWT.CHECK );
    chbEndings.setText( TextMsg.TextPrefPage_breakLines );
    chbEndings.addSelectionListener( onSelect );
    chbEndings.setData( PrefKey.T_BREAK_AT_POSITION_ON.toString() );
    chbEndings.setLayoutData( new GridData( SWT.LEFT,
                                            SWT.CENTER,
                                            false,
                                            false ) );
    //
    spnEndingPos = new Spinner( cmp, SWT.BORDER );
    // Raises the upper bound from the SWT default of 100 to 10000; the minimum stays at the SWT
    // default of 0.
    spnEndingPos.setMaximum( 10000 );
    // Stores the key the same way as the checkboxes, but the spinner has its own listener below
    // because it writes an int and not a boolean.
    spnEndingPos.setData( PrefKey.T_BREAK_AT_POSITION.toString() );
    spnEndingPos.setLayoutData( new GridData( SWT.LEFT,
                                              SWT.CENTER,
                                              false,
                                              false ) );
    spnEndingPos.addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent event ) {
        overlayPrefs.setValue( PrefKey.T_BREAK_AT_POSITION.toString(),
                               spnEndingPos.getSelection() );
      }
    } );
    // Registered after onSelect on the same button, and SWT calls listeners in the order they were
    // added, so the overlay already holds the new checkbox state when this reads it.
    chbEndings.addListener( SWT.Selection, new Listener() {
      public void handleEvent( Event event ) {
        spnEndingPos.setEnabled( overlayPrefs.getBoolean( PrefKey.T_BREAK_AT_POSITION_ON.toString() ) );
      }
    } );
  }
  
  private void createEditingControls( Composite parent ) {
    GridData gridData;
    Composite newParent = new Composite( parent, SWT.NONE );
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    newParent.setLayoutData( gridData );
    GridLayout newParentLayout = new GridLayout();
    newParentLayout.numColumns = 3;
    newParentLayout.makeColumnsEqualWidth = false;
    newParentLayout.marginHeight = 0;
    newParentLayout.marginWidth = 0;
    newParent.setLayout( newParentLayout );
    //
    chbAllowEdit = new Button( newParent, SWT.CHECK );
    chbAllowEdit.setText( TextMsg.TextPrefPage_canEditReadOnly );
    // onSelect reads this key to know which preference the checkbox writes.
    chbAllowEdit.setData( PrefKey.F_ALLOW_READONLY_EDIT.toString() );
    gridData = new GridData();
    gridData.horizontalSpan = 3;
    chbAllowEdit.setLayoutData( gridData );
    //
    gridData = new GridData();
    gridData.horizontalSpan = 3;
    chbChangeAlert = new Button( newParent, SWT.CHECK );
    chbChangeAlert.setText( TextMsg.TextPrefPage_changeAlert );
    chbChangeAlert.setData( PrefKey.F_ENABLE_CHANGE_ALERTS.toString() );
    chbChangeAlert.setLayoutData( gridData );
    //
    gridData = new GridData();
    gridData.horizontalSpan = 3;
    chbDeleteAlert = new Button( newParent, SWT.CHECK );
    chbDeleteAlert.setText( TextMsg.TextPrefPage_deleteAlert );
    chbDeleteAlert.setData( PrefKey.F_ENABLE_DELETE_ALERTS.toString() );
    chbDeleteAlert.setLayoutData( gridData );
  }

  private void createEncodingControls( Composite cmp )
  {
    GridLayout layout = DialogUtil.createGridLayout( 1, 5, 5, 5 );
    layout.numColumns = 2;
    layout.marginRight = 0;
    //
    Label label = new Label( cmp, SWT.NONE );
    label.setText( TextMsg.TextPrefPage_newEncoding );
    label.setLayoutData( new GridData( SWT.FILL,
                                       SWT.TOP,
                                       true,
                                       false ) );
    csChooser = new EncodingChooser( cmp,
                                          SWT.SINGLE | SWT.READ_ONLY,
                                          true,
                                          false,
                                          overlayPrefs );
  }

  @Override
  public void dispose() {
    // Stops the overlay only if createContents created it, then drops the reference so it is not
    // stopped twice.
    if( overlayPrefs != null ) {
      overlayPrefs.stop();
      overlayPrefs = null;
    }
    installListeners( false );
    super.dispose();
  }

  public void init( IWorkbench workbench ) {
    // Nothing to do
  }

  private void installListeners( boolean install ) {
    if( install ) {
      chbAllowEdit.addSelectionListener( onSelect );
      chbChangeAlert.addSelectionListener( onSelect );
      chbDeleteAlert.addSelectionListener( onSelect );
    } else {
      chbAllowEdit.removeSelectionListener( onSelect );
      chbChangeAlert.removeSelectionListener( onSelect );
      chbDeleteAlert.removeSelectionListener( onSelect );
    }
  }

  @Override
  protected void performDefaults() {
    super.performDefaults();
    // Resets the overlay first, then the choosers, then reads every widget back from the overlay
    // so the page shows the defaults.
    overlayPrefs.loadDefaults();
    csChooser.performDefaults();
    endingChooser.performDefaults();
    DialogUtil.initializeFromPrefsAndNotify( getControl(), overlayPrefs );
    // Application state is saved here as well as in performOk.
    App.instance().stateBoss().saveState();
  }

  public void performHelp() {
    UiUtil.showHelp( "text-comparisons", UiUtil.HelpContext.PREF_PAGE );
  }

  @Override
  public boolean performOk() {
    // Runs the choosers' own save steps before propagate, which copies the overlay values into the
    // global store.
    csChooser.toPrefs();
    endingChooser.saveToPreferences();
    overlayPrefs.propagate();
    // Saves the application state once the global preferences hold the new values.
    App.instance().stateBoss().saveState();
    return true;
  }
}
