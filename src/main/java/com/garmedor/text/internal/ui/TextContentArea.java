package com.garmedor.text.internal.ui;

import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.internal.ui.CompareEditorActionContributor;
import com.garmedor.script.Role;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.TextContextId;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.internal.ui.editor.TextEditor;
import com.garmedor.text.internal.ui.editor.TextEditorSite;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.UiUtil;
import com.norvabex.ui.swt.IFocusNotifier;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IViewportListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * Text pane of a comparison view. The editor and its widget are created lazily by getEditor();
 * until then editable state, input document and listeners are buffered in fields and applied on
 * creation.
 */
public class TextContentArea extends ContentArea implements IFocusNotifier, IAdaptable {

	private static final Logger LOG = LoggerFactory.getLogger(TextContentArea.class);

	//------------------------------------------------------------------------
	// fields

	private boolean editable = true;
	private List<FocusListener> focusListeners;
	private TextDoc textDoc;
	private TextEditor textEditor;
	private List<TraverseListener> traverseListeners;
	private IContextActivation mergeContext;
	private ISelectionChangedListener postSelectionListener;

	//------------------------------------------------------------------------
	// constructors

	public TextContentArea(Composite parent, int style, TextDeltaView tdView, Role role) {
		super(parent, style, tdView, role);
	}

	//------------------------------------------------------------------------
	// IAdaptable

	/**
	 * @param adapter  the adapter
	 * @return the text editor if it is an instance of <code>adapter</code>.
	 *         Otherwise returns <code>null</code>
	 */
	public < T > T getAdapter(Class< T > adapter) {
		// Returns null for any type the editor is not, including while the editor is not yet
		// created.
		return (adapter.isInstance(textEditor)) ? adapter.cast(textEditor) : null;
	}

	//------------------------------------------------------------------------
	// new methods

	/**
	 * Gets the action bar contributor of the editor site
	 */
	private IEditorActionBarContributor actionBarContributor() {
		IEditorSite es = deltaView().getEditorSite();
		if (es == null)
			return null;
		return es.getActionBarContributor();
	}

	/**
	 * Adds a focus listener to the text content area. The listener is kept until
	 * the underlying widget is created.
	 *
	 * @param onFocus  the new listener
	 * @exception NullPointerException no <code>onFocus</code> object
	 */
	public void addFocusListener(FocusListener onFocus) {
		if (onFocus == null)
			throw new NullPointerException("onFocus");

		// Once the widget exists listeners attach directly; before that they are queued for
		// getEditor().
		if (textEditor != null)
			textEditor.sourceViewer().getTextWidget().addFocusListener(onFocus);
		else {
			if (focusListeners == null)
				focusListeners = new LinkedList< FocusListener >();
			focusListeners.add(onFocus);
		}
	}

	/**
	 * Adds a traverse listener to the text content area. The listener is kept until
	 * the underlying widget is created.
	 *
	 * @param onTraverse  the new listener
	 */
	public void addTraverseListener(TraverseListener onTraverse) {
		if (textEditor != null)
			sourceViewer().getTextWidget().addTraverseListener(onTraverse);
		else {
			if (traverseListeners == null)
				traverseListeners = new LinkedList< TraverseListener >();
			traverseListeners.add(onTraverse);
		}
	}

	/**
	 * Gets the contributor responsible for this editor
	 */
	private CompareEditorActionContributor compareEditorActionContributor() {
		return (CompareEditorActionContributor)actionBarContributor();
	}

	/**
	 * Prompts the user to confirm opening the file for editing
	 */
	private boolean confirmReadOnlyFileEditing(ISourceViewer viewer) {
		// check if warning is needed
		if (viewer.getTextWidget().getCharCount() <= 0 || viewer.isEditable())
			return false;  // empty text or already editable
		boolean yes = MessageDialog.openQuestion(
			UiUtil.getActiveWindowShell(),
			TextMsg.TextView_promptBox_title,
			TextMsg.TextView_promptBox_msg);
		if (yes)
			deltaView().getInput().preferences().setValue(PrefKey.F_ALLOW_READONLY_EDIT.toString(), true);
		return yes;
	}

