/*
 * Shows a text comparison of two or three documents, one source viewer per role (REF, ONE and, in
 * three-way mode, TWO), and paints each delta's colors, inline character changes and sash arrows.
 * When vertical scrolling is synchronized, each viewer's positions map into a shared virtual space
 * where every delta is as tall as its tallest side. computeVirtualScrollPosition converts a viewer
 * position into that space, and computeRealScrollPosition converts back. doVerticalScroll and
 * syncViewport use these two to move the other viewers. The onDelta listener is attached to the
 * delta model in inputChanged and detached on the next input change and in dispose. Preference and
 * property events arrive through propertyChange, which restyles, recompares or re-lays out.
 */
package com.garmedor.text.ui;

import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.interfaces.ITextDiffDoc;
import com.garmedor.interfaces.ITextDiffModel;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.ui.DeltaSourceViewer;
import com.garmedor.text.internal.ui.DiffSelection;
import com.garmedor.text.internal.ui.EditTracker;
import com.garmedor.text.internal.ui.MergeOverlayArrow;
import com.garmedor.text.internal.ui.StyleRangeUtil;
import com.garmedor.text.internal.ui.TextBirdsEye;
import com.garmedor.text.internal.ui.TextContentArea;
import com.garmedor.text.internal.ui.TextDashboardCenter;
import com.garmedor.text.internal.ui.TextDiffModelListener;
import com.garmedor.text.internal.ui.TextMargin;
import com.garmedor.text.internal.ui.TextPrintOp;
import com.garmedor.text.internal.ui.TextSash;
import com.garmedor.text.internal.ui.TextViewerUtil;
import com.garmedor.text.internal.ui.editor.TextEditor;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DiffModelListener;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.IDiffViewContentProvider;
import com.garmedor.ui.IEditIterator;
import com.garmedor.ui.Margin;
import com.garmedor.ui.Sash;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.ui.Direction;
import com.norvabex.ui.swt.IFocusNotifier;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit iteration is delegated to the EditTracker field, and printing builds a TextPrintOp over
 * this view.
 */
public class TextDiffView extends DiffView implements IEditIterator, IPrintable {

	static final Logger LOG = LoggerFactory.getLogger(TextDiffView.class.getName());

	private static final boolean TRACE = false;

	/** Used to enable and disable editing of read-only files. */
	private boolean canEditReadOnly;

	/**
	 * Assigned only by createDashboardCenter, so it is null until the dashboard exists;
	 * inputChanged checks for that.
	 */
	private TextDashboardCenter    dbCenter;

	/**
	 * Read from the T_DO_INLINE_DELTAS preference for each new input and on its change event;
	 * redrawDeltas paints per-character child styles only while this is true.
	 */
	private boolean doInlineDeltas;

	/**
	 * Backs hasNextEdit, nextEdit, hasPreviousEdit and previousEdit, and is disposed together with
	 * the view.
	 */
	private final EditTracker editTracker = new EditTracker();

	/**
	 * Filled by createMergeArrow; onKey forwards modified key events to these arrows, and dispose
	 * disposes and empties the list.
	 */
	private final List<MergeOverlayArrow> mergeArrows = new ArrayList<MergeOverlayArrow>(2);

	/**
	 * Registered either with the delta model or with this view, as USE_MODEL_EVENTS selects, in
	 * inputChanged.
	 */
	private final IDeltaListener onDelta = new IDeltaListener() {

		public void deltasChanged() {
			if (USE_MODEL_EVENTS) {
				fireDeltasChanged();
			}
		}

		// A reveal request scrolls to the model's selected delta and moves the carets into it.
		// Otherwise only a repaint is needed, because getColor picks a different color for the
		// selected delta.
		public void selectionChanged(boolean revealId) {
			fireDeltaSelectionChanged(revealId);
			if (revealId) {
				revealDelta(deltaModel().getSelected(), true);
			} else {
				redrawDeltas(getDeltas(), true);
				redrawContentAreas();
			}
		}
	};

	/**
	 * Attached to KeyDown and KeyUp of every role's scrollable in hookControl.
	 */
	final Listener onKey = new Listener() {

		public void handleEvent(Event event) {
			if (!KeyUtil.hasKey(event, SWT.MOD1) && !KeyUtil.hasKey(event, SWT.MOD2)) {
				return; // Forward only key events modified with MOD1 or MOD2.
			}

			// Forward the event to widgets located anywhere in this diff view.
			for (MergeOverlayArrow arrow : mergeArrows) {
				// An arrow that handled the event clears doit on the translated copy, and that
				// value is copied back below. This stops the loop at the first arrow that consumes
				// the event; an event that already arrives with doit false is never forwarded.
				if (event.doit == false) {
					break; // Forwarding succeeded.
				}
				// The arrow that raised the event is not sent its own event again.
				if (arrow == event.widget) {
					continue;
				}
				if (arrow != null && arrow.isDisposed() == false && arrow.isVisible()) {
					Event translatedEvent = ControlUtil.translateEvent(event, arrow);
					arrow.notifyListeners(event.type, translatedEvent);
					event.doit = translatedEvent.doit;
				}
			}
		}
	};

	/**
	 * Cached virtual document height; -1 means not yet computed, and clearStyleBackground resets
	 * it to that.
	 */
	private int totalDeltaHeight = -1;

	/** Set it to <code>true</code> to use delta model events instead of the view's delta listener. */
	private boolean USE_MODEL_EVENTS = true;

	/**
	 * Constructs a diff view to be hosted in the given composite.
	 *
	 * @param parent composite in which this diff view will be hosted.
	 * @param style a bitwise OR of style bits.
	 */
	public TextDiffView(Composite parent, int style) {
		// Uses SWT.NONE as the orientation bits.
		this(parent, SWT.NONE, style);
	}

