/*
 * Adapts the delta action controller to text documents. It keeps one undo/redo handler, which is
 * cleared whenever a different model is connected. It registers the line-ending, encoding, XML,
 * navigation and merge actions. While the view has focus it shows the focused document's locale or
 * charset in the status line, and focus loss clears that message. model() and view() narrow the
 * inherited accessors to the text types, so only an ITextDeltaDoc and a TextDeltaView may be
 * connected.
 */
package com.garmedor.text.ui;

import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.TextDeltaModel;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.internal.ui.OperationHistoryHandler;
import com.garmedor.text.internal.ui.TextSummaryStatusLineGroup;
import com.garmedor.text.internal.ui.actions.ConvertLineEndingsAction;
import com.garmedor.text.internal.ui.actions.ReopenWithEncodingAction;
import com.garmedor.text.internal.ui.actions.TransformXmlAction;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.SummaryStatusLineGroup;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.GotoConflictAction;
import com.garmedor.ui.actions.GotoDeltaAction;
import com.garmedor.ui.actions.GotoEditAction;
import com.garmedor.ui.actions.MergeNonConflictsAction;
import com.garmedor.ui.actions.ShowInAction;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.io.xml.XmlTransformer;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.ui.IActionBars;

/**
 * Specializes {@link DeltaActionController} for text resources.
 */
public class TextDeltaController extends DeltaActionController {

	private static final Logger LOG =
			LoggerFactory.getLogger(TextDeltaController.class);

	/** Our Undo/Redo key bindings */
	private OperationHistoryHandler undoHandler;


	public TextDeltaController() {
	}

	@Override
	public TextAlerts alerts() {
		// Created on the first call and reused after that; the cast below relies on the inherited
		// field holding a TextAlerts.
		if (alerts == null) {
			alerts = new TextAlerts(this);
		}
		return (TextAlerts) alerts;
	}

	protected SummaryStatusLineGroup createSummaryPanels() {
		return new TextSummaryStatusLineGroup(view().getSite().getShell(),
				getActionBars(), statusLineContributionSuffix());
	}

	protected String getIntroMessageText() {
		return TextMsg.TextView_introMsg;
	}

	@Override
	public void connect(IMvcModel mvcModel, IMvcView mvcView) {
		// Reconnecting the model that is already connected does nothing, so the undo history
		// survives it.
		if (!ObjectUtil.areEqual(mvcModel, model())) {
			super.connect(mvcModel, mvcView);

			// The first connect creates the handler for the view. A later change of model clears
			// its history instead of building a new handler.
			if (undoHandler == null) {
				undoHandler = new OperationHistoryHandler(view());
			} else {
				undoHandler.clear();
			}
		}
	}

	/**
	 * Disconnects from global actions, including the text-specific
	 * encoding and line ending handlers.
	 */
	@Override
	protected void disconnectIndividualGlobalActions(IActionBars actBars) {
		super.disconnectIndividualGlobalActions(actBars);

		// Passing null removes the text-specific handlers; these ids match the encoding and
		// line-ending actions registered in makeActions.
		actBars.setGlobalActionHandler("setEncoding", null);
		actBars.setGlobalActionHandler("convertLineEndingsToWindows", null);
		actBars.setGlobalActionHandler("convertLineEndingsToMacOS9", null);
		actBars.setGlobalActionHandler("convertLineEndingsToUnix", null);
	}

	@Override
	public void dispose() {
		// The finally block makes the inherited cleanup run even if disposing the undo handler
		// throws. Nulling the field keeps a second dispose call from disposing the handler again.
		try {
			if (undoHandler != null) {
				undoHandler.dispose();
				undoHandler = null;
			}
		} finally {
			super.dispose();
		}
	}

	@Override
	protected void focusGained(FocusEvent event) {
		super.focusGained(event);

		// The encoding is looked up again on each focus gain, so switching the focused side
		// updates the message.
		showEncodingInStatusLine();
	}

	@Override
	protected void focusLost(FocusEvent event) {
		super.focusLost(event);

		// deletes the encoding's status line display
		getActionBars().getStatusLineManager().setMessage("");
	}

	@Override
	public void connectGlobalActions(boolean connect) {
		super.connectGlobalActions(connect);
	}