	/**
	 * Activate the merge context
	 */
	private void activateMergeContext(boolean activate) {
		IEditorSite es = deltaView().getEditorSite();
		if (es == null)
			return;
		IContextService svc = es.getService(IContextService.class);
		if (svc == null)
			return;
		if (activate) {
			// Activated at most once; the handle is kept so the same activation is the one
			// deactivated on focus loss or dispose.
			if (mergeContext == null)
				mergeContext = svc.activateContext(MergeCommandIds.CONTEXT);
		} else {
			if (mergeContext != null) {
				svc.deactivateContext(mergeContext);
				mergeContext = null;
			}
		}
	}

	private void connectGlobalEditorActions(boolean connect) {
		if (LOG.isInfoEnabled())
			LOG.info(NLS.bind("Editor: {0} connect: {1}", role, connect));
		CompareEditorActionContributor cc = compareEditorActionContributor();
		if (cc == null || textEditor == null)
			return;
		if (connect)
			cc.activateEditor(textEditor);
		else
			cc.deactivateEditor(textEditor);
	}

	/**
	 * Constructs a new text section (pane)
	 */
	private void createTextEditor() {
		TextDeltaView deltaView = deltaView();
		textEditor = new TextEditor(deltaView, role);

		// initialize the editor
		IEditorSite site = (deltaView().getEditorSite() != null)
			? deltaView().getEditorSite()
			: new TextEditorSite();
		try {
			// create the document and set as input
			ITextDeltaDoc input = deltaView().getInput();
			IEditorInput ei = null;
			if (input != null)
				ei = (IEditorInput)input.doc(deltaView().triadIndex(), role);
			else
				LOG.warn("No input to init editor");
			textEditor.init(site, ei);
		} catch (PartInitException ex) {
			// On init failure the editor is disposed and nulled, yet createPartControl below still
			// runs on it.
			LOG.error(null, ex);
			textEditor.dispose();
			textEditor = null;
		}

		// create control and track it
		textEditor.createPartControl(this);
		// Tracking must follow createPartControl, since the source viewer exists only after its
		// control is built.
		deltaView().getEditTracker().trackViewer(textEditor.sourceViewer());
	}

	/**
	 * Gets the SWT delta-view container
	 */
	protected TextDeltaView deltaView() {
		return (TextDeltaView)super.deltaView();
	}

	public void dispose() {
		// Merge context and global actions are released first, while the editor still exists for
		// the contributor to deactivate.
		activateMergeContext(false);
		connectGlobalEditorActions(false);
		if (textEditor != null && postSelectionListener != null) {
			ITextViewer tViewer = textEditor.sourceViewer();
			if (tViewer instanceof TextViewer)
				((TextViewer)tViewer).removePostSelectionChangedListener(postSelectionListener);
			postSelectionListener = null;
		}
		if (textEditor != null)
			textEditor.installRulerLinePainter(false);
		// The editor is disposed after the base class disposes the area, and only then nulled.
		super.dispose();
		if (textEditor != null) {
			textEditor.dispose();
			textEditor = null;
		}
		textDoc = null;
	}

