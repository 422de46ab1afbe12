/*
 * Drives a text comparison view on top of the generic diff controller, narrowing its model, view
 * and alerts to text-specific types. Connecting a different model creates or resets an undo
 * handler, and dispose releases it before the superclass cleans up. makeActions registers
 * line-ending, encoding, XML, navigation and merge actions, with an extra navigation set on Cocoa.
 * When the view gains focus, the status line shows the focused document's locale or charset, and
 * losing focus clears it.
 */
package com.garmedor.text.ui;

import com.garmedor.Msg;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.interfaces.ITextDiffDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.TextDiffModel;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.internal.ui.OperationHistoryHandler;
import com.garmedor.text.internal.ui.TextSummaryStatusLineGroup;
import com.garmedor.text.internal.ui.actions.ConvertLineEndingsAction;
import com.garmedor.text.internal.ui.actions.ReopenWithEncodingAction;
import com.garmedor.text.internal.ui.actions.TransformXmlAction;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.SummaryStatusLineGroup;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.GotoConflictAction;
import com.garmedor.ui.actions.GotoDiffAction;
import com.garmedor.ui.actions.GotoEditAction;
import com.garmedor.ui.actions.MergeNonConflictsAction;
import com.garmedor.ui.actions.ShowInAction;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.io.xml.XmlTransformer;
import com.norvabex.util.OS;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.ui.IActionBars;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextDiffController extends DiffController {
	
	private static final Logger LOG = LoggerFactory.getLogger(TextDiffController.class);
	
	/**
	 * Created on the first connect to a new model and cleared on later ones, so undo history never
	 * spans two models; nulled in dispose.
	 */
	private OperationHistoryHandler undoHandler;
	
	@Override
	public TextAlerts alerts() {
		// Lazily created on first call; the cast holds because this override is what fills the
		// field with a TextAlerts.
		if (alerts == null) {
			alerts = new TextAlerts(this);
		}
		return (TextAlerts) alerts;
	}
	
	@Override
	public void connect(IMvcModel model, IMvcView view) {
		// Reconnecting an equal model does nothing, so the existing undo history is kept.
		if (!ObjectUtil.areEqual(model, model())) {
			super.connect(model, view);
			if (undoHandler == null) {
				undoHandler = new OperationHistoryHandler(view());
			}
			else {
				undoHandler.clear();
			}
		}
	}
	
	public IDiffModel createDiffModel() {
		return new TextDiffModel(model());
	}
	
	protected SummaryStatusLineGroup createSummaryPanels() {
		return new TextSummaryStatusLineGroup(view().getSite().getShell(), getActionBars());
	}
	
	@Override
	protected void disconnectIndividualGlobalActions(IActionBars actionBars) {
		super.disconnectIndividualGlobalActions(actionBars);
					
		// Passing null unregisters the handlers for these ids, matching the text-specific actions
		// added in makeActions.
		actionBars.setGlobalActionHandler("setEncoding", null);

		actionBars.setGlobalActionHandler("convertLineEndingsToWindows", null);
		actionBars.setGlobalActionHandler("convertLineEndingsToMacOS9", null);
		actionBars.setGlobalActionHandler("convertLineEndingsToUnix", null);
	}
	
	@Override
	public void dispose() {
		// The finally block makes super.dispose run even if disposing the undo handler throws;
		// nulling the field makes a second dispose skip it.
		try {
			if (undoHandler != null) {
				undoHandler.dispose();
				undoHandler = null;
			}
		}
		finally {
			super.dispose();
		}
	}
	
	@Override
	protected void focusGained(FocusEvent e) {
		super.focusGained(e);
		showEncodingInStatusLine();
	}
	
	@Override
	protected void focusLost(FocusEvent e) {
		super.focusLost(e);
		// An empty message clears the encoding text written by showEncodingInStatusLine on focus
		// gain.
		getActionBars().getStatusLineManager().setMessage("");
	}
	
	protected String getIntroMessageText() {
		return TextMsg.TextView_introMsg;
	}
	
	@Override
	protected void makeActions() {
		super.makeActions();
				
		TextDiffView view = view();
		// One action per line-ending style: CRLF, LF and lone CR.
		addAction(new ConvertLineEndingsAction("\r\n", view));
		addAction(new ConvertLineEndingsAction("\n", view));
		addAction(new ConvertLineEndingsAction("\r", view));
		
		addAction(new ReopenWithEncodingAction(TextMsg.constructedKeyBundle(), view));
		addAction(new TransformXmlAction(TextMsg.constructedKeyBundle(), view, XmlTransformer.Op.PRETTIFY));
		addAction(new TransformXmlAction(TextMsg.constructedKeyBundle(), view, XmlTransformer.Op.CANONICALIZE));
		addAction(new ReopenWithEncodingAction(TextMsg.constructedKeyBundle(), view));
		
		addAction(new ShowInAction(view, UIMsg.constructedKeyBundle()));
		
		//Navigation
		ResourceBundle bundle = TextMsg.constructedKeyBundle();
		// The false-flag variants are always added; on Cocoa a second set with the flag true
		// follows.
		addAction(new GotoDiffAction(bundle, Goto.NEXT, view, false));
		addAction(new GotoDiffAction(bundle, Goto.PREVIOUS, view, false));
		addAction(new GotoConflictAction(bundle, Goto.NEXT, view, false));
		addAction(new GotoConflictAction(bundle, Goto.PREVIOUS, view, false));
		ResourceBundle mergeBundle = Msg.constructedKeyBundle();
		addAction(new MergeNonConflictsAction(mergeBundle, view, false));
		if (OS.COCOA) {
			addAction(new GotoDiffAction(bundle, Goto.NEXT, view, true));
			addAction(new GotoDiffAction(bundle, Goto.PREVIOUS, view, true));
			addAction(new GotoConflictAction(bundle, Goto.NEXT, view, true));
			addAction(new GotoConflictAction(bundle, Goto.PREVIOUS, view, true));
			addAction(new MergeNonConflictsAction(mergeBundle, view, true));
		}
		// Called only after all goto and merge actions have been registered.
		initializeGotoDiffButtons();
		
		addAction(new GotoEditAction(Goto.NEXT, view));
		addAction(new GotoEditAction(Goto.PREVIOUS, view));
	}
	
	@Override
	public ITextDiffDoc model() {
		return (ITextDiffDoc) super.model();
	}
	
	/**
	 * Exits without touching the status line when no role has focus, the document has no resource,
	 * the content is not text, or its content type cannot be read.
	 */
	private void showEncodingInStatusLine() {
		TextDiffView view = view();
		//Show encoding in status line
		Role role = view.getFocusRole();
		if (role != null) {
			ITextDoc doc = (ITextDoc) view.getInput().doc(0, role);
			IResource resource = doc.resource();
			if (resource == null) {
				return;
			}
			try {
				// An IOException here is logged and treated like non-text content.
				if (!resource.contentType().isText(false)) {
					return;
				}
			} catch (IOException e1) {
				LOG.warn("Couldn't determine content type", e1);
				return;
			}
			
			// A locale takes precedence over the charset, so a document with a locale shows its
			// display name even if it also has an encoding.
			String encoding = "";
			Locale locale = doc.getLocale();
			if (locale != null) {
				encoding = locale.getDisplayName();
			}
			else {
				String charset = doc.getEncoding().charset();
				if (charset.isEmpty()) {
					return;
				}
				try {
					// forName resolves aliases to the canonical name, so a stored "utf8" is shown
					// as "UTF-8".
					encoding = Charset.forName(charset).name();
				} catch (UnsupportedCharsetException uce) {
					LOG.warn("Unsupported charset name: " + charset, uce);
				} catch (IllegalCharsetNameException ice) {
					LOG.warn("Illegal charset name: " + charset, ice);
				}
			}
			
			if (!StringUtil.isEmpty(encoding)) {
				getActionBars().getStatusLineManager().setMessage(encoding);
			}
		}
	}
	
	@Override
	public TextDiffView view() {
		return (TextDiffView) super.view();
	}
	
}