	/**
	 * Constructs a diff view to be hosted in the given composite.
	 *
	 * @param parent composite in which this diff view will be hosted.
	 * @param orientation orientation style bits.
	 * @param style a bitwise OR of style bits.
	 */
	public TextDiffView(Composite parent, int orientation, int style) {
		super(parent, orientation, style);

		if (LOG.isInfoEnabled()) {
			LOG.info("C-tor: " + TextDiffView.class.getSimpleName());
		}
	}

	public void addFocusListener(FocusListener focusListener) {
		// Each content area is cast to IFocusNotifier, so every area must implement it.
		for (Control control : contentAreas().values()) {
			((IFocusNotifier) control).addFocusListener(focusListener);
		}
	}

	@Override
	public TextBirdsEye birdsEye() {
		return (TextBirdsEye) super.birdsEye();
	}

	/**
	 * Resets the cached total delta height and clears the style backgrounds of all viewers.
	 */
	public void clearStyleBackground() {
		// Wrap or inline-style changes can change line heights, so the next
		// computeTotalDeltaHeight call must sum the heights again.
		totalDeltaHeight = -1;
		for (Role role : roles()) {
			StyleRangeUtil.clearStyleBackground(styledText(role));
		}
	}

	/**
	 * Maps a virtual position back to this viewer's own position. It walks the deltas while
	 * keeping running totals of real heights (currentLine) and virtual heights (accumulated).
	 * Inside the matching delta, the offset is scaled by real/virtual height. For example, a first
	 * delta with real height 2 and virtual height 4 turns pos 2 into 2*(2/4) = 1. The viewer must
	 * be a DeltaSourceViewer.
	 */
	private int computeRealScrollPosition(ITextViewer viewer, int pos) {
		List<DiffRange> deltas = getDeltas();

		// Without synchronized scrolling or without deltas, both spaces are the same.
		if (isSyncedVScrolling() == false || deltas.isEmpty()) {
			return pos;
		}

		DeltaSourceViewer diffEditorViewer = (DeltaSourceViewer) viewer;

		int currentLine = 0;
		int accumulated = 0;

		for (DiffRange delta : deltas) {
			int height = TextViewerUtil.positionHeight(viewer, delta.position(diffEditorViewer.role()));
			int maxDeltaHeight = getMaxDeltaHeight(delta);

			if (pos < accumulated + maxDeltaHeight) {
				int rowsInDelta = 0;
				// A delta with no height in this viewer maps to its start, which also avoids
				// division by zero.
				if(height > 0 && maxDeltaHeight > 0) {
					rowsInDelta = (int)((pos - accumulated) * (height / (double)maxDeltaHeight));
					assert (rowsInDelta >= 0);
				}
				return currentLine + rowsInDelta;
			}

			currentLine += height;
			accumulated += maxDeltaHeight;
		}
		// Positions past the last delta clamp to the viewer's total real height.
		return currentLine;
	}

	/**
	 * Sum of getMaxDeltaHeight over all deltas, which is the height of the virtual space. It is
	 * cached until clearStyleBackground resets it, and is used for the common scroll bar maximum
	 * and the scroll limits.
	 */
	public int computeTotalDeltaHeight() {
		if (totalDeltaHeight == -1) {
			List<DiffRange> deltas = getDeltas();
			totalDeltaHeight = 0;
			for (DiffRange delta : deltas) {
				totalDeltaHeight += getMaxDeltaHeight(delta);
			}
		}

		if (LOG.isDebugEnabled()) {
			String stack = Arrays.asList((new Exception()).getStackTrace()).toString().replace(", ", Const.LINE_ENDING);
			stack = stack.substring(0, 300);
			LOG.debug("totalDeltaHeight=" + totalDeltaHeight + Const.LINE_ENDING + "computeTotalDeltaHeight: " + stack);
		}

		return totalDeltaHeight;
	}

	/**
	 * Sums, for one role, the y value that lineIndexRangeFromPosition returns for each delta's
	 * position, starting from 1. It is recomputed on each call and not cached.
	 */
	public int computeTotalDeltaHeight(Role role) {
		List<DiffRange> deltas = getDeltas();

		int totalDeltaHeight = 1;
		for (DiffRange delta : deltas) {
			Position position = delta.position(role);
			Point lineIndexRange = TextViewerUtil.lineIndexRangeFromPosition(viewer(role), position);
			totalDeltaHeight += lineIndexRange.y;
		}
		return totalDeltaHeight;
	}

	/**
	 * Inverse of computeRealScrollPosition: it finds the delta containing pos in this viewer's
	 * real heights and scales the offset by virtual/real height. For example, with a first delta
	 * of real height 2 and virtual height 4, pos 1 gives 1*(4/2) = 2.
	 */
	private int computeVirtualScrollPosition(ITextViewer viewer, int pos) {
		List<DiffRange> deltas = getDeltas();

		// Without deltas there is no virtual space, and the position stays as it is, as in
		// computeRealScrollPosition.
		if (isSyncedVScrolling() == false || deltas.isEmpty()) {
			return pos;
		}

		DeltaSourceViewer diffEditorViewer = (DeltaSourceViewer) viewer;

		int accumulated = 0;
		int currentLine = 0;

		for (DiffRange delta : deltas) {
			int height = TextViewerUtil.positionHeight(viewer, delta.position(diffEditorViewer.role()));
			int maxDeltaHeight = getMaxDeltaHeight(delta);

			// The match is made against the running real total here, whereas the inverse method
			// matches against the virtual total.
			if (pos < currentLine + height) {
				int rowsInDelta = 0;
				int rowsInVirtualSpace = pos - currentLine;
				
				if(height > 0 && maxDeltaHeight > 0) {
					rowsInDelta = (int)(rowsInVirtualSpace * (maxDeltaHeight / (double)height));
				}
				
				return accumulated + rowsInDelta;
			}

			accumulated += maxDeltaHeight;
			currentLine += height;
		}
		// A position past the last delta clamps to the total virtual height.
		return accumulated;
	}

