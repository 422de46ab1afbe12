package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.interfaces.ITextFilter;
import com.garmedor.text.TextFilter;
import com.garmedor.text.TextFilter.Target;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.AlertTrayDialog;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for creating and editing regular expression based filters.
 * <p>
 * The dialog contains radio buttons for specifying whether the expression should
 * be matched against text <i>line by line or character by character</i>.
 * <p>
 * If the filter parameter is <code>null</code>, the dialog is titled as a new
 * filter. Otherwise it is titled as editing a filter, and existing values
 * are displayed to be changed. Once the dialog is closed with OK, the
 * {@link #filter()} method can be used to obtain the result.
 * 
 */
public class TextFilterDialog extends AlertTrayDialog {
  private ITextFilter filter;
  private Button btnLine, btnChar;
  private Text txtDescription;
  private Text txtRegex;

  public TextFilterDialog( Shell parent, ITextFilter filter ) {
    super( parent );
    this.filter = filter;
  }

  @Override
  protected void configureShell( Shell newShell ) {
    super.configureShell( newShell );
    newShell.setText( filter == null
                                   ? UIMsg.BaseFiltersPrefPage_newFilter
                                   : UIMsg.BaseFiltersPrefPage_editFilter );
  }

  @Override
  protected Button createButton( Composite parent,
                                 int id,
                                 String label,
                                 boolean defaultButton )
  {
    Button button = super.createButton( parent, id, label, defaultButton );
    // The OK button is created after the dialog area, so txtRegex already exists here; an empty
    // expression starts with OK disabled.
    if( id == IDialogConstants.OK_ID ) {
      button.setEnabled( txtRegex.getText().length() > 0 );
    }
    return button;
  }

  @Override
  protected Control createDialogArea( Composite parent ) {
    Composite dialogArea = ( Composite )super.createDialogArea( parent );
    GridData lData = ( GridData )dialogArea.getLayoutData();
    lData.heightHint = 140;
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.numColumns = 2;
    Composite cmp = new Composite( dialogArea, SWT.NONE );
    cmp.setLayout( layout );
    GridData layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false );
    cmp.setLayoutData( layoutData );
    //
    Label regexLabel = new Label( cmp, SWT.WRAP );
    layoutData = new GridData( SWT.CENTER, SWT.CENTER, false, false );
    regexLabel.setLayoutData( layoutData );
    regexLabel.setText( TextMsg.RegexFilterDialog_expression );
    txtRegex = new Text( cmp, SWT.SINGLE | SWT.BORDER );
    layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false );
    txtRegex.setLayoutData( layoutData );
    txtRegex.addModifyListener( new ModifyListener() {
      public void modifyText( ModifyEvent event ) {
        Button btnOk = getButton( IDialogConstants.OK_ID );
        // The dialog area is built before the button bar, so text set while filling the fields
        // fires this listener before OK exists.
        if( btnOk != null ) {
          btnOk.setEnabled(     txtRegex.getText()
                            .length() > 0 );
        }
      }
    } );
    Label label = new Label( cmp, SWT.WRAP );
    layoutData = new GridData( SWT.CENTER, SWT.CENTER, false, false );
    label.setLayoutData( layoutData );
    label.setText( TextMsg.RegexFilterDialog_description );
    txtDescription = new Text( cmp, SWT.SINGLE | SWT.BORDER );
    layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false );
    txtDescription.setLayoutData( layoutData );
    //
    if( filter != null ) {
      // The expression is stored in regex form and shown in display form; okPressed converts it
      // back with displayStringToRegex.
      txtRegex.setText( TextFilter.regexToDisplayString( filter.getExpression() ) );
      txtDescription.setText( filter.getDescription() );
    }
    btnLine = new Button( dialogArea, SWT.RADIO );
    layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false );
    btnLine.setLayoutData( layoutData );
    btnLine.setText( TextMsg.RegexFilterDialog_forceLine );
    //
    btnChar = new Button( dialogArea, SWT.RADIO );
    layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false );
    btnChar.setLayoutData( layoutData );
    btnChar.setText( TextMsg.RegexFilterDialog_ignoreChars );
    //
    if( filter != null && filter.target() == Target.CHARS ) {
      btnChar.setSelection( true );
    } else {
      btnLine.setSelection( true );
    }
    applyDialogFont( dialogArea );
    attachWebHelp( dialogArea, UiUtil.HelpContext.DIALOG, "text-comparison-filter" );
    return dialogArea;
  }

  public ITextFilter filter() {
    return filter;
  }

  @Override
  protected int getShellStyle() {
    return super.getShellStyle() | SWT.RESIZE;
  }

  @Override
  protected void okPressed() {
    String regex = txtRegex.getText();
    String description = txtDescription.getText();
    // With an empty expression the filter field keeps its previous value, which is null for a new
    // filter.
    if( regex.length() > 0 ) {
      Target target = btnChar.getSelection() ? Target.CHARS : Target.LINES;
      regex = TextFilter.displayStringToRegex( regex );
      // An invalid pattern raises an alert and keeps the dialog open.
      if( !validateRegex( regex ) ) {
        return;
      }
      filter = new TextFilter( regex, target, description );
    }
    super.okPressed();
  }

  @Override
  public int open() {
    // Adding SWT.SHEET just before opening makes the dialog attach to its parent as a sheet where
    // the platform supports it.
    setShellStyle( getShellStyle() | SWT.SHEET );
    return super.open();
  }

  /**
   * Compiles the pattern only to check it, and shows its syntax error to the user in an alert; the
   * compiled Pattern is discarded.
   *
   * @return whether the pattern is valid
   */
  private boolean validateRegex( String regex ) {
    try {
      Pattern.compile( regex );
      return true;
    } catch( PatternSyntaxException ex ) {
      showAlert( true, NLS.bind(UIMsg.RegexAlert_invalidRegex, ex.getMessage() ), 1 );
      return false;
    }
  }
}
