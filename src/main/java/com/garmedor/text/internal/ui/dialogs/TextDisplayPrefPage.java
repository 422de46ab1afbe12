/*
 * Preference page for text comparison display options: five check boxes above a live preview of a
 * sample text comparison. Settings go through an OverlayPrefStore layered on the page's preference
 * store, which tracks the five boolean keys in OVERLAY_KEYS. The preview document is built from
 * that same overlay, so it works from the page's current values. createContents must create, load
 * and start the overlay before building any control, because the preview document takes the
 * overlay when it is built.
 */
package com.garmedor.text.internal.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.script.Role;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.internal.ui.PreviewDeltaDoc;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UiUtil;
import com.norvabex.ClassUtil;
import com.norvabex.io.FileType;
import com.norvabex.jface.util.DialogUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TextDisplayPrefPage extends BasePrefPage implements IWorkbenchPreferencePage {

   /**
    * Keys the overlay tracks for this page, all booleans; they match the five check boxes added in
    * createVisualizationContols.
    */
   private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = {
         new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN,
               PrefKey.T_DO_INLINE_DELTAS.toString()),
         new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN,
               PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString()),
         new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN,
               PrefKey.T_USE_SINGLE_LINE.toString()),
         new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN,
               PrefKey.T_WRAP_LINES.toString()),
         new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN,
               PrefKey.T_FOLD_UNCHANGED_REGIONS.toString()), };

   private DeltaView preview;

   @Override
   protected Control createContents(Composite parent) {
      UiUtil.setHelpContextId(parent, TextContextId.TEXT_DISPLAY_PREF_PAGE);
      // overlayPrefs is inherited from BasePrefPage and must exist before createControls runs,
      // since createTextDeltaView hands it to the preview document.
      overlayPrefs = new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);
      overlayPrefs.load();
      overlayPrefs.start();

      createControls(parent);
      Dialog.applyDialogFont(parent);
      // Runs after every control exists, so the check boxes and the preview are set from the
      // overlay's values.
      DialogUtil.initializeFromPrefsAndNotify(getControl(), overlayPrefs);

      return parent;
   }

   @Override
   protected void createControls(Composite parent) {
      DialogUtil.insertSpace(parent);
      createVisualizationContols(parent);

      DialogUtil.insertSpace(parent);
      Composite cmp = DialogUtil.createPageComposite(parent);
      cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      Control previewer = createTextDeltaView(cmp);
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
      // The preview's height is fixed at 120 vertical dialog units converted to pixels. Its layout
      // data does not grab extra vertical space, so this hint is its height.
      layoutData.heightHint = convertVerticalDLUsToPixels(120);
      previewer.setLayoutData(layoutData);
      DialogUtil.insertSpace(parent);
      DialogUtil.insertSpace(parent);
   }

   protected Control createTextDeltaView(Composite parent) {
      DeltaView dPreview = new TextDeltaView(parent, SWT.BORDER, SWT.NONE);
      this.preview = dPreview;

      // The role map starts empty and goes through makeUriInfosSafe with FileType.FILE before the
      // preview document is built from it.
      Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
      UriInfoUtil.makeUriInfosSafe(uriInfos, FileType.FILE);

      dPreview.setInput(new PreviewDeltaDoc(uriInfos, overlayPrefs));

      // Sample text for each role comes from a bundle key made of the runtime class's simple name,
      // a dot and the role; a role named X gives TextDisplayPrefPage.X. A subclass would look up
      // keys under its own name.
      ResourceBundle bundle = TextMsg.constructedKeyBundle();
      String prefix = ClassUtil.getSimpleName(this.getClass());
      for (Role role : Role.values()) {
         String content = bundle.getString(prefix + "." + role);
         ((TextDoc) dPreview.doc(role)).initialize(content);
      }
      // setInput compared the documents while they were still empty.
      dPreview.compare();

      return dPreview.getControl();
   }

   private void createVisualizationContols(Composite parent) {
      Composite cmp = DialogUtil.createPageComposite(parent);
      addCheckBox(cmp, Msg.TextPrefPage_showInlineDiffs, PrefKey.T_DO_INLINE_DELTAS);
      addCheckBox(cmp, Msg.TextPrefPage_foldUnchangedRegions, PrefKey.T_FOLD_UNCHANGED_REGIONS);
      addCheckBox(cmp, Msg.TextPrefPage_wrapLines, PrefKey.T_WRAP_LINES);
      addCheckBox(cmp, Msg.TextPrefPage_showPseudoConflicts, PrefKey.T_SHOW_PSEUDO_CONFLICTS);
      addCheckBox(cmp, TextMsg.TextPrefPage_useSingleLine, PrefKey.T_USE_SINGLE_LINE);
   }

   @Override
   public void dispose() {
      try {
         // Nulling the field makes a second dispose call skip the preview. The finally makes the
         // superclass dispose run even if disposing the preview throws.
         if (this.preview != null) {
            this.preview.dispose();
            this.preview = null;
         }
      } finally {
         super.dispose();
      }
   }

   @Override
   public void performHelp() {
      UiUtil.showHelp("text-comparisons-display", UiUtil.HelpContext.PREF_PAGE);
   }

}