	@Override
	public TextContentArea contentArea(Role role) {
		return (TextContentArea) super.contentArea(role);
	}

	@Override
	public TextDiffController controller() {
		return (TextDiffController) super.controller();
	}

	/**
	 * The birdsEye() override casts this field to TextBirdsEye, so it must be created here.
	 */
	protected void createBirdsEye(Composite dashboard) {
		birdsEye = new TextBirdsEye(dashboard, this);
	}

	@Override
	protected TextContentArea createContentArea(Composite parent, Role role) {
		return new TextContentArea(parent, SWT.NONE, this, role);
	}

	@Override
	protected void createControl() {
		super.createControl();
		// Lays out the children once the superclass has created them.
		rootComposite().layout();
	}

	@Override
	protected TextDiffController createController() {
		return new TextDiffController();
	}

	/**
	 * The reference is kept so inputChanged and refresh can connect and disconnect the dashboard.
	 */
	protected Composite createDashboardCenter() {
		dbCenter = new TextDashboardCenter(dashboard(), SWT.NONE, this);
		return dbCenter;
	}

	protected DiffModelListener createDeltaModelListener() {
		return new TextDiffModelListener(this);
	}

	protected Margin createMargin(Composite rootComposite, Role role) {
		return new TextMargin(rootComposite, this, role);
	}

	public void createMergeArrow(ITextViewer viewer, Composite topComposite, int orientation, int heightMax, boolean isTopToBottom) {
		mergeArrows.add(new MergeOverlayArrow(this, viewer, topComposite, 0, orientation, heightMax, isTopToBottom));
	}

	protected Sash createVerticalSash(Composite rootComposite, Relation relation, boolean isLeftEnabled) {
		// The sash spans the relation's roles and is limited to horizontal direction.
		return new TextSash(rootComposite, this, relation.toSet(), EnumSet.of(Direction.HORIZONTAL), isLeftEnabled, null);
	}

	@Override
	protected void createVerticalSashes(Composite rootComposite) {
		super.createVerticalSashes(rootComposite);

		// Sets the initial single-line mode of the text sashes; propertyChange applies later
		// changes of the same key.
		boolean useSingleLine = preferences().getBoolean(PrefKey.T_USE_SINGLE_LINE.toString());
		setTextSashUseSingleLine(useSingleLine);
	}

	@Override
	public ITextDiffModel deltaModel() {
		return (ITextDiffModel) super.deltaModel();
	}

	/**
	 * Detaches from the delta model before any widget is disposed, so no delta callback runs
	 * against disposed controls. The superclass is disposed last.
	 */
	@Override
	public void dispose() {

		((IDeltaNotifier) deltaModel()).removeDeltaListener(onDelta);
		editTracker.dispose();

		for (Control control : mergeArrows) {
			control.dispose();
		}
		mergeArrows.clear();

		// Nulled after disposal so a repeated dispose skips it.
		if (uriBoss != null) {
			uriBoss.dispose();
			uriBoss = null;
		}

		for (ContentArea contentArea : contentAreas().values()) {
			contentArea.removeTraverseListener(onTraverse);
			((TextContentArea) contentArea).dispose();
		}
		// Cleared only after it has been removed from every content area.
		onTraverse = null;

		super.dispose();
	}

	/**
	 * @see com.garmedor.ui.DiffView#doVerticalScroll(int, int, int, Control)
	 */
	@Override
	protected void doVerticalScroll(int refTop, int oneTop, int twoTop, Control originSw) {

		// In synced mode, scrollPos is an offset below the top, limited by the virtual space left
		// after twoTop and by half the visible lines. For example, total 100, twoTop 90 and 20
		// visible lines give min(10, 10) = 10. Near the end the offset shrinks to 0. Each other
		// viewer is aligned at top + scrollPos and then shifted back by scrollPos.
		int scrollPos = 0;
		if (isSyncedVScrolling()) {
			scrollPos = computeTotalDeltaHeight() - twoTop;
			if (scrollPos < 0) {
				// End of document.
				scrollPos = 0;
			}

			// Limit the offset to half of the visible area.
			ITextViewer refViewer = viewer(Role.REF);
			StyledText st = refViewer.getTextWidget();
			boolean isContinuous = st.getWordWrap();
			// With word wrap, tops are pixels, so the client area height is used; otherwise tops
			// are line indexes, so the visible line count is used.
			int visibleLines = isContinuous ? st.getClientArea().height : TextViewerUtil.visibleLineCount(refViewer);
			int visibleLinesHalf = visibleLines / 2;

			if (scrollPos > visibleLinesHalf) {
				scrollPos = visibleLinesHalf;
			}
		}

		// Without synchronization, only a call with no origin widget, such as the one from
		// revealDelta, moves the viewers.
		if (isSyncedVScrolling() || originSw == null) {
			// Scroll all other editors

			// Set flag so that we can avoid recursion when tracking caret position
			inScrolling = true;
			// syncViewport returns immediately while this flag is set, so moving the other viewers
			// here does not start another synchronization round.
			try {

				// Indexed by Role.toInt() for each role in the loop below.
				int[] tops = new int[] {refTop, oneTop, twoTop};
				for (Role otherRole : roles()) {
					ITextViewer otherViewer = viewer(otherRole);
					StyledText st = otherViewer.getTextWidget();

					// The widget that started the scroll is already in place.
					if (originSw == st) {
						continue;
					}
					int realRoleTop = tops[otherRole.toInt()];
					realRoleTop = computeRealScrollPosition(otherViewer, realRoleTop + scrollPos) - scrollPos;
					if (realRoleTop < 0) {
						realRoleTop = 0;
					}

					boolean isContinuous = st.getWordWrap();
					if (isContinuous) {
						// Wrapped text is positioned by pixel, unwrapped text by top line index.
						st.setTopPixel(realRoleTop);
					} else {
						otherViewer.setTopIndex(realRoleTop);
					}
				}

			} finally {
				inScrolling = false;
			}
		}

		super.doVerticalScroll(refTop, oneTop, twoTop, originSw);
	}

