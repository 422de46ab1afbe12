/*
 * Lets the user pick a new encoding or locale for the document in the focused side of a
 * TextDeltaView. run opens SelectEncodingDialog seeded with the document's current encoding,
 * locale and preferences, and the apply listener writes the choice back to the document for that
 * same role. update enables the action only when a side has focus and its document has a resource.
 * Both methods rely on tdView, which dispose clears.
 */
package com.garmedor.text.internal.ui.actions;

import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.TextPlugin;
import com.garmedor.text.internal.ui.dialogs.SelectEncodingDialog;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.IApplyListener;
import com.garmedor.ui.actions.ResourceAction;
import com.norvabex.io.TextEncoding;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

public class ReopenWithEncodingAction extends ResourceAction implements IUpdate {
    private TextDeltaView tdView;

    public ReopenWithEncodingAction(ResourceBundle bundle, TextDeltaView tdView) {
        super(TextPlugin.getPluginId(), bundle, null, IAction.AS_PUSH_BUTTON);
        this.tdView = tdView;

        setId("setEncoding");
        setActionDefinitionId("com.garmedor.text.ui.file.setEncoding");
    }

    public void dispose() {
        this.tdView = null;
    }

    @Override
    public void run() {
        // Final so that the listener applies to the role focused when the dialog opened, even if
        // focus moves meanwhile.
        final Role role = tdView.getFocusRole();

        // Without a focused side there is no document to reopen.
        if (role == null) return;

        IApplyListener onApply = new IApplyListener() {
            @Override
            public void applyPressed(EncodingChooser encodingChooser) {
                // The document is looked up again on each apply press instead of reusing the one
                // read for the dialog.
                ITextDoc textDoc = (TextDoc) tdView.doc(role);

                // A selected charset takes priority over a locale; if getSelectedEncoding(false)
                // returns null, the document is left as it is.
                if (encodingChooser.isCharsetSelected()) {
                    TextEncoding encoding = encodingChooser.getSelectedEncoding(false);
                    if (encoding != null)
                        textDoc.setEncoding(encoding, true);
                } else {
                    textDoc.setLocale(encodingChooser.getSelectedLocale(), true);
                }
            }
        };

        ITextDoc textDoc = (ITextDoc) tdView.doc(role);

        SelectEncodingDialog dialog = new SelectEncodingDialog(tdView.getControl().getShell(), textDoc.getEncoding(), textDoc.getLocale(), onApply, textDoc.preferences());

        dialog.open();

        // Gives focus back to the side that was active before the dialog opened.
        tdView.setFocus(role);
    }

    @Override
    public void update() {
        Role role = tdView.getFocusRole();
        if (role == null) {
            setEnabled(false);
            return;
        }

        ITextDoc textDoc = (ITextDoc) tdView.doc(role);

        // A document without a resource has nothing to reopen, so the action stays disabled for
        // it.
        setEnabled(textDoc.resource() != null);
    }
}