	/**
	 * Draws colored lines surrounding the current diff-range (hunk)
	 */
	private void drawDiffLines(Event event, ITextViewer tViewer) {
		TextDeltaView tdView = deltaView();
		boolean threeWay = tdView.isThreeWay();
		if (!threeWay && role == Role.TWO)
			return;  // the TWO pane is not painted in a 2-way comparison
		Caret caret = tViewer.getTextWidget().getCaret();
		Point caretSize = caret.getSize();
		// A paint area exactly the caret size is taken as a caret blink or typing repaint;
		// skipping it avoids redrawing every hunk outline per keystroke.
		if (event.width == caretSize.x && event.height == caretSize.y)
			return;  // caret-sized paint (shortcut to avoid painting while typing)

		ITextDeltaModel tdModel = tdView.deltaModel();
		GC gc = event.gc;
		List< DiffRange > deltas = tdModel.getDeltas();
		boolean doInlineDeltas = tdView.shouldDoInlineDeltas();
		int paintHeight = event.y + event.height;
		int topOffset = tViewer.getTopIndexStartOffset();

		// draw an outline around each hunk
		for (DiffRange delta : deltas) {
			if (delta.shouldSkipPaint(role))
				continue;
			Position pos = delta.position(role);
			if (pos == null)
				continue;
			// Hunks ending before the first visible line are skipped without measuring them.
			if (pos.offset + pos.length < topOffset)
				continue;
			Point lnRange = TextViewerUtil.linePixelRangeFromPosition(tViewer, delta.position(role));
			// Pixel bottom of the hunk: lnRange.x is the top y and lnRange.y the height, e.g. top
			// 40 and height 30 give a lower line at y 70.
			int lnRangeBottom = lnRange.x + lnRange.y;  // abs. height of end range

			if (lnRangeBottom < 0)
				continue;  // above top of window
			// Deltas are walked in order, so once one starts below the painted area all later ones
			// do too.
			if (lnRange.x > paintHeight)
				break;  // below bottom of window

			// set the color and line style of the line to be drawn
			Color clrFg = tdView.getColor(delta, DeltaPart.FG);
			gc.setForeground(clrFg);

			// draw upper and lower lines
			gc.drawLine(0, lnRange.x, event.width, lnRange.x);
			gc.drawLine(0, lnRangeBottom , event.width, lnRangeBottom);

			if (doInlineDeltas)
				tdModel.beginGetInlineDeltas(delta);
		}
	}

	/**
	 * Gets the text editor
	 *
	 * @return the editor
	 */
	public TextEditor getEditor() {
		// First access builds the editor and widget; the buffered settings below are applied only
		// here, after which the buffers are null and later calls go straight to the widget.
		if (textEditor == null) {
			// delayed creation of the underlying control
			populate();
			postPopulate();

			// setup the editor

			ITextViewer tViewer = sourceViewer();
			tViewer.setEditable(editable);
			if (textDoc != null) {
				try {
					textEditor.setInput(textDoc);
				} finally {
					// Cleared even if setInput throws, so a failed document is not applied again
					// on the next creation.
					textDoc = null;
				}
			}
			if (traverseListeners != null) {
				Control control = tViewer.getTextWidget();
				for (TraverseListener listener : traverseListeners)
					control.addTraverseListener(listener);
				traverseListeners.clear();
				traverseListeners = null;
			}
			if (focusListeners != null) {
				Control control = tViewer.getTextWidget();
				for (FocusListener listener : focusListeners)
					control.addFocusListener(listener);
				focusListeners.clear();
				focusListeners = null;
			}
		}
		return textEditor;
	}

	/**
	 * @return the help context id
	 */
	protected String getHelpContextId() {
		return TextContextId.TEXT_COMPARISON_WINDOW;
	}

	/**
	 * Handles moving the mouse over area where rulers are located
	 *
	 * @param viewer  the initiating viewer
	 * @param event  the mouse move event
	 */
	private void handleMouseMove(ITextViewer viewer, Event event) {
		TextDeltaView tdView = deltaView();
		boolean threeWay = tdView.isThreeWay();
		if (viewer == tdView.viewer(Role.REF)) {
			Relation relation = (threeWay) ? Relation.REF_TWO : Relation.REF_ONE;
			Control center = tdView.verticalSash(relation);
			Event translation = ControlUtil.translateEvent(event, center);
			// Events from the REF and ONE panes enter the sash at its left edge (x 0); events from
			// the TWO pane enter at its right edge (its width).
			translation.x = 0;
			center.notifyListeners(event.type, translation);
		} else if (viewer == tdView.viewer(Role.ONE)) {
			Relation relation = Relation.ONE_REF;
			Control center = tdView.verticalSash(relation);
			Event translation = ControlUtil.translateEvent(event, center);
			translation.x = 0;
			center.notifyListeners(event.type, translation);
		} else if (viewer == tdView.viewer(Role.TWO)) {
			Relation relation = Relation.REF_TWO;
			Control center = tdView.verticalSash(relation);
			// No REF_TWO sash exists in a two-way comparison, so nothing is forwarded.
			if (center == null)
				return;
			Event translation = ControlUtil.translateEvent(event, center);
			int clientWidth = center.getSize().x;
			translation.x = clientWidth;
			center.notifyListeners(event.type, translation);
		}
	}