	public TextEditor editor(Role role) {
		return contentArea(role).getEditor();
	}

	public TextEditor editor(Role role, boolean isFillGutter) {
		return contentArea(role).getEditor(isFillGutter);
	}

	protected void fillContextMenu(IMenuManager menuManager) {
	}

	public boolean getCanEditReadOnly() {
		return canEditReadOnly;
	}

	public Color getColor(Delta delta, DeltaPart deltaPart) {
		// The third argument tells DeltaColor whether this delta is the model's selected one, so
		// selected and unselected deltas can differ in color.
		RGB rgb = DeltaColor.getColor(delta, deltaPart, deltaModel().getSelected() == delta);
		return deltaColor().colorFromRgb(rgb);
	}

	/**
	 * With an empty selection the caret offset serves as both start and end of the hit test.
	 */
	public DiffRange getDeltaFromCursor(Role role) {
		if (role == null) {
			throw new NullPointerException("'role' cannot be null");
		}

		ITextViewer viewer = viewer(role);

		Point selection = viewer.getSelectedRange();
		return getHitDelta(viewer, selection.x, selection.x + selection.y);
	}

	public int getDeltaHeight(Role role, DiffRange delta) {
		ITextViewer viewer = viewer(role);
		return TextViewerUtil.positionHeight(viewer, delta.position(role));
	}

	public List<DiffRange> getDeltas() {
		return deltaModel().getDeltas();
	}

	public EditTracker getEditTracker() {
		return editTracker;
	}

