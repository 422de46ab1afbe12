/*
 * Rewrites the whole XML text of the focused side of a TextDeltaView, either prettified or
 * canonicalized depending on xmlOp. run reads the document text, passes it through
 * XmlTransformer.transform and sets the result back. A failure is recorded on the document and
 * logged instead of being thrown.
 */
package com.garmedor.text.internal.ui.actions;

import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.internal.TextPlugin;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.actions.ResourceAction;
import com.norvabex.io.xml.XmlTransformer;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;

public class TransformXmlAction extends ResourceAction {
    private static final Logger LOG = LoggerFactory.getLogger(TransformXmlAction.class);

    private TextDeltaView tdView;
    private final XmlTransformer.Op xmlOp;

    public TransformXmlAction(ResourceBundle bundle, TextDeltaView tdView, XmlTransformer.Op xmlOp) {
        // The op picks both the resource-bundle key prefix and the id; any op other than PRETTIFY
        // is treated as canonicalize.
        super(TextPlugin.getPluginId(), bundle, xmlOp == XmlTransformer.Op.PRETTIFY ? "PrettifyXmlAction." : "CanonicalizeXmlAction.", IAction.AS_PUSH_BUTTON);
        this.tdView = tdView;
        this.xmlOp = xmlOp;

        setId(xmlOp == XmlTransformer.Op.PRETTIFY ? "prettifyXml" : "canonicalizeXml");
    }

    public void dispose() {
        this.tdView = null;
    }

    @Override
    public void run() {
        Role role = tdView.getFocusRole();
        // A missing focus role is not expected here; the assertion reports it, and with assertions
        // off the action does nothing.
        if (role == null) {
            assert false;
            return;
        }

        // The document comes from the view's input at index 0 for that role, not from tdView.doc.
        ITextDoc doc = (ITextDoc) tdView.getInput().doc(0, role);

        try {
            // If transform throws, set is never reached and the text stays unchanged.
            String content = doc.document().get();
            content = XmlTransformer.transform(content, xmlOp);
            doc.document().set(content);
        } catch (Throwable t) {
            doc.setUriInfoError(t);
            LOG.error(t.getMessage());
        }
    }
}