	/**
	 * Returns true if this object has the focus control
	 *
	 * @return true if the text widget has the focus
	 */
	public boolean isFocusControl() {
		if (textEditor != null) {
			ISourceViewer viewer = textEditor.sourceViewer();
			if (viewer != null) {
				StyledText stText = viewer.getTextWidget();
				if (stText != null && !stText.isDisposed())
					return stText.isFocusControl();
			}
		}
		return false;
	}

	/**
	 * @return true if the horizontal scrollbar of the source viewer is visible
	 */
	public boolean isHScrollBarVisible() {
		// Assumes the editor already exists; unlike sourceViewer() this does not create it.
		ISourceViewer viewer = textEditor.sourceViewer();
		if (viewer instanceof DeltaSourceViewer)
			return ((DeltaSourceViewer)viewer).isHScrollbarVisible();
		return false;
	}

	/**
	 * Return the top margin for the delta view elements
	 *
	 * @return vertical spacing
	 */
	public int marginTop() {
		return 1;
	}

	/**
	 * Re-creates the content including the underlying control
	 */
	private void populate() {
		// create the pane
		createTextEditor();
		ISourceViewer tViewer = textEditor.sourceViewer();
		StyledText stText = tViewer.getTextWidget();
		Font font = JFaceResources.getFont("com.garmedor.ui.editorFont");
		if (font != null && tViewer instanceof DeltaSourceViewer)
			((DeltaSourceViewer)tViewer).setFont(font);

		// handle painting, input and focus events of the text widget

		Listener onStyleText = new Listener() {
			public void handleEvent(Event event) {
				TextDeltaView tdView = deltaView();
				// Preview panes are display-only; only painting is processed there, so no
				// selection, focus or merge handling happens.
				if (tdView.docType() == DocType.PREVIEW && event.type != SWT.Paint) {
					return;  // skip events other than painting in preview mode
				}

				switch (event.type) {
				case SWT.KeyDown:
					// check to see if the user wants to allow editing readonly files
					boolean canEverWrite = tdView.getInput().doc(tdView.triadIndex(), role).canEverWrite();
					if (canEverWrite && !tdView.getCanEditReadOnly())
						tdView.setCanEditReadOnly(confirmReadOnlyFileEditing(tViewer));
					//$FALL-THROUGH$
				case SWT.MouseDown:
					// A null role falls back to the first role of the comparison layout (two-way
					// or three-way).
					Role cursorRole = (role != null) ? role : Relation.firstRole(tdView.isThreeWay());
					DiffRange delta = tdView.getDeltaFromCursor(cursorRole);
					tdView.deltaModel().selectDelta(delta, false, true);
					break;

				case SWT.MouseMove:
					// pass the mouse move along to the center sash (if possible)
					handleMouseMove(tViewer, event);
					break;

				case SWT.Paint:
					drawDiffLines(event, tViewer);
					break;

				case SWT.Resize:
					deltaView().redrawContentAreas();
					break;

				case SWT.FocusIn:
					connectGlobalEditorActions(true);
					activateMergeContext(true);
					break;

				case SWT.FocusOut:
					connectGlobalEditorActions(false);
					activateMergeContext(false);
					break;

				default:
					// Only the event types registered below reach this listener, so any other type
					// is a wiring error.
					throw new IllegalArgumentException();
				}
			}
		};
		stText.addListener(SWT.Paint, onStyleText);
		stText.addListener(SWT.KeyDown, onStyleText);
		stText.addListener(SWT.MouseDown, onStyleText);
		stText.addListener(SWT.MouseMove, onStyleText);
		stText.addListener(SWT.FocusIn, onStyleText);
		stText.addListener(SWT.FocusOut, onStyleText);
		// Resize redraw is hooked on Windows only.
		if (OS.WIN)
			stText.addListener(SWT.Resize, onStyleText);
		tViewer.addViewportListener(new IViewportListener() {
			public void viewportChanged(int vOffset) {
				deltaView().syncViewport(tViewer, vOffset);
			}
		});
	}