	/**
	 * Returns the first delta in model order whose range in this viewer overlaps start..end. If
	 * none overlaps and the caret sits at the very end of the document, the last delta is
	 * returned, unless the document has no lines or its last line is empty. For example, "ab" with
	 * caret 2 yields the last delta, but "ab\n" with caret 3 yields null.
	 */
	public DiffRange getHitDelta(ITextViewer viewer, int start, int end) {
		List<DiffRange> deltas = getDeltas();
		if (deltas.isEmpty()) {
			return null;
		}

		for (Iterator<DiffRange> it = deltas.iterator(); it.hasNext();) {
			DiffRange delta = it.next();
			if (overlaps(delta, viewer, start, end)) {
				return delta;
			}
		}
		if (start == end) {
			IDocument doc = viewer.getDocument();
			if (start == doc.getLength()) {
				try {
					int line = doc.getNumberOfLines();
					if (line == 0 || doc.getLineLength(line -1) == 0) {
						// Document is empty or the last line is empty; in both cases no delta is hit.
						return null;
					}
					return deltas.get(deltas.size() -1);
				} catch (BadLocationException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Hit test by vertical pixel: y is converted into the text widget's coordinates, then visible
	 * deltas are checked against it. On a hit, the delta's pixel band (start in x, height in y) is
	 * written into pixelRange when that argument is not null.
	 */
	public DiffRange getHitDelta(ITextViewer viewer, int y, Point pixelRange) {
		int locationY = viewer.getTextWidget().toControl(0, y).y;
		Point visiblePixelRange = TextViewerUtil.visibleLinePixelRange(viewer);
		// An empty visible range cannot contain a hit.
		if (visiblePixelRange.y == 0) {
			return null;
		}
		int maxVisibleY = visiblePixelRange.x + visiblePixelRange.y;
		int topOffset = viewer.getTopIndexStartOffset();
		List<DiffRange> deltas = deltaModel().getDeltas();

		DeltaSourceViewer sourceViewer = (DeltaSourceViewer) viewer;
		Role role = sourceViewer.role();
		// A viewer whose role is not active in this view matches nothing.
		if (roles().contains(role) == false) {
			return null;
		}

		for (DiffRange delta : deltas) {
			// Deltas marked same are not hit targets, and neither are deltas without a position in
			// this role.
			if (delta.isSame()) {
				continue;
			}
			final Position position = delta.position(role);

			if (position == null) {
				continue;
			}

			// Deltas that end before the first visible line are skipped.
			if (position.offset + position.length < topOffset) {
				continue;
			}

			Point pixelRange1 = TextViewerUtil.linePixelRangeFromPosition(viewer, position);

			int deltaAreaStart = pixelRange1.x;
			int deltaAreaHeight = pixelRange1.y;

			if (deltaAreaStart + deltaAreaHeight < 0) {
				continue;
			}
			if (deltaAreaStart > maxVisibleY) {
				// Checking stops at the first delta that starts below the visible range, so later
				// deltas are not examined.
				break;
			}
			// A delta with no pixel height gets a 10-pixel band centered on its line, so it can
			// still be clicked; a start of 40 becomes the band 35..45.
			if (deltaAreaHeight <= 0) {
				deltaAreaHeight = 10;
				deltaAreaStart -= deltaAreaHeight / 2;
			}
			if (deltaAreaStart <= locationY && locationY <= deltaAreaStart + deltaAreaHeight) {
				if (pixelRange != null) {
					pixelRange.x = deltaAreaStart;
					pixelRange.y = deltaAreaHeight;
				}
				return delta;
			}
		}

		return null;
	}

	public Image getImage() {
		return ImageCache.getImage(ImageConst.PLAIN_TEXT);
	}

	@Override
	public ITextDiffDoc getInput() {
		return (ITextDiffDoc) super.getInput();
	}

	/**
	 * Height of a delta in the virtual space: the largest real height among the active sides. For
	 * example, REF 3, ONE 5 and TWO 2 give 5 in three-way mode, while TWO is ignored in two-way
	 * mode.
	 */
	public int getMaxDeltaHeight(DiffRange delta) {
		int maxHeight = Math.max(
				TextViewerUtil.positionHeight(viewer(Role.REF), delta.position(Role.REF)),
				TextViewerUtil.positionHeight(viewer(Role.ONE), delta.position(Role.ONE)));
		if (isThreeWay()) {
			maxHeight = Math.max(maxHeight, TextViewerUtil.positionHeight(viewer(Role.TWO), delta.position(Role.TWO)));
		}
		return maxHeight;
	}

	/**
	 * Picks the relation of the sash beside the given viewer. In two-way mode, only the REF viewer
	 * with isLeft true, or the ONE viewer with isLeft false, gives REF_ONE. In three-way mode,
	 * orientation HORIZONTAL|VERTICAL counts as top-to-bottom. REF resolves only for pure
	 * HORIZONTAL or pure VERTICAL. ONE resolves only on the left side and TWO only on the right.
	 * Every other combination gives null.
	 */
	public Relation getRelation(ITextViewer viewer, boolean isLeft) {
		if (!isThreeWay()) {
			if ((isLeft && (viewer(Role.REF) == viewer)) || (!isLeft && viewer(Role.ONE) == viewer)) {
				return Relation.REF_ONE;
			}
			return null;
		}

		int orientation = getOrientation();
		boolean isTopToBottom = (orientation == (SWT.HORIZONTAL | SWT.VERTICAL));

		if (viewer(Role.REF) == viewer) {
			if (SWT.HORIZONTAL == orientation || SWT.VERTICAL == orientation) {
				return (isLeft ? Relation.REF_TWO : Relation.ONE_REF);
			}
		} else if (viewer(Role.ONE) == viewer) {
			if (isLeft) {
				return (isTopToBottom ? Relation.ONE_TWO : Relation.ONE_REF);
			}
		} else if (viewer(Role.TWO) == viewer) {
			if (!isLeft) {
				return (isTopToBottom ? Relation.ONE_TWO : Relation.REF_TWO);
			}
		}

		return null;
	}

	@Override
	public int getSashWidth() {
		// A wider sash is used while vertical scrolling is synchronized.
		return isSyncedVScrolling() ? 50 : super.getSashWidth();
	}

	public ISelection getSelection() {
		return new DiffSelection(deltaModel().getSelected());
	}

	public boolean hasDeltas(Set<com.garmedor.Delta> deltaTypes) {
		return deltaModel().hasTrueDiffs();
	}

	public boolean hasNextEdit() {
		return editTracker.hasNextEdit();
	}

	public boolean hasPreviousEdit() {
		return editTracker.hasPreviousEdit();
	}

	@Override
	protected void hookControl(Control control) {
		super.hookControl(control);

		// Listeners go on the scrollable of each role active in the current two-way or three-way
		// mode.
		Set<Role> roles = Relation.roles(isThreeWay());

		for (Role role : roles) {
			Scrollable scrollable = scrollable(role);
			scrollable.addListener(SWT.MouseWheel, new Listener() {

				public void handleEvent(Event event) {
					onMouseWheel(event);
				}
			});
		}

		for (Role role : roles) {
			Scrollable scrollable = scrollable(role);
			scrollable.addListener(SWT.KeyDown, onKey);
			scrollable.addListener(SWT.KeyUp, onKey);
		}
	}

	/**
	 * Detaches from the old input's first diff model and from the dashboard before the superclass
	 * switches input. Listeners and the inline preference are set up only after super.inputChanged
	 * has processed the new input.
	 */
	@Override
	protected void inputChanged(Object input, Object oldInput) {

		if (null != oldInput) {
			IDiffModel model = ((IDiffDoc) oldInput).diffModel(0);
			if (USE_MODEL_EVENTS) {
				((IDeltaNotifier) model).removeDeltaListener(onDelta);
			} else {
				removeDeltaListener(onDelta);
			}
			if (dbCenter != null) {
				dbCenter.disconnect();
			}
		}
		super.inputChanged(input, oldInput);
		if (null != input) {
			doInlineDeltas = preferences().getBoolean(PrefKey.T_DO_INLINE_DELTAS.toString());
			if (USE_MODEL_EVENTS) {
				((IDeltaNotifier) deltaModel()).addDeltaListener(onDelta);
			} else {
				addDeltaListener(onDelta);
			}
			updateEditorFileExtensions((IDiffDoc) input);
		}
		// A relayout happens only when one input replaces another.
		if (null != oldInput && null != input) {
			rootComposite().layout();
		}
		// The dashboard is reconnected even when the new input is null.
		if (dbCenter != null) {
			dbCenter.connect((IMvcModel) input, null);
		}
	}

	/**
	 * Starts navigation from the delta under the caret of the focused viewer, which may be null
	 * when the caret is outside every delta.
	 */
	protected boolean nextDelta(Goto which, boolean doHook, Set<com.garmedor.Delta> deltaTypes) {
		Role role = getFocusRole();
		DiffRange fromDelta = getDeltaFromCursor(role);

		return deltaModel().gotoDelta(which, doHook, deltaTypes, fromDelta);
	}

	public void nextEdit() {
		editTracker.nextEdit();
	}

	/**
	 * A delta occupying deltaStart..deltaEnd matches start..end when deltaStart <= end and start <
	 * deltaEnd. For a delta at offset 10 with length 5, caret 10 hits and caret 15 misses. An
	 * empty delta at 10 is hit by the selection 8..10 but not by caret 10. A delta without a
	 * position in this viewer's role never matches.
	 */
	private boolean overlaps(DiffRange delta, ITextViewer viewer, int start, int end) {
		Position region = delta.position(((DeltaSourceViewer) viewer).role());
		if (region != null) {
			int deltaStart = region.getOffset();
			int deltaEnd = deltaStart + region.getLength();

			if (deltaStart <= end && start < deltaEnd) {
				return true;
			}
		}
		return false;
	}

	public void previousEdit() {
		editTracker.previousEdit();
	}

	public void print(IPrinter printer, IProgressMonitor monitor) {
		TextPrintOp printOp = new TextPrintOp(this, printer, monitor);
		print(printOp);
	}

	/**
	 * Preference-store events are matched against PrefKey, and an unknown key returns false
	 * without reaching the superclass. Other events are matched by property name against the
	 * editor font, URI info and content.
	 */
	@Override
	protected boolean propertyChange(PropertyChangeEvent event) {

		String prop = event.getProperty();
		boolean handled = true;

		Object source = event.getSource();
		if (source instanceof IPreferenceStore) {
			IPreferenceStore store = (IPreferenceStore) source;

			PrefKey key = PrefKey.fromString(prop);
			if (key == null) {
				return false; // Unknown key.
			}

			// Wrap and inline-delta changes alter styling, so the height cache and backgrounds are
			// cleared before all deltas are repainted.
			if (shouldRedrawDeltas(key)) {
				if (prop.equals(PrefKey.T_WRAP_LINES.toString())) {
					boolean wrapLines = store.getBoolean(PrefKey.T_WRAP_LINES.toString());
					for (Role role : roles()) {
						styledText(role).setWordWrap(wrapLines);
					}
				} else if (prop.equals(PrefKey.T_DO_INLINE_DELTAS.toString())) {
					doInlineDeltas = store.getBoolean(PrefKey.T_DO_INLINE_DELTAS.toString());
				}
				clearStyleBackground();
				redrawDeltas(getDeltas(), true);
				return true;
			}

			if(prop.equals(PrefKey.T_BREAK_AT_POSITION_ON.toString())) {
				// The break-at-position setting triggers a new comparison only for compound
				// documents, but the event counts as handled either way.
				if(docType().isCompoundDoc()) {
					compare();
				}
				return true;
			}

			if(prop.equals(PrefKey.T_USE_SINGLE_LINE.toString())) {
				boolean useSingleLine = store.getBoolean(PrefKey.T_USE_SINGLE_LINE.toString());
				setTextSashUseSingleLine(useSingleLine);
				return true;
			}

			if (prop.equals(PrefKey.F_ALLOW_READONLY_EDIT.toString())) {
				canEditReadOnly = false;

				// Editability is re-evaluated for every Role value through the content provider.
				IDiffViewContentProvider cp = (IDiffViewContentProvider) getContentProvider();
				for (Role role : Role.values()) {
					boolean isContentEditable = cp.isContentEditable(getInput(), role);
					contentArea(role).setEditable(isContentEditable);
				}
				return true;
			}

			handled = super.propertyChange(event);

		} else if (prop.equals("com.garmedor.ui.editorFont")) {

			updateFont();

		} else if (prop.equals("URI_INFO")) {

			Object newValue = event.getNewValue();
			// An ERROR value raises an alert for the input's invalid URIs. Any other value
			// refreshes the browse entries and the editor file extensions.
			if ("ERROR".equals(newValue)) {
				IDiffDoc diffDoc = getInput();
				dCtlr.alerts().alertForInvalidUris(diffDoc.uriInfos(), getInput());
			} else {
				updateBrowseEntries();
				updateEditorFileExtensions(getInput());
			}

		} else if(prop.equals("CONTENT")) {
			updateContent();
		} else {
			handled = super.propertyChange(event);
		}

		return handled;
	}

	/**
	 * Controls and rulers are always redrawn; per-character styles are added only while inline
	 * deltas are on.
	 */
	public void redrawDeltas(List<DiffRange> deltas, boolean showBlankDeltas) {

		if (deltas == null) {
			throw new NullPointerException("deltas");
		}

		redrawControls(showBlankDeltas);
		redrawRulers();

		if (doInlineDeltas) {
			for(DiffRange delta : deltas) {
				redrawInlineDelta(delta);
			}
		}
	}

	/**
	 * For each role, builds foreground-only style ranges from the delta's children and applies
	 * them to that role's widget. Zero-length children are skipped because they cover no
	 * characters. Ranges the comparator judges equal are kept once, so the logged combined count
	 * can be below the input count. On non-REF sides where the delta asks to skip painting, the
	 * range keeps the default foreground.
	 */
	public void redrawInlineDelta(DiffRange delta) {
		for (Role role : roles()) {
			StyledText st = styledText(role);
			Set<DiffRange> children = delta.children();
			if (children == null || children.isEmpty()) {
				continue;
			}
			SortedSet<StyleRange> sortedStyleRanges = new TreeSet<StyleRange>(StyleRangeComparator.INSTANCE);
			int skippedZeroLength = 0;
			for (DiffRange child : children) {
				int length = child.length(role);
				if (length == 0) {
					skippedZeroLength++;
					continue;
				}
				Color color = getColor(child, DeltaPart.FG); // Foreground color is used.
				if (role != Role.REF && delta.shouldSkipPaint(role)) {
					color = null;
				}

				Position position = child.position(role);
				StyleRange sr = new StyleRange(position.offset, position.length, null, color);
				sortedStyleRanges.add(sr);
			}

			StyleRange[] styleRanges = sortedStyleRanges.toArray(new StyleRange[sortedStyleRanges.size()]);
			if (LOG.isDebugEnabled()) {
				LOG.debug("redrawInlineDelta input=" + children.size() + ", skipped=" + skippedZeroLength + ", combined=" + styleRanges.length);
			}
			st.replaceStyleRanges(0, 0, styleRanges);
		}
	}

	private void redrawRulers() {
		for (Role role : roles()) {
			editor(role).redrawRuler();
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		// Reconnects the dashboard to the input after the superclass refresh.
		dbCenter.connect(getInput(), null);
	}

	@Override
	public void removeFocusListener(FocusListener focusListener) {
		super.removeFocusListener(focusListener);

		// Uses the three-way role set regardless of the current mode.
		for (Role role : Relation.roles(true))
		{
			contentArea(role).removeFocusListener(focusListener);
		}
	}

	/**
	 * When doSelect is true, a caret outside the delta moves into it. It lands at the delta offset
	 * plus the caret's old column, capped at the length of the delta's first line; column 7 with a
	 * 4-character line lands at offset+4. The tops are then computed from the heights of the
	 * deltas before the target and scrolled so the target sits about half a screen down.
	 */
	public void revealDelta(final DiffRange delta, boolean doSelect) {
		List<DiffRange> deltas = getDeltas();

		if (doSelect) {
			for (Role role : roles()) {
				ITextViewer viewer = viewer(role);
				Position newDeltaPosition = delta.position(role);
				Point currentSelection = viewer.getSelectedRange();
				if (!(newDeltaPosition.offset <= currentSelection.x && currentSelection.x < newDeltaPosition.offset + newDeltaPosition.length)) {
					StyledText st = viewer.getTextWidget();
					StyledTextContent content = st.getContent();
					int offset = Math.min(currentSelection.x - content.getOffsetAtLine(content.getLineAtOffset(currentSelection.x)),
							content.getLine(content.getLineAtOffset(newDeltaPosition.offset)).length());
					st.setCaretOffset(newDeltaPosition.offset + offset);
				}
			}
		}

		int refTop = 0;
		int oneTop = 0;
		int twoTop = 0;

		boolean doSync = isSyncedVScrolling();
		int allPosition = 0;

		// Synced scrolling sums virtual heights once for all viewers; otherwise each role sums its
		// own real heights. For example, preceding virtual heights 3 and 5 give 8 for every
		// viewer.
		for (DiffRange delta2 : deltas) {
			if (delta2 != delta) {
				if(doSync) {
					allPosition += getMaxDeltaHeight(delta2);
				} else {
					refTop += TextViewerUtil.positionHeight(viewer(Role.REF), delta2.position(Role.REF));
					oneTop += TextViewerUtil.positionHeight(viewer(Role.ONE), delta2.position(Role.ONE));
					twoTop += TextViewerUtil.positionHeight(viewer(Role.TWO), delta2.position(Role.TWO));
				}
			} else {
				break;
			}
		}

		if (doSync) {
			refTop = oneTop = twoTop = allPosition;
		}

		int visibleLines = 0;

		ITextViewer viewer = viewer(Role.REF);
		boolean isContinuous = viewer.getTextWidget().getWordWrap();
		// Centering uses pixels with word wrap and lines without, matching what doVerticalScroll
		// expects; with 10 visible lines, a top of 8 becomes 3.
		visibleLines = isContinuous ? TextViewerUtil.visibleLinePixelRange(viewer).y : TextViewerUtil.visibleLineCount(viewer);
		int visibleLinesHalf = visibleLines / 2;
		refTop -= visibleLinesHalf; if (refTop < 0) refTop = 0;
		oneTop -= visibleLinesHalf; if (oneTop < 0) oneTop = 0;
		twoTop -= visibleLinesHalf; if (twoTop < 0) twoTop = 0;

		// A null origin makes doVerticalScroll move every viewer.
		doVerticalScroll(refTop, oneTop, twoTop, null);

		ScrollBar sbCommon = commonScrollBar();
		if (sbCommon != null) {
			sbCommon.setSelection(oneTop);
		}

		for (Role role : roles()) {
			StyledText st = styledText(role);
			if (doSelect) {
				st.showSelection();
			} else {
				// Without selection, each viewer scrolls back to its left edge.
				st.setHorizontalIndex(0);
			}
		}
	}

	protected void scrollOther(Role originRole, Role otherRole, ScrollBar otherScrollBar, int pixel) {
		StyledText st = styledText(otherRole);
		// Horizontal synchronization sets the other widget's pixel offset directly.
		st.setHorizontalPixel(pixel);
	}

	public void setCanEditReadOnly(boolean canEditReadOnly) {
		this.canEditReadOnly = canEditReadOnly;
	}

	private void setTextSashUseSingleLine(boolean useSingleLine) {
		for (Control sash : verticalSashes().values()) {
			((TextSash) sash).setUseSingleLine(useSingleLine);
		}
	}

	public boolean shouldDoInlineDeltas() {
		return doInlineDeltas;
	}

	protected DiffView.Recompare shouldRecompare(IPreferenceStore store, PrefKey prefKey, boolean isThreeWay) {

		// Only the symlink and optimal-differencer keys force a full recompare; every other key
		// returns NONE.
		switch (prefKey) {
		case C_FOLLOW_SYMLINKS: 
		case C_USE_OPTIMAL_DIFFERENCER:
			return Recompare.FULL;

		default:
			return Recompare.NONE;
		}
	}

	private boolean shouldRedrawDeltas(PrefKey prefKey) {

		// True only for the two keys that propertyChange handles by restyling and repainting
		// deltas.
		switch (prefKey) {
		case T_DO_INLINE_DELTAS: 
		case T_WRAP_LINES:
			return true;

		default:
			return false;
		}
	}

	private StyledText styledText(Role role) {
		return viewer(role).getTextWidget();
	}

	/**
	 * Called after originViewer scrolls, and returns while inScrolling is set. In synced mode the
	 * origin's position becomes virtual: the pixel pos with wrap, or its top index otherwise. In
	 * the unwrapped case the result is clamped to 0..total minus visible lines. For example, total
	 * 100, 30 visible lines and a virtual top of 85 give 70.
	 */
	public void syncViewport(ITextViewer originViewer, int pos) {
		if (inScrolling) {
			return;
		}
		int refTop = 0;
		if (isSyncedVScrolling()) {
			StyledText st = originViewer.getTextWidget();
			boolean isContinuous = st.getWordWrap();
			if (isContinuous) {
				refTop = computeVirtualScrollPosition(originViewer, pos);
			} else {
				refTop = computeVirtualScrollPosition(originViewer, originViewer.getTopIndex());
				refTop = Math.min(refTop, computeTotalDeltaHeight() - TextViewerUtil.visibleLineCount(originViewer));
				refTop = Math.max(0, refTop);
			}

			int oneTop = refTop;
			int twoTop = refTop;

			// All viewers receive the same virtual top, and the origin widget is passed so it is
			// not moved again.
			doVerticalScroll(refTop, oneTop, twoTop, st);

			sbCommon.setSelection(refTop);
		}
		if (isSyncedHScrolling()) {
			StyledText st = originViewer.getTextWidget();
			ScrollBar scrollBar = st.getHorizontalBar();
			if (scrollBar != null) {
				// Fires Selection on the origin's horizontal bar so that its selection listeners
				// run again.
				scrollBar.notifyListeners(SWT.Selection, null);
			}
		}
	}

	@Override
	protected void updateColors() {
		super.updateColors();
		// New colors only take effect once the deltas are repainted.
		redrawDeltas(getDeltas(), true);
	}

	/**
	 * Sizes the common scroll bar to the virtual space. The maximum is the total delta height (at
	 * least 1), the page increment is the visible amount, and the thumb is the smaller of the two
	 * (at least 1). For example, total 40 with 60 visible gives thumb 40 and maximum 40. The work
	 * runs later on the UI thread, which is why the control is checked for disposal first.
	 */
	public void updateCommonScrollBar() {
		if (isSyncedVScrolling()) {
			final ITextViewer tviewer = viewer(Role.REF);
			final StyledText st = tviewer.getTextWidget();
			final Control ctl = getControl();
			ctl.getDisplay().asyncExec(new Runnable() {

				public void run() {
					if (ctl.isDisposed()) {
						return;
					}
					int numVisibleLines = 0;
					boolean isContinuous = st.getWordWrap();
					numVisibleLines = isContinuous ? st.getClientArea().height : TextViewerUtil.visibleLineCount(tviewer);
					int totalDeltaHeight = computeTotalDeltaHeight();
					if (totalDeltaHeight < 1) {
						totalDeltaHeight = 1;
					}
					int thumb = numVisibleLines > totalDeltaHeight ? totalDeltaHeight : numVisibleLines;
					if (thumb < 1) {
						thumb = 1;
					}
					sbCommon.setMaximum(totalDeltaHeight);
					sbCommon.setPageIncrement(numVisibleLines);
					sbCommon.setThumb(thumb);
				}
			});
		}
	}

	@Override
	protected void updateContent() {
		super.updateContent();

		for (Role role : roles()) {
			TextDoc textDoc = (TextDoc) doc(role);
			TextContentArea contentArea = contentArea(role);
			// A side is editable only when its document is not a preview and is modifiable;
			// editability is set before the document is handed to the content area.
			boolean editable = !DocType.PREVIEW.equals(textDoc.docType()); 
			editable = editable && textDoc.isModifiable();
			contentArea.setEditable(editable);
			contentArea.setInput(textDoc);
		}
	}

	private void updateEditorFileExtensions(IDiffDoc input) {
		// Roles without a content area are skipped.
		for (Map.Entry<Role, String> entry : input.fileExtensions().entrySet()) {
			TextContentArea contentArea = contentArea(entry.getKey());
			if (contentArea != null) {
				contentArea.getEditor().setFileExtension(entry.getValue());
			}
		}
	}

	private void updateFont() {
		// Applies the JFace font registered under the editor font key to each DeltaSourceViewer of
		// the active roles.
		Font font = JFaceResources.getFont("com.garmedor.ui.editorFont");

		for (Role role : Relation.roles(isThreeWay()))
		{
			ISourceViewer sourceViewer = viewer(role);

			if (sourceViewer instanceof DeltaSourceViewer)
			{
				((DeltaSourceViewer) sourceViewer).setFont(font);
			}
		}
	}

	/**
	 * Other methods cast this result to DeltaSourceViewer to read its role.
	 */
	public ISourceViewer viewer(Role role) {
		return editor(role).sourceViewer();
	}
}
