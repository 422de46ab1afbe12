package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.text.internal.TextContextId;
import com.garmedor.ui.CharsetChooser;
import com.garmedor.ui.IApplyListener;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;

import java.util.Locale;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for choosing a charset or a locale, with an extra Apply button that hands the chooser to
 * a listener without closing the dialog.
 */
public class SetEncodingDialog extends TrayDialog
{
   private final static int   APPLY_ID = IDialogConstants.CLIENT_ID + 1;

   private String             charset;
   private Locale             locale;
   private IApplyListener     applyListener;
   private CharsetChooser     charsetChooser;
   private final IPreferenceStore prefs;

   /**
    * Creates a new instance of {@code SetEncodingDialog}.
    *
    * @param shell      internal dialog shell
    * @param name       initial selected charset name ({@code null} if none)
    * @param locale     initial selected locale ({@code null} if none)
    * @param listener   an apply button listener
    * @param prefs      preference store used by the charset chooser
    */
   public SetEncodingDialog(Shell shell, String name, Locale locale, IApplyListener listener, IPreferenceStore prefs)
   {
      super(shell);

      charset = name;
      this.locale = locale;
      applyListener = listener;
      this.prefs = prefs;
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      // Apply saves the chooser to the preferences and reloads it before notifying the listener,
      // so the listener sees the saved state; then Apply is disabled until the selection changes
      // again.
      if (buttonId == APPLY_ID)
      {
         charsetChooser.saveToPreferences();
         charsetChooser.reload();
         applyListener.applyPressed(charsetChooser);
         updateButtonStates(false);
      }
      else super.buttonPressed(buttonId);
   }

   @Override
   protected void configureShell(Shell shell)
   {
      super.configureShell(shell);

      PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, TextContextId.SET_ENCODING_DIALOG);
      shell.setText(UIMsg.CharsetDlg_title);
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      super.createButtonsForButtonBar(parent);

      // A zero-size placeholder in the button bar that takes up a grid cell before Apply, which
      // sets Apply apart from the standard buttons.
      GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
      gd.heightHint = 0;
      gd.widthHint = 0;

      new Canvas(parent, SWT.NONE).setLayoutData(gd);

      GridLayout layout = (GridLayout)parent.getLayout();
      layout.makeColumnsEqualWidth = false;
      // Each createButton call adds a column; this extra column makes room for the placeholder
      // canvas.
      layout.numColumns++;

      createButton(parent, APPLY_ID, UIMsg.CharsetDlg_applyButton_label, false);

      // Apply starts disabled and is only enabled by a valid selection in the chooser.
      updateButtonStates(false);
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite container = (Composite)super.createDialogArea(parent);

      charsetChooser = new CharsetChooser(container, SWT.NONE, false, false, prefs);
      charsetChooser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      // A locale takes precedence over a charset name; if neither is given, the chooser keeps its
      // own default.
      if (locale != null) charsetChooser.setSelectedLocale(locale);
      else if (!StringUtil.isEmpty(charset)) charsetChooser.setSelectedCharset(charset);

      charsetChooser.addListener(SWT.Selection, new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            updateButtonStates(charsetChooser.isValidSelection(charsetChooser.getSelectionIndex()));
         }
      });

      charsetChooser.setFocus();

      return container;
   }

   /**
    * Returns the character set chooser used in this dialog.
    *
    * @return  character set chooser
    */
   public CharsetChooser getCharsetChooser()
   {
      return charsetChooser;
   }

   /**
    * Returns the locale selected in the charset chooser.
    *
    * @return  selected locale
    */
   public Locale getSelectedLocale()
   {
      return charsetChooser.getSelectedLocale();
   }

   @Override
   protected int getShellStyle()
   {
      return super.getShellStyle() | SWT.RESIZE;
   }

   /**
    * Returns whether a character set has been selected.
    *
    * @return  {@code true} if a charset has been selected, {@code false} otherwise
    */
   public boolean isCharsetSelected()
   {
      return charsetChooser.isCharsetSelected();
   }

   @Override
   protected void okPressed()
   {
      // OK runs the same steps as Apply before closing, so the listener is notified even if Apply
      // was never pressed.
      buttonPressed(APPLY_ID);
      super.okPressed();
   }

   @Override
   public int open()
   {
      // Adds SWT.SHEET on every open; on platforms that support it the dialog is shown as a sheet
      // attached to its parent.
      setShellStyle(getShellStyle() | SWT.SHEET);
      return super.open();
   }

   /**
    * Sets the character set to select when the dialog area is created.
    *
    * @param name      character set to set selected
    */
   public void setSelectedCharset(String name)
   {
      // Only takes effect if it is called before the dialog area is created, and a locale set by
      // setSelectedLocale overrides it.
      charset = name;
   }

   /**
    * Sets the locale to select when the dialog area is created.
    *
    * @param locale    an explicitly selected locale
    *
    * @see #setSelectedCharset(String)
    */
   public void setSelectedLocale(Locale locale)
   {
      this.locale = locale;
   }

   private void updateButtonStates(boolean valid)
   {
      getButton(APPLY_ID).setEnabled(valid);
   }
}
