/*
 * Lets the user add or edit a content type entry, which pairs a file extension with a document
 * type. The constructor takes the entry to edit, or null to add one, and that choice decides the
 * shell title, the starting field text and the starting combo item. Typing in the extension field
 * keeps the OK button enabled only while the text is non-empty. Pressing OK replaces the held
 * entry with a new one built from the field and the combo, and getEntry returns that replacement
 * afterwards.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.ContentTypeEntry;
import com.garmedor.DocType;
import com.garmedor.text.internal.TextMsg;
import com.norvabex.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ContentTypeEntryDialog extends TrayDialog {

   private Combo cbDocType;
   /**
    * Holds the entry passed to the constructor (null when adding) until OK succeeds; after that it
    * holds the newly built entry instead.
    */
   private ContentTypeEntry entry;
   private Text txtExtension;

   public ContentTypeEntryDialog(Shell parentShell, ContentTypeEntry entry) {
      super(parentShell);
      this.entry = entry;
      setHelpAvailable(false);
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      // getEntry still returns the constructor's entry at this point, so null gives the add title
      // and anything else gives the edit title.
      newShell.setText(getEntry() == null
            ? TextMsg.ContentTypeEntryDialog_addShellText
            : TextMsg.ContentTypeEntryDialog_editShellText);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite dialogArea = (Composite) super.createDialogArea(parent);

      GridLayout contentTypeLayout = new GridLayout();
      contentTypeLayout.marginHeight = 0;
      contentTypeLayout.marginWidth = 0;
      contentTypeLayout.numColumns = 2;

      Composite composite = new Composite(dialogArea, SWT.NONE);
      composite.setLayout(contentTypeLayout);
      composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      Label extensionLabel = new Label(composite, SWT.NONE);
      extensionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
      extensionLabel.setText(TextMsg.ContentTypeEntryDialog_extensionLabel);

      txtExtension = new Text(composite, SWT.BORDER);
      txtExtension.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, true, false));

      Label typeLabel = new Label(composite, SWT.NONE);
      typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
      typeLabel.setText(TextMsg.ContentTypeEntryDialog_typeLabel);

      cbDocType = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
      cbDocType.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, true, false));

      // Types whose content display name is empty get no item. Combo positions are later turned
      // into types through index() and fromIndex(), so a combo position is treated as a DocType
      // index.
      for (DocType docType : DocType.orderedTypes()) {
         String ctName = docType.contentDisplayName();
         if (!ctName.isEmpty()) {
            cbDocType.add(ctName);
         }
      }

      // The setText calls below fire this listener while the dialog area is still being built,
      // before JFace creates the button bar, so getButton returns null then and the check skips
      // it.
      txtExtension.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            Button btnOK = getButton(IDialogConstants.OK_ID);
            if (btnOK != null) {
               btnOK.setEnabled(isValidExtension(txtExtension.getText()));
            }
         }
      });

      // Adding starts with an empty extension and the first combo item; editing preloads the
      // entry's extension and selects the item at its type's index.
      if (entry == null) {
         txtExtension.setText("");
         cbDocType.select(0);
      } else {
         txtExtension.setText(entry.extension());
         cbDocType.select(entry.docType().index());
      }

      applyDialogFont(dialogArea);
      return dialogArea;
   }

   public ContentTypeEntry getEntry() {
      return entry;
   }

   /**
    * Any text that StringUtil.isEmpty does not report as empty is accepted; no check of its form
    * is made.
    */
   private boolean isValidExtension(String extension) {
      return !StringUtil.isEmpty(extension);
   }

   @Override
   protected void okPressed() {
      // The new entry always gets an empty string as its third argument. On invalid text the
      // dialog stays open and OK is disabled until the text changes.
      String extension = txtExtension.getText();
      DocType type = DocType.fromIndex(cbDocType.getSelectionIndex());
      if (isValidExtension(extension)) {
         this.entry = new ContentTypeEntry(extension, type, "");
         super.okPressed();
      } else {
         getButton(IDialogConstants.OK_ID).setEnabled(false);
      }
   }

}