	/**
	 * Removes a focus listener from the text content area. Does nothing if this
	 * listener is not registered.
	 *
	 * @param onFocus the listener to remove
	 * @exception NullPointerException no <code>onFocus</code> listener
	 */
	public void removeFocusListener(FocusListener onFocus) {
		if (onFocus == null)
			throw new NullPointerException("onFocus");

		if (textEditor != null)
			textEditor.sourceViewer().getTextWidget().removeFocusListener(onFocus);
		else if (focusListeners != null)
			focusListeners.remove(onFocus);
	}

	/**
	 * Removes a traverse listener from the text content area. Does nothing if this
	 * listener is not registered.
	 *
	 * @param onTraverse the listener to remove
	 * @exception NullPointerException no <code>onTraverse</code> listener
	 */
	public void removeTraverseListener(TraverseListener onTraverse) {
		if (onTraverse == null)
			throw new NullPointerException("onTraverse");

		if (textEditor != null)
			textEditor.sourceViewer().getTextWidget().removeTraverseListener(onTraverse);
		else if (traverseListeners != null)
			traverseListeners.remove(onTraverse);
	}

	/**
	 * Gets the scrollable control being filled
	 *
	 * @return the control
	 */
	public Scrollable scrollable() {
		return sourceViewer().getTextWidget();
	}

	/**
	 * Sets whether the text can be edited. If the editor has not been created yet,
	 * the option is applied when it is created.
	 *
	 * @param editable  <tt>true</tt> if the source doc should be editable
	 */
	public void setEditable(boolean editable) {
		if (textEditor != null)
			sourceViewer().setEditable(editable);
		else
			this.editable = editable;
	}

	/**
	 * Sets the document shown in the editor. If the editor has not been created yet,
	 * the document is set when it is created.
	 *
	 * @param input  the document to show
	 */
	public void setInput(TextDoc input) {
		if (textEditor != null) {
			// Drops any buffered document so a stale one cannot replace this input later.
			textDoc = null;
			textEditor.setInput(input);
		} else
			textDoc = input;
	}

	/**
	 * Sets up synchronized scrolling between this content area and any other
	 * across the three way views
	 *
	 * @param vertical  true for the vertical scrollbar
	 */
	protected void setupSyncedScroll(boolean vertical) {
		// Only horizontal scrolling is synced here.
		if (vertical)
			return;  // not implemented for the text viewer scrollbar
		super.setupSyncedScroll(vertical);

		// add additional required scrollbar post listeners
		final TextViewer tViewer = (TextViewer)textEditor.sourceViewer();
		postSelectionListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				StyledText stText = tViewer.getTextWidget();
				if (stText == null || stText.isDisposed())
					return;
				ScrollBar hBar = stText.getHorizontalBar();
				if (hBar == null || hBar.isDisposed())
					return;
				// Re-fires the horizontal bar's selection listeners after a selection change,
				// since moving the caret can scroll horizontally without them being notified.
				hBar.notifyListeners(SWT.Selection, null);
			}
		};
		tViewer.addPostSelectionChangedListener(postSelectionListener);
	}

	/**
	 * Retrieves the main source viewer, creating the editor if necessary.
	 *
	 * @see ISourceViewer
	 */
	public ITextViewer sourceViewer() {
		// Calling this creates the editor and its control if needed.
		return getEditor().sourceViewer();
	}
}