	@Override
	protected void makeActions() {
		super.makeActions();

		final TextDeltaView tdView = view();

		// Convert line ending actions
		addAction(new ConvertLineEndingsAction("\r\n", tdView));
		// Together with the CRLF action above, these give the LF and CR variants, matching the
		// Windows, Unix and Mac OS 9 handler ids.
		addAction(new ConvertLineEndingsAction("\n", tdView));
		addAction(new ConvertLineEndingsAction("\r", tdView));

		addAction(new ReopenWithEncodingAction(TextMsg.constructedKeyBundle(), tdView));

		addAction(new TransformXmlAction(TextMsg.constructedKeyBundle(), tdView, XmlTransformer.Op.PRETTIFY));
		addAction(new TransformXmlAction(TextMsg.constructedKeyBundle(), tdView, XmlTransformer.Op.CANONICALIZE));
		addAction(new ReopenWithEncodingAction(TextMsg.constructedKeyBundle(), tdView));

		addAction(new ShowInAction(tdView, UIMsg.constructedKeyBundle()));

		ResourceBundle keyBundle = TextMsg.constructedKeyBundle();
		final boolean marker = false;
		// The GotoDelta, GotoConflict and MergeNonConflicts actions are each added twice, once
		// with false (named marker) and once with true (named ruler) as the last argument.
		addAction(new GotoDeltaAction(keyBundle, Goto.NEXT, tdView, marker));
		addAction(new GotoDeltaAction(keyBundle, Goto.PREVIOUS, tdView, marker));

		addAction(new GotoConflictAction(keyBundle, Goto.NEXT, tdView, marker));
		addAction(new GotoConflictAction(keyBundle, Goto.PREVIOUS, tdView, marker));

		// The merge action takes its keys from the Msg bundle, while navigation uses the TextMsg
		// bundle.
		ResourceBundle dwKeyBundle = Msg.constructedKeyBundle();
		addAction(new MergeNonConflictsAction(dwKeyBundle, tdView, marker));

		final boolean ruler = true;
		addAction(new GotoDeltaAction(keyBundle, Goto.NEXT, tdView, ruler));
		addAction(new GotoDeltaAction(keyBundle, Goto.PREVIOUS, tdView, ruler));

		addAction(new GotoConflictAction(keyBundle, Goto.NEXT, tdView, ruler));
		addAction(new GotoConflictAction(keyBundle, Goto.PREVIOUS, tdView, ruler));

		addAction(new MergeNonConflictsAction(dwKeyBundle, tdView, ruler));

		// jump from diff to edit location
		initializeGotoDiffButtons();
		addAction(new GotoEditAction(Goto.NEXT, tdView));
		addAction(new GotoEditAction(Goto.PREVIOUS, tdView));
	}

	@Override
	public ITextDeltaDoc model() {
		// Throws ClassCastException if the connected model is not an ITextDeltaDoc.
		return (ITextDeltaDoc) super.model();
	}

	public IDeltaModel createDiffModel() {
		// Each call wraps the current model in a new TextDeltaModel.
		return new TextDeltaModel(model());
	}

	@Override
	public TextDeltaView view() {
		return (TextDeltaView) super.view();
	}

	/**
	 * Shows the focused document's text encoding in the status line.
	 */
	private void showEncodingInStatusLine() {
		TextDeltaView tdView = view();

		
		// With no focused role nothing is written, so the status line keeps its current message.
		Role focusRole = tdView.getFocusRole();
		if (focusRole != null) {
			// Takes document 0 of the focused role and assumes it is an ITextDoc.
			ITextDoc d = (ITextDoc) tdView.getInput().doc(0, focusRole);

			IResource rsrc = d.resource();
			if (rsrc == null) return;

			try {
				// Non-text content, or a content type that cannot be read, shows no encoding.
				if (!rsrc.contentType().isText(false)) {
					return;
				}
			} catch (IOException ex) {
				LOG.warn("Couldn't determine content type", ex);
				return;
			}
			
			// A locale, when set, takes precedence over the charset, and its display name is
			// shown.
			Locale locale = d.getLocale();
			String encoding = "";
			if (locale != null) {
				// a language locale was set as the encoding
				encoding = locale.getDisplayName();
			} else {
				String csName = d.getEncoding().charset();
				// An empty charset name means there is nothing to show.
				if (csName.isEmpty()) return;

				try {
					// forName resolves aliases, so for example "utf8" is shown by its canonical
					// name "UTF-8". If the lookup fails, encoding stays empty and nothing is
					// shown.
					Charset cs = Charset.forName(csName);
					encoding = cs.name();
				} catch (UnsupportedCharsetException ex) {
					LOG.warn("Unsupported charset name: " + csName, ex);
				} catch (IllegalCharsetNameException ex) {
					LOG.warn("Illegal charset name: " + csName, ex);
				}
			}

			// The message is only set when something was found, so an empty result does not
			// overwrite the status line.
			if (!StringUtil.isEmpty(encoding)) {
				getActionBars().getStatusLineManager().setMessage(encoding);
			}
		}
	}
}
