/*
 * Dialog built around an EncodingChooser for picking a text encoding or locale, with an extra
 * Apply button next to the standard ones. Apply writes the chooser's selection to preferences,
 * reloads the chooser and hands it to the apply listener. Apply then stays disabled until the
 * chooser fires another selection. OK runs the same Apply step before closing. The encoding and
 * locale given to the constructor preselect the chooser, the locale winning when both are set. The
 * two setters only change what is preselected when called before the dialog area is built.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.IApplyListener;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TrayDialogEx;
import com.norvabex.io.TextEncoding;

import java.util.Locale;

import org.eclipse.jface.dialogs.IDialogConstants;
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

public class SelectEncodingDialog extends TrayDialogEx {

   /**
    * CLIENT_ID + 1 keeps this id apart from the standard JFace button ids.
    */
   private static final int APPLY_ID = IDialogConstants.CLIENT_ID + 1;

   private IApplyListener applyListener;
   private TextEncoding receivedEncoding;
   private EncodingChooser encodingChooser;
   private Locale receivedLocale;
   private final IPreferenceStore prefs;

   public SelectEncodingDialog(Shell parent, TextEncoding receivedEncoding, Locale receivedLocale, IApplyListener applyListener, IPreferenceStore prefs) {
      super(parent);

      this.receivedEncoding = receivedEncoding;
      this.receivedLocale = receivedLocale;
      this.applyListener = applyListener;
      this.prefs = prefs;
   }

   @Override
   protected void buttonPressed(int buttonId) {
      if (buttonId == APPLY_ID) {
         encodingChooser.toPrefs();
         encodingChooser.reload();
         applyListener.applyPressed(encodingChooser);
         // Disabling after applying prevents applying the same selection twice until the user
         // picks again.
         updateButtonStates(false);
      } else {
         super.buttonPressed(buttonId);
      }
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText(UIMsg.SelectEncodingDlg_title);
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      super.createButtonsForButtonBar(parent);

      // A zero-size canvas fills one extra column of the button bar, and createButton adds another
      // column for Apply, so Apply sits apart from the standard buttons. Equal column widths are
      // turned off so the empty column takes no button width.
      GridData offsetterLayoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
      offsetterLayoutData.heightHint = 0;
      offsetterLayoutData.widthHint = 0;

      // Offset buttons
      Control offsetter = new Canvas(parent, SWT.NONE);
      offsetter.setLayoutData(offsetterLayoutData);

      GridLayout parentLayout = (GridLayout) parent.getLayout();
      parentLayout.makeColumnsEqualWidth = false;
      parentLayout.numColumns += 1;

      // Now create an "Apply" button.
      createButton(parent, APPLY_ID, UIMsg.SelectEncodingDlg_apply, false);

      // Apply starts disabled because nothing has been picked yet.
      updateButtonStates(false);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite dialogArea = (Composite) super.createDialogArea(parent);

      encodingChooser = new EncodingChooser(dialogArea, SWT.NONE, false, false, prefs);
      encodingChooser.setLayoutData(new GridData(GridData.FILL_BOTH));

      // A locale takes priority; the encoding is preselected only when no locale was given.
      if (receivedLocale != null) {
         encodingChooser.setSelectedLocale(receivedLocale);
      } else if (receivedEncoding != null) {
         encodingChooser.setSelectedEncoding(receivedEncoding);
      }

      encodingChooser.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event) {
            // Apply is enabled only while the chooser reports its current index as a valid
            // selection.
            updateButtonStates(encodingChooser.isValidSelection(encodingChooser.getSelectionIndex()));
         }
      });
      encodingChooser.setFocus();

      attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, "select-character-encoding");

      return dialogArea;
   }

   public EncodingChooser getEncodingChooser() {
      return encodingChooser;
   }

   public Locale getSelectedLocale() {
      return encodingChooser.getSelectedLocale();
   }

   @Override
   protected int getShellStyle() {
      return super.getShellStyle() | SWT.RESIZE;
   }

   public boolean isCharsetSelected() {
      return encodingChooser.isCharsetSelected();
   }

   @Override
   protected void okPressed() {
      // OK always runs the Apply step first, even while the Apply button is disabled, and only
      // then closes the dialog.
      buttonPressed(APPLY_ID);
      super.okPressed();
   }

   @Override
   public int open() {
      // Adds the sheet style on each open before the shell is created.
      setShellStyle(getShellStyle() | SWT.SHEET);
      return super.open();
   }

   public void setSelectedEncoding(TextEncoding receivedEncoding) {
      this.receivedEncoding = receivedEncoding;
   }

   public void setSelectedLocale(Locale locale) {
      this.receivedLocale = locale;
   }

   private void updateButtonStates(boolean enabled) {
      getButton(APPLY_ID).setEnabled(enabled);
   }

}
