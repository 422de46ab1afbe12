/*
 * Shows a two- or three-way text comparison as one viewer per role (REF, ONE and, in three-way
 * mode, TWO) and keeps those viewers lined up around the delta list of the input's delta model.
 * Synced vertical scrolling works in a virtual scroll space where each delta is as tall as its
 * tallest side. computeRealScrollPosition and computeVirtualScrollPosition convert between that
 * space and each viewer, doVerticalScroll moves the viewers, and syncViewport feeds user scrolling
 * back in. Model events reach onDelta, which rebuilds folds after the deltas change and reveals or
 * repaints on selection changes. totalDeltaHeight caches the virtual height until
 * clearStyleBackground resets it, and the inherited inScrolling flag keeps scroll moves made by
 * doVerticalScroll from coming back in through syncViewport.
 */
package com.garmedor.text.ui;

import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.text.TextDoc;
import com.garmedor.text.fold.FoldBuildResult;
import com.garmedor.text.fold.FoldPolicy;
import com.garmedor.text.fold.FoldRegionBuilder;
import com.garmedor.text.fold.ui.CompareFoldCoordinator;
import com.garmedor.text.fold.ui.CompareProjectionTexts;
import com.garmedor.text.internal.ui.DeltaSourceViewer;
import com.garmedor.text.internal.ui.DiffSelection;
import com.garmedor.text.internal.ui.EditTracker;
import com.garmedor.text.internal.ui.MergeOverlayArrow;
import com.garmedor.text.internal.ui.StyleRangeUtil;
import com.garmedor.text.internal.ui.TextBirdsEye;
import com.garmedor.text.internal.ui.TextContentArea;
import com.garmedor.text.internal.ui.TextDashboardCenter;
import com.garmedor.text.internal.ui.TextDeltaModelListener;
import com.garmedor.text.internal.ui.TextInlineDiffExpandable;
import com.garmedor.text.internal.ui.TextMargin;
import com.garmedor.text.internal.ui.TextPrintOp;
import com.garmedor.text.internal.ui.TextSash;
import com.garmedor.text.internal.ui.TextViewLayout;
import com.garmedor.text.internal.ui.TextViewerUtil;
import com.garmedor.text.internal.ui.ViewerCoords;
import com.garmedor.text.internal.ui.editor.TextEditor;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaModelListener;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.DeltaViewLayout;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.IDeltaViewContentProvider;
import com.garmedor.ui.IEditIterator;
import com.garmedor.ui.Margin;
import com.garmedor.ui.Sash;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.ui.Direction;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.Const;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Besides the base view behaviour, it iterates user edits through the EditTracker and prints
 * through TextPrintOp.
 */
public class TextDeltaView extends DeltaView implements IEditIterator, IPrintable {

    static final Logger LOG = LoggerFactory.getLogger(TextDeltaView.class.getName());
    
    private static final boolean TRACE = false;
    
    
    /**
     * Set through setCanEditReadOnly. propertyChange resets it to false when the
     * F_ALLOW_READONLY_EDIT preference changes.
     */
    private boolean canEditReadOnly;
    /**
     * Built by createDashboardCenter. It is connected to each new input in inputChanged and
     * refresh, and disconnected from the old one.
     */
    private TextDashboardCenter dbCenter;
    /**
     * Parent of expInspector. It stays hidden from createInspectorStrip until connectInspector
     * shows it for a document that is not a PREVIEW.
     */
    private Composite cmpInspectorStrip;
    private TextInlineDiffExpandable expInspector;
    /**
     * rebuildFolds gives it each role's ProjectionViewer and the fold regions. Its fold-state
     * listener, set in the constructor, calls onUserFoldStateChanged.
     */
    private final CompareFoldCoordinator foldCoordinator = new CompareFoldCoordinator();
    /**
     * Read from the T_DO_INLINE_DELTAS preference when an input arrives and again when that
     * preference changes. redrawDeltas paints inline child ranges only while it is true.
     */
    private boolean doInlineDeltas;
    /**
     * Backs hasNextEdit, nextEdit, hasPreviousEdit and previousEdit. dispose releases it.
     */
    private final EditTracker editTracker = new EditTracker();
    /**
     * Filled by createMergeArrow. onKey forwards modifier key events to these arrows, and dispose
     * disposes them and empties the list.
     */
    private final List<MergeOverlayArrow> mergeArrows = new ArrayList<>(2);
    /**
     * inputChanged attaches this listener to the delta model of the new input and detaches it from
     * the old one. dispose removes it from the current model.
     */
    private final IDeltaListener onDelta = new IDeltaListener() {
        
        // Forwards to fireDeltasChanged, which also rebuilds the folds, only when model events are
        // in use.
        public void deltasChanged() {
            if (USE_MODEL_EVENTS) {
                fireDeltasChanged();
            }
        }
        
        // The selection event is always passed on first. With reveal, the carets and scroll
        // positions move to the model's selected delta; without it, only deltas and content areas
        // repaint, so that getColor's selected colouring follows the new selection.
        public void selectionChanged(boolean reveal) {
            
            fireDeltaSelectionChanged(reveal);
            if (reveal) {
                
                revealDelta(deltaModel().getSelected(), true);
            } else {
                
                redrawDeltas(getDeltas(), true);
                redrawContentAreas();
            }
        }
        
    };
    
    
    /**
     * Forwards key presses and releases that carry MOD1 or MOD2 to each merge arrow, so the arrows
     * can react to modifier keys while a text widget has focus.
     */
    final Listener onKey = new Listener() {

        @Override
        public void handleEvent(Event event) {
            
            // A key event with neither modifier is left to the text widget alone.
            if (!KeyUtil.hasKey(event, SWT.MOD1) && !KeyUtil.hasKey(event, SWT.MOD2)) {
                
                return;
            }
            
            for (MergeOverlayArrow arrow : mergeArrows) {
                // Once any listener has cleared doit, the remaining arrows get no event.
                if (!event.doit) {
                    
                    break;
                }
                // The arrow that sent the event is skipped so it does not get its own event again,
                // and so are null, disposed or hidden arrows.
                if (arrow == event.widget ||
                    arrow == null ||
                    arrow.isDisposed() ||
                    !arrow.isVisible()) {
                    
                    continue;
                }
                
                // Each arrow gets its own translated event. Its doit result is copied back so that
                // a veto from an arrow also cancels the original event.
                Event overlayEvent = ControlUtil.translateEvent(event, arrow);
                arrow.notifyListeners(event.type, overlayEvent);
                event.doit = overlayEvent.doit;
            }
        }
    };

    /**
     * Cache for computeTotalDeltaHeight(); -1 means it is not computed yet. clearStyleBackground
     * resets it to -1, because wrapping changes row heights.
     */
    private int totalDeltaHeight = -1;
    
    
    /**
     * Chooses where onDelta is registered: on the model's IDeltaNotifier when true, or through the
     * view's own addDeltaListener when false. inputChanged and deltasChanged test it in the same
     * way.
     */
    private boolean USE_MODEL_EVENTS = true;

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        
    }



    /**
     * Same as the three-argument constructor with style SWT.NONE.
     */
    public TextDeltaView(Composite parent, int viewIx) {
        this(parent, SWT.NONE, viewIx);
    }
    
    
    public TextDeltaView(Composite parent, int style, int viewIx) {
        super(parent, style, viewIx);
        
        // Fold changes the user makes in a projection viewer come back through
        // onUserFoldStateChanged, which repaints the editors.
        foldCoordinator.setFoldStateChangedListener(this::onUserFoldStateChanged);
        
        if (LOG.isInfoEnabled()) {
            LOG.info("C-tor: " + TextDeltaView.class.getSimpleName());
        }
    }



    /**
     * Focus listeners go to each content area, where focus actually lands, rather than to the
     * view's own control.
     */
    public void addFocusListener(FocusListener listener) {
        for (Control area : contentAreas().values()) {
            area.addFocusListener(listener);
        }
    }
    
    @Override
    public TextBirdsEye birdsEye() {
        return (TextBirdsEye) super.birdsEye();
    }

    public void clearStyleBackground() {
        
        // The height cache is reset here as well, so the next computeTotalDeltaHeight() call
        // measures the ranges again after a wrap or inline-delta preference change.
        totalDeltaHeight = -1;
        for (Role role : roles()) {
            StyleRangeUtil.clearStyleBackground(styledText(role));
        }
    }
    
    /**
     * Given a scroll position in the virtual reference text buffer, computes
     * the corresponding scroll position in the given real role text buffer.
     * 
     * This routine uses {@link #computeTotalDeltaHeight()} to determine the total
     * accomodated delta height.
     */
    private int computeRealScrollPosition(ITextViewer tViewer, int virtualPos) {
        
        // Walks the deltas in list order. It adds up each delta's virtual height
        // (getMaxDeltaHeight) and its real height in this viewer until the virtual position falls
        // inside a delta, then scales the offset inside that delta. Example: real heights 3 and 2,
        // virtual heights 5 and 2, virtualPos 4 lies in the first range 0..5, so the factor is 3/5
        // and the result is (int) 2.4 = 2. A virtualPos of 6 lands in the second range at real 3 +
        // 1 = 4.
        List<DiffRange> deltas = getDeltas();
        // Without synced scrolling, or with no deltas, there is nothing to stretch, so virtual and
        // real positions are the same.
        if (!isSyncedVScrolling() || deltas.isEmpty()) {
            return virtualPos;
        }
        
        // The cast needs every viewer passed in to be a DeltaSourceViewer, which supplies the role
        // used to pick each delta's side.
        DeltaSourceViewer dsViewer = (DeltaSourceViewer) tViewer;
        int realPos = 0;
        int _virtualPos = 0;
        for (DiffRange delta : deltas) {
            Position pos = delta.position(dsViewer.role());
            int realHeight = TextViewerUtil.positionHeight(tViewer, pos);
            int virtualHeight = getMaxDeltaHeight(delta);
            if (virtualPos < _virtualPos + virtualHeight) {
                
                int realDiffPosFillup;
                
                // A delta that is empty on one side has a real or virtual height of 0. Such a
                // delta maps to its start, and no division by zero is possible.
                if (realHeight > 0 && virtualHeight > 0) {
                    double factor = (double) realHeight / virtualHeight;
                    realDiffPosFillup = (int) ((virtualPos - _virtualPos) * factor);
                    assert realDiffPosFillup >= 0;
                } else {
                    realDiffPosFillup = 0;
                }
                return realPos + realDiffPosFillup;
            } else {
                realPos += realHeight;
                _virtualPos += virtualHeight;
            }
        }
        
        // A position past the last delta clamps to the sum of all real heights.
        return realPos;
    }
    
    
    /**
     * Sums getMaxDeltaHeight over every delta and caches the total until clearStyleBackground
     * resets it. doVerticalScroll, syncViewport and updateCommonScrollBar use it as the size of
     * the virtual scroll space. Example: deltas with heights (REF 3, ONE 5) and (REF 2, ONE 1)
     * give 5 + 2 = 7.
     */
    public int computeTotalDeltaHeight() {
        
        if (totalDeltaHeight == -1) {
            List<DiffRange> deltas = getDeltas();
            totalDeltaHeight = 0;
            for (DiffRange delta : deltas) {
                
                totalDeltaHeight += getMaxDeltaHeight(delta);
            }
        }
        
        // At debug level the caller's stack is logged as text, one frame per line and cut to its
        // first 300 characters.
        if (LOG.isDebugEnabled()) {
            String stack = Arrays.asList(new Exception().getStackTrace()).toString()
                    .replace(", ", Const.LINE_ENDING);
            stack = stack.substring(0, 300);
            LOG.debug("totalDeltaHeight=" + totalDeltaHeight + Const.LINE_ENDING + "computeTotalDeltaHeight: " + stack);
        }
        
        return totalDeltaHeight;
    }
    
    /**
     * Computes the height of all changes in one, including unified lines of same
     * content.
     */
    public int computeTotalDeltaHeight(Role role) {
        
        List<DiffRange> deltas = getDeltas();
        
        // Starts at 1 and adds the y component of each delta's line index range in this role's
        // viewer. Example: two deltas with y values 3 and 4 give 8.
        int height = 1;
        for (DiffRange delta : deltas) {
            
            height += TextViewerUtil.lineIndexRangeFromPosition(viewer(role), delta.position(role)).y;
        }
        
        return height;
    }
    
    
    /**
     * Given a scroll position in a real role text buffer, computes the virtual
     * position of the corresponding line in the reference text buffer.
     * 
     * This routines uses {@link #computeTotalDeltaHeight()} to determine the total
     * accomodated delta height.
     */
    private int computeVirtualScrollPosition(ITextViewer tViewer, int realPos) {
        
        // The inverse walk of computeRealScrollPosition. Real heights in this viewer are added up
        // until the real position falls inside a delta, and the offset inside it is scaled by
        // virtual/real. Example: real heights 3 and 2, virtual heights 5 and 2; realPos 2 gives
        // (int) (2 × 5/3) = 3, and realPos 4 passes the first delta (virtual 5) and adds 1 × 2/2 =
        // 1, giving 6.
        List<DiffRange> deltas = getDeltas();
        if (!isSyncedVScrolling() || deltas.isEmpty()) {
            return realPos;
        }
        
        DeltaSourceViewer dsViewer = (DeltaSourceViewer) tViewer;
        int virtualPos = 0;
        int _realPos = 0;
        for (DiffRange delta : deltas) {
            Position pos = delta.position(dsViewer.role());
            int realHeight = TextViewerUtil.positionHeight(tViewer, pos);
            int virtualHeight = getMaxDeltaHeight(delta);
            if (realPos < _realPos + realHeight) {
                
                realPos -= _realPos;
                
                // When either height of the delta containing the position is 0, the position maps
                // to the delta's start.
                if (realHeight > 0 && virtualHeight > 0) {
                    double factor = (double) virtualHeight / realHeight;
                    realPos = (int) (realPos * factor);
                } else {
                    realPos = 0;
                }
                
                return virtualPos + realPos;
            } else {
                virtualPos += virtualHeight;
                _realPos += realHeight;
            }
        }
        
        return virtualPos;
    }
    
        

    /**
     * The cast holds because createContentArea builds TextContentArea instances.
     */
    @Override
    public TextContentArea contentArea(Role role) {
        return (TextContentArea) super.contentArea(role);
    }
    
    
    /**
     * The cast holds because createController builds a TextDeltaController.
     */
    @Override
    public TextDeltaController controller() {
        return (TextDeltaController) super.controller();
    }

    protected void createBirdsEye(Composite parent) {
        // Stored in the inherited birdsEye field, which birdsEye() casts back to TextBirdsEye.
        birdsEye = new TextBirdsEye(parent, this);
    }

    @Override
    protected TextContentArea createContentArea(Composite parent, Role role) {
        return new TextContentArea(parent, SWT.NONE, this, role);
    }

    @Override
    protected void createControl() {
        // The inspector strip is added to the root only after the base controls exist. The root is
        // then laid out again so the strip gets its space.
        super.createControl();
        createInspectorStrip();
        rootComposite().layout();
    }

    private void createInspectorStrip() {
        // A one-column grid with no margins, which holds just the inline-diff expandable. It
        // starts hidden.
        cmpInspectorStrip = new Composite(rootComposite(), SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        cmpInspectorStrip.setLayout(layout);
        expInspector = new TextInlineDiffExpandable(cmpInspectorStrip, this);
        cmpInspectorStrip.setVisible(false);
    }
    
    
    private void connectInspector(IMvcModel model, IMvcController controller) {
        // Does nothing until createInspectorStrip has run, or after the strip is disposed.
        if (expInspector == null || cmpInspectorStrip == null || cmpInspectorStrip.isDisposed()) {
            return;
        }
        // PREVIEW documents never show the inspector.
        if (docType() == DocType.PREVIEW) {
            cmpInspectorStrip.setVisible(false);
            return;
        }
        // The expandable is detached from any earlier input before it is bound to this one.
        // inputChanged and refresh can both call this for the same document.
        expInspector.disconnect();
        cmpInspectorStrip.setVisible(true);
        expInspector.connect(model, controller);
        // layout(true) lets the root give space to the strip that was just shown.
        rootComposite().layout(true);
    }
    
    
    private void disconnectInspector() {
        if (expInspector != null) {
            expInspector.disconnect();
        }
    }
    
    
    public Composite inspectorStrip() {
        return cmpInspectorStrip;
    }
    
    
    /**
     * TextViewLayout arranges the text content areas, margins and sashes of this view.
     */
    protected DeltaViewLayout createLayout() {
        return new TextViewLayout(this);
    }

    @Override
    protected TextDeltaController createController() {
        return new TextDeltaController();
    }
    
    
    protected Composite createDashboardCenter() {
        // The reference is kept so that inputChanged and refresh can connect it to the current
        // document.
        dbCenter = new TextDashboardCenter(dashboard(), SWT.NONE, this);
        return dbCenter;
    }

    protected DeltaModelListener createDeltaModelListener() {
        return new TextDeltaModelListener(this);
    }

    protected Margin createMargin(Composite parent, Role role) {
        return new TextMargin(parent, this, role);
    }
    
    
    public void createMergeArrow(ITextViewer viewer, Composite parent,
                                 int x, int width, boolean leftToRight) {
        // Arrows are kept in mergeArrows so that onKey can reach them and dispose can release
        // them.
        mergeArrows.add(new MergeOverlayArrow(this, viewer, parent, SWT.NONE, 
                                              x, width, leftToRight));
    }

    protected Sash createVerticalSash(Composite parent, Relation relation, boolean first) {
        
        // Each vertical sash is a TextSash spanning the relation's roles with a horizontal
        // direction. setTextSashUseSingleLine relies on that type when it casts.
        return new TextSash(parent, this, relation.toSet(), EnumSet.of(Direction.HORIZONTAL), first, null);
    }
    
    
    @Override
    protected void createVerticalSashes(Composite parent) {
        super.createVerticalSashes(parent);
        
        // Applies the single-line preference as soon as the sashes exist. Later changes arrive
        // through propertyChange.
        setTextSashUseSingleLine(preferences().getBoolean(PrefKey.T_USE_SINGLE_LINE.toString()));
    }
    
    @Override
    public ITextDeltaModel deltaModel() {
        return (ITextDeltaModel) super.deltaModel();
    }
    
    @Override
    public void dispose() {
        
        ((IDeltaNotifier) deltaModel()).removeDeltaListener(onDelta);
        // The delta listener is removed before the widgets it repaints are disposed. The fold
        // coordinator and edit tracker are released next.
        foldCoordinator.dispose();
        editTracker.dispose();
        
        for (Control arrow : mergeArrows) {
            arrow.dispose();
        }
        // The list is emptied after disposal, so onKey finds no arrows once the view is gone.
        mergeArrows.clear();
        
        if (uriBoss != null) {
            uriBoss.dispose();
            uriBoss = null;
        }
        
        // Each content area first drops the shared traverse listener and is then disposed. The
        // field is set to null only after every area has let go of it.
        for (ContentArea area : contentAreas().values()) {
            area.removeTraverseListener(onTraverse);
            area.dispose();
        }
        onTraverse = null;
        super.dispose();
    }

    @Override
    protected void doVerticalScroll(int pos0, int pos1, int pos2, Control ctlExclude) {
        
        
        // sync is the offset below the top at which the viewers are aligned. It is the remaining
        // virtual height below pos2, clamped to between 0 and half the visible height. Example:
        // total 100, pos2 90 and 20 visible rows give sync 10, while pos2 95 gives 5, so near the
        // end the alignment point moves toward the top edge.
        int sync = 0;
        boolean syncVScroll = isSyncedVScrolling(); 
        if (syncVScroll) {
            
            sync = computeTotalDeltaHeight() - pos2;
            if (sync < 0) {
                sync = 0;
            }
            
            ITextViewer tViewer = viewer(Role.REF);
            StyledText stText = tViewer.getTextWidget();
            // Half of the pixel client height when wrapping, otherwise half of the visible line
            // count. Each unit matches how that viewer is scrolled below.
            int height = stText.getWordWrap() ?
                stText.getClientArea().height : TextViewerUtil.visibleLineCount(tViewer);
            height /= 2;
            if (sync > height) {
                
                sync = height;
            }
        }
        
        // Viewers move when scrolling is synced, or when no control is excluded, as with
        // programmatic scrolls such as revealDelta. An unsynced user scroll of one viewer leaves
        // the others where they are.
        if (syncVScroll || ctlExclude == null) {
            
            
            // Indexed by role.toInt(), so each role reads the virtual position passed for it.
            int[] vpos = {pos0, pos1, pos2};
            
            // While the flag is set, syncViewport ignores the scroll events caused by the
            // setTopPixel and setTopIndex calls below. The finally block clears it even if a
            // viewer throws.
            inScrolling = true;
            try {
                
                for (Role role : roles()) {
                    ITextViewer tViewer = viewer(role);
                    StyledText stText = tViewer.getTextWidget();
                    // The excluded widget is the one the user scrolled, and it is already in
                    // place.
                    if (ctlExclude == stText) {
                        continue;
                    }
                        
                    // The point sync units below the virtual top is mapped into this viewer and
                    // then shifted back up by sync. The viewers therefore line up at that point
                    // and not at their top edges.
                    int realPos = computeRealScrollPosition(tViewer, vpos[role.toInt()] + sync);
                    int top = realPos - sync;
                    if (top < 0) {
                        top = 0;
                    }
                    
                    // Wrapped text is scrolled by pixel, unwrapped text by model line index, which
                    // the viewer maps to the widget line itself when folding hides lines.
                    if (stText.getWordWrap()) {
                        stText.setTopPixel(top);
                    } else {
                        tViewer.setTopIndex(top);
                    }
                }
            } finally {
                inScrolling = false;
            }
        }
        
        super.doVerticalScroll(pos0, pos1, pos2, ctlExclude);
    }

    
    /**
     * Every role-based helper, viewer() included, goes through the content area's editor.
     */
    public TextEditor editor(Role role) {
        return contentArea(role).getEditor();
    }



    protected void fillContextMenu(IMenuManager manager) {
        
        
    }



    public boolean getCanEditReadOnly() {
        return this.canEditReadOnly;
    }



    public Color getColor(Delta delta, DeltaPart dPart) {
        
        // Identity comparison with the model's selected delta chooses the selected variant of the
        // colour. deltaColor() turns the RGB into an SWT Color.
        boolean selected = (deltaModel().getSelected() == delta);
        RGB rgb = DeltaColor.getColor(delta, dPart, selected);
        return deltaColor().colorFromRgb(rgb);
    }

    
    /**
     * Given a role, determines the delta for the selection of the
     * role's caret.
     * @param role Role to be checked.
     * @return The hit entity, or null for none.
     */
    public DiffRange getDeltaFromCursor(Role role) {
        
        if (role == null) {
            throw new NullPointerException("'role' cannot be null");
        }
        
        ITextViewer tViewer = viewer(role);
        // x is the caret or selection start and y the selection length in model offsets. A plain
        // caret has length 0.
        Point ptRange = tViewer.getSelectedRange();
        // A caret at the offset of a delta that is empty in this role is in that delta, which
        // getHitDelta would pass over for the range after it.
        for (DiffRange delta : getDeltas()) {
            if (ptRange.y == 0 && !delta.isSame() && delta.length(role) == 0
                    && delta.offset(role) == ptRange.x) {
                return delta;
            }
        }
        // With a selection, the whole range from its start to its end is tested for overlap.
        return getHitDelta(tViewer, ptRange.x, ptRange.x + ptRange.y);
    }

    
        
    /**
     * Retrieves the height of the given delta entity.
     * @param delta The change whose height is requested.
     * @return Height of the delta.
     */
    public int getDeltaHeight(Role role, DiffRange delta) {
        // The height that TextViewerUtil measures for the delta's position in that role's viewer.
        return TextViewerUtil.positionHeight(viewer(role), delta.position(role));
    }



    /**
     * The scroll mappings, revealDelta and getHitDelta walk this list in order and assume it
     * follows the text from top to bottom.
     */
    public List<DiffRange> getDeltas() {
        return deltaModel().getDeltas();
    }
    
    public EditTracker getEditTracker() {
        return this.editTracker;
    }

    /**
     * Given a text range, as expressed by the given parameters, determines
     * the hit diff, unless none. 
     * @param tViewer viewer holding the range.
     * @param rangeStart Starting offset position of the range. 
     * @param rangeEnd Ending offset position of the range.
     * @return The hit delta, or null if none is hit.
     */
    public DiffRange getHitDelta(ITextViewer tViewer, int rangeStart, int rangeEnd) {
        
        // Returns the first delta in list order that overlaps the range, using the rules in
        // overlaps.
        List<DiffRange> deltas = getDeltas();
        if (deltas.isEmpty()) {
            return null;
        }
        
        for (DiffRange delta : deltas) {
            if (overlaps(delta, tViewer, rangeStart, rangeEnd)) {
                
                return delta;
            }
        }
        
        // An empty range at the very end of the document is hit by no delta, because overlaps
        // needs start to be below the delta's end.
        if (rangeStart == rangeEnd) {
            
            IDocument doc = tViewer.getDocument(); 
            if (rangeStart == doc.getLength()) {
                
                int lineCount = doc.getNumberOfLines();
                try {
                    
                    // If the document ends with an empty last line, the caret is past the final
                    // line and no delta is returned.
                    if (lineCount == 0 || doc.getLineLength(lineCount - 1) == 0) {
                        
                        return null;
                    }
                    
                    
                    // Otherwise the caret on the last text line counts as inside the last delta of
                    // the list, whatever kind that delta is.
                    return deltas.get(deltas.size() - 1);
                    
                } catch (BadLocationException e) {
                    
                    return null;
                }
            }
        }
        
        return null;
    }

    
    
    /**
     * Given a vertical position in pixel coordinates, determines the hit diff,
     * unless none.
     * @param tViewer Viewer to be parsed.
     * @param yMouse y position of the mouse in one of the text view's buffers.
     * @param yDelta If non-null, y position and height of the delta will be returned. 
     * @return Diff entry, or null if none is hit.
     */
    public DiffRange getHitDelta(ITextViewer tViewer, int yMouse, Point yDelta) {

        StyledText stText = tViewer.getTextWidget();
        // yMouse arrives in display coordinates and is converted into the text widget's
        // coordinates before it is compared with line pixel ranges.
        yMouse = stText.toControl(0, yMouse).y;
        
        Point rgVisible = TextViewerUtil.visibleLinePixelRange(tViewer);
        if (rgVisible.y == 0) {
            return null;
        }
        // The bottom of the visible area, used to stop the scan. Deltas are assumed to be ordered,
        // so nothing after the first delta below it can be visible.
        int hVisible = rgVisible.x + rgVisible.y;
        int topOffset = tViewer.getTopIndexStartOffset();
        
        List<DiffRange> deltas = deltaModel().getDeltas();
        Role role = ((DeltaSourceViewer) tViewer).role();
        // A viewer whose role is not among the active roles, for example TWO in a two-way compare,
        // never hits anything.
        if (!roles().contains(role)) {
            return null;
        }

        for (DiffRange delta : deltas) {
            
            // Unchanged ranges, and ranges with no position on this side, cannot be hit.
            if (delta.isSame()) {
                continue;
            }
            Position pos = delta.position(role);
            if (pos == null) {
                continue;
            }
            // Deltas ending before the first visible line are skipped.
            if (pos.offset + pos.length < topOffset) {
                continue;
            }
            
            
            // x is the top pixel of the delta's lines and y their height. Ranges lying entirely
            // above the widget are skipped.
            Point lnRange = TextViewerUtil.linePixelRangeFromPosition(tViewer, pos);
            int y = lnRange.x;
            int h = lnRange.y;
            if (y + h < 0) {
                continue;
            }
            
            if (y > hVisible) {
                
                break;
            }
            // Empty deltas get a small hit area centered on their position.
            if (h <= 0) {
                // Example: an empty delta at y 100 becomes the hit band 95..105.
                int hArrow = 10;
                y -= hArrow / 2;
                h = hArrow;
            }
            if ((y <= yMouse) && (yMouse <= y + h)) {
                // The optional out parameter receives the hit band: its top in x and its height in
                // y.
                if (yDelta != null) {
                    yDelta.x = y;
                    yDelta.y = h;
                }
                
                return delta;
            }
        }
        return null;
    }

    
    public Image getImage() {
        return ImageCache.getImage(ImageConst.PLAIN_TEXT());
    }
    
    @Override
    public ITextDeltaDoc getInput() {
        return (ITextDeltaDoc) super.getInput();
    }

    
    /**
     * Determines the largest height the given delta takes up in any of the
     * viewers.
     * @param delta diff entity in focus.
     * @return Largest height for the given change.
     */
    public int getMaxDeltaHeight(DiffRange delta) {
        
        // The virtual height of a delta in synced scrolling. Example: REF 3 and ONE 5 give 5, and
        // TWO is counted only in three-way mode.
        int height0 = TextViewerUtil.positionHeight(viewer(Role.REF), delta.position(Role.REF));
        int height1 = TextViewerUtil.positionHeight(viewer(Role.ONE), delta.position(Role.ONE));
        int height = Math.max(height0, height1);
        
        if (isThreeWay()) {
            
            int height2 = TextViewerUtil.positionHeight(viewer(Role.TWO), delta.position(Role.TWO));
            height = Math.max(height, height2);
        }
        
        return height;
    }

    public Relation getRelation(ITextViewer viewer, boolean first) {
        
        // Maps a viewer and side to the relation its sash stands for, with first meaning the sash
        // before the viewer. In two-way mode only REF with first, or ONE without first, give
        // REF_ONE.
        if (!isThreeWay()) {
            
            if ((first && viewer(Role.REF) == viewer) ||
                (!first && viewer(Role.ONE) == viewer)) {
                
                return Relation.REF_ONE;
            }
            
        } else {
            
            int orientation = getOrientation();
            
            // Mixed means both the HORIZONTAL and VERTICAL bits are set. In that case REF has no
            // sash relation, and ONE and TWO face each other as ONE_TWO.
            boolean mixed = (orientation == (SWT.HORIZONTAL | SWT.VERTICAL));
            
            if (viewer(Role.REF) == viewer) {
                
                // With a pure orientation, REF's first sash relates it to TWO and its other sash
                // to ONE.
                if ((SWT.HORIZONTAL == orientation) ||
                    (SWT.VERTICAL == orientation)) {
                    
                    return first ? Relation.REF_TWO : Relation.ONE_REF;
                }
                
            } else if (viewer(Role.ONE) == viewer) {
                
                if (first) {
                    
                    return mixed ? Relation.ONE_TWO : Relation.ONE_REF;
                }
                
            } else if (viewer(Role.TWO) == viewer) {
                
                if (!first) {
                    
                    return mixed ? Relation.ONE_TWO : Relation.REF_TWO;
                }
            }
        }
        
        // Every viewer and side not matched above has no relation.
        return null;
    }

    
    
    @Override
    public int getSashWidth() {
        // Synced vertical scrolling uses a fixed sash width of 50.
        return isSyncedVScrolling() ?
                50 : super.getSashWidth();
    }



    public ISelection getSelection() {
        
        // Wraps the model's selected delta, which may be null, for selection consumers.
        return new DiffSelection(deltaModel().getSelected());
    }



    public boolean hasDeltas(Set<com.garmedor.Delta> deltas) {
        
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
        // Every active role's scrollable gets its own mouse-wheel listener that calls
        // onMouseWheel. All of them share the onKey listener for key presses and releases.
        super.hookControl(control);

        Set<Role> roles = Relation.roles(isThreeWay());

        for (Role role : roles) {
            scrollable(role).addListener(SWT.MouseWheel, new Listener() {
                
                @Override
                public void handleEvent(Event event) {
                    TextDeltaView.this.onMouseWheel(event);
                }
            });
        }
        
        for (Role role : roles) {
            Scrollable scrollable = scrollable(role);
            scrollable.addListener(SWT.KeyDown, onKey);
            scrollable.addListener(SWT.KeyUp, onKey);
        }
    }



    @Override
    protected void inputChanged(Object newDoc, Object oldDoc) {
        
        // Detaching uses the old document's first diff model, because that is where onDelta was
        // registered. The dashboard, inspector and fold coordinator also let go of the old input
        // before the base class swaps documents.
        if (oldDoc != null) {
            
            IDeltaModel dModel = ((IDeltaDoc) oldDoc).diffModel(0);
            if (USE_MODEL_EVENTS) {
                
                ((IDeltaNotifier) dModel).removeDeltaListener(onDelta);
            } else {
                
                removeDeltaListener(onDelta);
            }
            if (dbCenter != null) {
                dbCenter.disconnect();
            }
            disconnectInspector();
            foldCoordinator.clear();
        }
        
        // The base class installs the new input. After this call deltaModel() refers to the new
        // document.
        super.inputChanged(newDoc, oldDoc);
            
        if (newDoc != null) {
            
            // The inline-delta preference is read again for each new input before the model
            // listener is attached.
            doInlineDeltas = preferences().getBoolean(PrefKey.T_DO_INLINE_DELTAS.toString());
            if (USE_MODEL_EVENTS) {
                
                ((IDeltaNotifier) deltaModel()).addDeltaListener(onDelta);
            } else {
                
                addDeltaListener(onDelta);
            }
            // Editors receive the file extension of each role's document.
            updateEditorFileExtensions((IDeltaDoc) newDoc);
        }
        
        // A relayout is needed only when one input replaces another.
        if (oldDoc != null && newDoc != null) {
            rootComposite().layout();
        }
        if (dbCenter != null) {
            // The dashboard is connected even when newDoc is null, and receives null then.
            dbCenter.connect((IMvcModel) newDoc, null);
        }
        if (newDoc != null && expInspector != null) {
            connectInspector((IMvcModel) newDoc, null);
            
        }
    }
    

    protected boolean nextDelta(Goto go, boolean queryOnly, Set<com.garmedor.Delta> deltas) {
        // The pivot is the delta at the focused viewer's caret, or null when the caret is in no
        // delta. gotoDelta then moves or, with queryOnly, only reports.
        Role role = getFocusRole();
        DiffRange dPivot = getDeltaFromCursor(role);
        return deltaModel().gotoDelta(go, queryOnly, deltas, dPivot);
    }



    public void nextEdit() {
        this.editTracker.nextEdit();
    }
    
    
    /**
     * Determines whether the given range and the entity's range overlap.
     * @param delta The delta to be checked.
     * @param tViewer Viewer whose role determines the delta's position.
     * @param start Range start.
     * @param end Range end.
     * @return True if the ranges overlap for the given role, false otherwise.
     */
    private boolean overlaps(DiffRange delta, ITextViewer tViewer, int start, int end) {

        // The delta's range is half-open on its own end but inclusive at the range end. Example: a
        // delta at 10 with length 5 covers [10, 15); a caret at 10 hits, a caret at 15 misses, and
        // the range 5..10 hits. An empty delta at 10 is never hit by a caret at 10, so
        // getDeltaFromCursor handles that case first.
        Position pos = delta.position(((DeltaSourceViewer) tViewer).role());
        if (pos != null) {
            
            int dStart = pos.getOffset();
            int dEnd = dStart + pos.getLength();

            if (dStart <= end && start < dEnd) {
                return true;
            }
        }

        return false;
    }
    
    public void previousEdit() {
        this.editTracker.previousEdit();
    }
    
    public void print(IPrinter printer, IProgressMonitor pm) {
        
        // Printing runs as a TextPrintOp over this view.
        print(new TextPrintOp(this, printer, pm));
    }

    @Override
    protected boolean propertyChange(PropertyChangeEvent e) {
        
        // Returns whether the event was handled here. Events from the preference store with an
        // unknown key return false without reaching the base class.
        String prop = e.getProperty();
        boolean consumed = true;
        
        Object source = e.getSource();
        if (source instanceof IPreferenceStore) {
            IPreferenceStore prefs = (IPreferenceStore) source;
            PrefKey prefKey = PrefKey.fromString(prop);
            if (prefKey == null) {
                return false;
            }
            
            // Wrapping or inline-delta changes are applied first. Backgrounds are then cleared,
            // which also drops the height cache, and all deltas are repainted.
            if (shouldRedrawDeltas(prefKey)) {
                
                if (prop.equals(PrefKey.T_WRAP_LINES.toString())) {
                    
                    boolean wrapLines = prefs.getBoolean(PrefKey.T_WRAP_LINES.toString());
                    for (Role role : roles()) {
                        styledText(role).setWordWrap(wrapLines);
                    }
                } else if (prop.equals(PrefKey.T_DO_INLINE_DELTAS.toString())) {
                    
                    doInlineDeltas = prefs.getBoolean(PrefKey.T_DO_INLINE_DELTAS.toString());
                }
                
                clearStyleBackground();
                redrawDeltas(getDeltas(), true);
                
            } else if (prop.equals(PrefKey.T_BREAK_AT_POSITION_ON.toString())) {

                // The break-at-position preference triggers a full compare, but only for compound
                // documents.
                if (docType().isCompoundDoc()) {

                    compare();
                }
                
            } else if (prop.equals(PrefKey.T_USE_SINGLE_LINE.toString())) {
                
                setTextSashUseSingleLine(prefs.getBoolean(PrefKey.T_USE_SINGLE_LINE.toString()));

            } else if (prop.equals(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString())) {

                rebuildFolds();

            } else if (prop.equals(PrefKey.F_ALLOW_READONLY_EDIT.toString())) {

                
                // The flag is reset, then editability is asked of the content provider again for
                // every role.
                canEditReadOnly = false;
                
                IDeltaViewContentProvider provider = (IDeltaViewContentProvider) getContentProvider();
                for (Role role : Role.values()) {
                    contentArea(role).setEditable(provider.isContentEditable(getInput(), role));
                }
                
            } else {
                
                consumed = super.propertyChange(e);
            }
        } else if (prop.equals("com.garmedor.ui.editorFont")) {
            
            updateFont();
        } else if (prop.equals("URI_INFO")) {
            
            // The ERROR value raises an alert for the input's URI infos. Any other value refreshes
            // browse entries and editor file extensions.
            if ("ERROR".equals(e.getNewValue())) {
                
                dCtlr.alerts().alertForInvalidUris(getInput().uriInfos(), getInput());
                
            } else {
                
                updateBrowseEntries();
                updateEditorFileExtensions(getInput());
            }
        } else if (prop.equals("CONTENT")) {
            
            updateContent();
        } else {
            
            consumed = super.propertyChange(e);
        }
        
        return consumed;
    }

    public void redrawDeltas(List<DiffRange> deltas, boolean refreshBirdsEye) {
        
        // A null list is rejected before anything is repainted. Controls and rulers always
        // repaint; inline child ranges do so only while doInlineDeltas is set.
        if (deltas == null) {
            throw new NullPointerException("deltas");
        }
        redrawControls(refreshBirdsEye);
        redrawRulers();

        if (doInlineDeltas) {
            
            for (DiffRange delta : deltas) {
                redrawInlineDelta(delta);
            }
        }
    }
    
    

    @Override
    public void fireDeltasChanged() {
        // Folds follow every delta change, after the base class has sent its notifications.
        super.fireDeltasChanged();
        rebuildFolds();
    }
    
    
    private void rebuildFolds() {
        
        ITextDeltaDoc doc = getInput();
        // Without an input there is nothing to fold, so the coordinator only drops its state.
        if (doc == null) {
            foldCoordinator.clear();
            return;
        }
        
        // Viewers are handed over before apply, so the coordinator knows where to put the regions.
        // Viewers that are not ProjectionViewer instances are left out.
        for (Role role : Role.values()) {
            ISourceViewer sv = viewer(role);
            if (sv instanceof ProjectionViewer) {
                foldCoordinator.setViewer(role, (ProjectionViewer) sv);
            }
        }
        boolean foldEnabled = preferences().getBoolean(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString());
        FoldPolicy policy = FoldPolicy.fromEnabled(foldEnabled);
        // The builder receives the delta list, the policy from the preference, the input's
        // documents and the three-way flag. It returns the regions that apply installs.
        FoldBuildResult result = FoldRegionBuilder.build(
            getDeltas(),
            policy,
            doc.documents(),
            isThreeWay());
        
        foldCoordinator.apply(result);
        // With folding off, every projection viewer is also expanded, so no earlier collapse stays
        // hidden.
        if (!foldEnabled) {
            expandAllProjectionFolds();
        }

        
        for (Role role : roles()) {
            ISourceViewer sv = viewer(role);
            // Placeholder texts are updated after the folds change, and then every editor is
            // refreshed.
            if (sv instanceof ProjectionViewer pv) {
                CompareProjectionTexts.updatePlaceholders(pv);
            }
        }
        refreshEditorsAfterFoldChange();
    }
    
    
    private void expandAllProjectionFolds() {
        for (Role role : roles()) {
            ISourceViewer sv = viewer(role);
            // EXPAND_ALL is sent only to viewers that are in projection mode.
            if (sv instanceof ProjectionViewer pv && pv.isProjectionMode()) {
                pv.doOperation(ProjectionViewer.EXPAND_ALL);
            }
        }
    }
    
    
    private void refreshEditorsAfterFoldChange() {
        
        // For each active role the editor's projection theme is refreshed, text presentation is
        // invalidated and the viewer or its widget is repainted. The base controls are then
        // redrawn without refreshing the bird's-eye view.
        for (Role role : roles()) {
            TextEditor ed = editor(role);
            if (ed != null) {
                ed.refreshProjectionTheme();
            }
            ISourceViewer sv = viewer(role);
            if (sv == null) {
                continue;
            }
            sv.invalidateTextPresentation();
            if (sv instanceof DeltaSourceViewer dsv) {
                
                dsv.redraw();
            } else {
                
                StyledText st = sv.getTextWidget();
                if (st != null && !st.isDisposed()) {
                    
                    st.redraw();
                }
            }
        }
        redrawControls(false);
    }
    
    
    private void onUserFoldStateChanged() {
        
        // Runs later on the UI thread. Disposal is checked both now and when the task runs, since
        // the control can be disposed between the two.
        Control ctl = getControl();
        if (ctl == null || ctl.isDisposed()) {
            return;
        }
        
        UiExecutor.instance().asyncExec(ctl.getDisplay(), () -> {
            if (!ctl.isDisposed()) {
                refreshEditorsAfterFoldChange();
            }
        });
    }
        
    public void redrawInlineDelta(DiffRange delta) {
        
        // For each active role, the delta's non-empty child ranges on that side become style
        // ranges, and SWT merges them into the widget. Deltas without children leave the widget as
        // it is.
        for (Role role : roles()) {
            
            StyledText stText = styledText(role);
            Set<DiffRange> inlines = delta.children();
            if (inlines == null || inlines.isEmpty()) {
                continue;
            }
            
            // A TreeSet drops elements its comparator treats as equal, so the combined count
            // logged below can be smaller than the input minus the skipped ranges.
            TreeSet<StyleRange> sorted = new TreeSet<>(StyleRangeComparator.INSTANCE);
            int skipped = 0;
            
            for (DiffRange inline : inlines) {
                
                int length = inline.length(role);
                // A child empty on this side has no text to colour.
                if (length == 0) {
                    
                    
                    skipped++;
                    continue;
                }
                
                Color clrFg = getColor(inline, DeltaPart.FG);
                Color clrBg;
                // REF always paints the child background. Other sides paint nothing when the
                // parent delta says to skip painting for that role.
                if (role == Role.REF) {
                    
                    
                    clrBg = clrFg;
                } else {
                    clrBg = delta.shouldSkipPaint(role) ? null : clrFg;
                }
                
                Position pos = inline.position(role);
                StyleRange cur = new StyleRange(
                    ViewerCoords.toWidgetOffset(viewer(role), pos.offset), pos.length, null, clrBg);
                sorted.add(cur);
            }
            
            StyleRange[] styleRanges = sorted.toArray(new StyleRange[sorted.size()]);
            
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("redrawInlineDelta input=" + inlines.size() +
                          ", skipped=" + skipped +
                          ", combined=" + styleRanges.length);
            }
            
            
            stText.replaceStyleRanges(0, 0, styleRanges);
        }
        
        // The inspector hears about the delta after every role has been styled.
        if (expInspector != null && !expInspector.isDisposed()) {
            
            expInspector.onInlineDeltasReady(delta);
        }
    }

    private void redrawRulers() {
        
        for (Role role : roles()) {
            
            // Each active role's editor must exist, because its ruler is redrawn without a null
            // check.
            editor(role).redrawRuler();
        }
    }

    @Override
    public void refresh() {
        
        // After the base refresh, the dashboard and inspector are bound again to the current input
        // and the editor colours are scheduled again.
        super.refresh();
        dbCenter.connect(getInput(), null);
        if (expInspector != null) {
            
            connectInspector(getInput(), null);
        }

        scheduleEditorColorUpdate();
    }

    
    @Override
    public void removeFocusListener(FocusListener listener) {
        super.removeFocusListener(listener);
        // Listeners are removed from the content areas of all three roles, whatever the current
        // mode.
        for (Role role : Relation.roles(true)) {
            contentArea(role).removeFocusListener(listener);
        }
    }
    
    

    public void revealDelta(DiffRange delta, boolean moveCaret) {
        
        // Each side's caret moves to the delta unless it already sits inside the delta's range. An
        // empty delta's range is empty, so its caret always moves.
        if (moveCaret) {
            
            for (Role role : roles()) {
                
                ITextViewer tViewer = viewer(role);
                Position dPos = delta.position(role);
                Point ptRange = tViewer.getSelectedRange();
                if (dPos.offset <= ptRange.x && ptRange.x < dPos.offset + dPos.length) {
                    
                    continue;
                }
                StyledText stText = tViewer.getTextWidget();
                IDocument doc = tViewer.getDocument();
                try {
                    // The caret's column on its old line is kept for the delta's first line,
                    // within the limits set in the next steps.
                    int oldLine = doc.getLineOfOffset(ptRange.x);
                    int oldHzIx = ptRange.x - doc.getLineOffset(oldLine);
                    
                    int newLineLength = doc.getLineInformation(doc.getLineOfOffset(dPos.offset)).getLength();
                    
                    // Keeps the caret's column when moving to the delta's first line, clamped to
                    // that line's length. Example: column 12 on a line of length 5 lands at column
                    // 5. An empty delta takes the caret to its offset, where getDeltaFromCursor
                    // finds it.
                    int newHzIx = dPos.length == 0 ? 0 : Math.min(oldHzIx, newLineLength);
                    
                    int masterCaret = dPos.offset + newHzIx;
                    // Unlike setCaretOffset, setSelection moves the selection before the caret
                    // listeners run, so those that read it (the inline inspector) see the new one.
                    stText.setSelection(ViewerCoords.toWidgetOffset(tViewer, masterCaret));
                    
                } catch (BadLocationException e) {
                
                    
                    // If an offset is out of range for the document, the caret goes to the start
                    // of the delta.
                    stText.setCaretOffset(ViewerCoords.toWidgetOffset(tViewer, dPos.offset));
                }
            }
        }
        
        // The virtual or per-role scroll position of the delta is the sum of the heights of the
        // deltas before it. The loop finds the delta by identity, so a delta missing from the list
        // sums every height.
        List<DiffRange> deltas = getDeltas();
        int avpos = 0;
        int lvpos = 0;
        int rvpos = 0;
        
        
        
        boolean syncVScroll = isSyncedVScrolling();
        int vpos = 0;
        for (DiffRange _dRange : deltas) {
            
            if (_dRange == delta) {
                break;
            }
            
            // Synced scrolling uses the shared virtual height for every side. Otherwise each
            // viewer adds up its own heights.
            if (syncVScroll) {
                vpos += getMaxDeltaHeight(_dRange);
            } else {
                
                avpos += TextViewerUtil.positionHeight(viewer(Role.REF), _dRange.position(Role.REF));
                lvpos += TextViewerUtil.positionHeight(viewer(Role.ONE), _dRange.position(Role.ONE));
                rvpos += TextViewerUtil.positionHeight(viewer(Role.TWO), _dRange.position(Role.TWO));
            }
        }

        if (syncVScroll) {
            
            avpos = lvpos = rvpos = vpos;
        }
        
        
        ITextViewer tViewer = viewer(Role.REF);
        // Half of the visible height, in pixels when wrapping and in lines otherwise, is
        // subtracted so that the delta lands near the middle. Example: 40 rows above it with 30
        // visible gives 40 − 15 = 25, and results below 0 are clamped to 0.
        int height = tViewer.getTextWidget().getWordWrap() ?
            TextViewerUtil.visibleLinePixelRange(tViewer).y : TextViewerUtil.visibleLineCount(tViewer);

             
        height /= 2;
        avpos -= height;
        if (avpos < 0) {
            avpos = 0;
        }
        lvpos -= height;
        if (lvpos < 0) {
            lvpos = 0;
        }
        rvpos -= height;
        if (rvpos < 0) {
            
            rvpos = 0;
        }
        
        // No control is excluded, so every viewer moves. The common scroll bar takes ONE's
        // position, which equals all others when scrolling is synced.
        doVerticalScroll(avpos, lvpos, rvpos, null);
        ScrollBar sbCommon = commonScrollBar();
        if (sbCommon != null) {
            
            sbCommon.setSelection(lvpos);
        }
        
        for (Role role : roles()) {
            StyledText stText = styledText(role);
            if (moveCaret) {
                
                // After a caret move each widget scrolls its selection into view. Otherwise the
                // horizontal scroll is reset to the left edge.
                stText.showSelection();
            } else {
                
                stText.setHorizontalIndex(0);
            }
        }
    }
    
    protected void scrollOther(Role srcRole, Role dstRole, 
                               ScrollBar dstSB, int selection) {    
        // Horizontal scrolling is mirrored by copying the pixel offset to the other viewer.
        styledText(dstRole).setHorizontalPixel(selection);    
    }


    public void setCanEditReadOnly(boolean allowed) {
        this.canEditReadOnly = allowed;
    }


    /**
     * The cast holds because createVerticalSash builds each vertical sash as a TextSash.
     */
    private void setTextSashUseSingleLine(boolean useSingleLine) {
        
        Map<Relation, Sash> sashes = verticalSashes();
        for (Control sash : sashes.values()) {
            
            ((TextSash) sash).setUseSingleLine(useSingleLine);
        }
    }



    public boolean shouldDoInlineDeltas() {
        return doInlineDeltas;
    }
    
    
    protected Recompare shouldRecompare(IPreferenceStore prefs, PrefKey prefKey, 
                                        boolean session) {
        
        // Only the symlink and differencer preferences require a full recompare here.
        switch (prefKey) {
            case C_FOLLOW_SYMLINKS:
            case C_USE_OPTIMAL_DIFFERENCER:
                
                return Recompare.FULL;
                
            default:
                return Recompare.NONE;
        }
    }
    
    
    /**
     * Only the inline-delta and line-wrap preferences change how deltas are painted.
     */
    private boolean shouldRedrawDeltas(PrefKey prefKey) {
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
     * Handler for when a viewport has been scrolled.
     * @param tViewer Text viewer being scrolled.
     * @param vOffset Vertical, up/down
     */
    public void syncViewport(ITextViewer tViewer, int vOffset) {
        
        // Ignores the scroll events that doVerticalScroll causes itself, which would otherwise
        // start the sync again.
        if (inScrolling) {
            return;
        }
        if (isSyncedVScrolling()) {
            
            
            int scrollPos = 0;
            
            StyledText stText = tViewer.getTextWidget();
            if (stText.getWordWrap()) {
                
                // Wrapped text passes the pixel offset it received straight into the virtual
                // mapping.
                scrollPos = computeVirtualScrollPosition(tViewer, vOffset);
                
            } else {
                
                // Unwrapped text maps its top line index and clamps it so that the last page still
                // fills the view. Example: total 100 with 30 visible lines turns a virtual 85 into
                // 70, and a total below the visible count gives 0.
                int virtualPos = computeVirtualScrollPosition(tViewer, tViewer.getTopIndex());
                scrollPos = Math.max(0, Math.min(virtualPos, computeTotalDeltaHeight() - TextViewerUtil.visibleLineCount(tViewer)));
            }
            // The scrolled widget is excluded because it is already in place. The common scroll
            // bar is set to the same virtual position.
            doVerticalScroll(scrollPos, scrollPos, scrollPos, stText);
            sbCommon.setSelection(scrollPos);
        }
        
        if (isSyncedHScrolling()) {
            ScrollBar hsb = tViewer.getTextWidget().getHorizontalBar(); 
            if (hsb != null) {
                // A Selection event is sent on this viewer's horizontal bar so that its listeners
                // pass the offset on to the other viewers.
                hsb.notifyListeners(SWT.Selection, null);
            }
        }
    }

    
    @Override
    protected void updateColors() {
        super.updateColors(); 
        // After the base colours change, every delta is repainted and the editor colours are
        // scheduled again.
        redrawDeltas(getDeltas(), true);

        scheduleEditorColorUpdate();
    }


    private void scheduleEditorColorUpdate() {

        Composite root = rootComposite();
        if (root == null || root.isDisposed()) {
            return;
        }

        // The system list colours are read once and applied at the next async slot, then again 100
        // ms later if the root is still there.
        final Color bg = DeltaColor.getListBackgroundSystemColor();
        final Color fg = DeltaColor.getListForegroundSystemColor();
        Display display = root.getDisplay();
        display.asyncExec(() -> applyEditorColors(bg, fg));
        display.timerExec(100, () -> {
            if (!root.isDisposed()) {
                applyEditorColors(bg, fg);
            }
        });
    }


    private void applyEditorColors(Color bg, Color fg) {

        // For each active role that has a content area and a viewer, the colours go to the text
        // widget when it is alive and to the ruler of a DeltaSourceViewer.
        for (Role role : Relation.roles(isThreeWay())) {
            TextContentArea area = contentArea(role);
            if (area == null) {
                continue;
            }
            ISourceViewer sv = viewer(role);
            if (sv == null) {
                continue;
            }
            StyledText st = sv.getTextWidget();
            if (st != null && !st.isDisposed()) {
                st.setBackground(bg);
                st.setForeground(fg);
            }
            if (sv instanceof DeltaSourceViewer) {
                ((DeltaSourceViewer) sv).setRulerBackground(bg);
            }
        }
    }

    public void updateCommonScrollBar() {
        
        // The common bar only matters for synced vertical scrolling. Its values are set later on
        // the UI thread and are skipped if the control is disposed by then.
        if (!isSyncedVScrolling()) {
            return;
        }
        
        ITextViewer tViewer = viewer(Role.REF);
        final StyledText stText = tViewer.getTextWidget();
        final Control ctl = getControl(); 
        
        UiExecutor.instance().asyncExec(ctl.getDisplay(), new Runnable() {
            
            @Override
            public void run() {
                
                if (ctl.isDisposed()) {
                    
                    return;
                }
                
                // The page is the client height in pixels when wrapping, otherwise the visible
                // line count.
                int page = 0;
                if (stText.getWordWrap()) {
                    
                    page = stText.getClientArea().height;
                } else {
                    
                    page = TextViewerUtil.visibleLineCount(tViewer);
                }
    
                // The maximum is the virtual height, at least 1, and the thumb is the page capped
                // at that height, also at least 1. Example: height 200 and page 30 give thumb 30,
                // height 10 gives thumb 10, and height 0 with page 0 gives maximum 1 and thumb 1.
                int maxHeight = computeTotalDeltaHeight();
                if (maxHeight < 1) {
                    
                    maxHeight = 1;
                }
                
                int thumb = (page > maxHeight) ? maxHeight : page;
                
                if (thumb < 1) {
                    
                    thumb = 1;
                }
                
                sbCommon.setMaximum(maxHeight);
                sbCommon.setPageIncrement(page);
                sbCommon.setThumb(thumb);
            }
        });
    }
    
    

    @Override
    protected void updateContent() {
        super.updateContent();
        
        
        
        
        
        for (Role role : roles()) {
            
            TextDoc textDoc = (TextDoc) doc(role);
            TextContentArea textArea = contentArea(role);
            
            // A role can be edited only when its document is not a PREVIEW and reports itself as
            // modifiable. Each area then gets that document as its input.
            textArea.setEditable(!DocType.PREVIEW.equals(textDoc.docType()) &&
                                 textDoc.isModifiable());
            textArea.setInput(textDoc);
        }
    }

    private void updateEditorFileExtensions(IDeltaDoc dDoc) {
        
        Map<Role, String> extensions = dDoc.fileExtensions();
        for (Map.Entry<Role, String> entry : extensions.entrySet()) {
            
            TextContentArea area = contentArea(entry.getKey());
            // Roles that have no content area in this view are skipped.
            if (area == null) {
                
                continue;
            }
            
            area.getEditor().setFileExtension(entry.getValue());
        }
    }

    
    
    private void updateFont() { 
        
        // The font comes from the JFace font registry under the same key that propertyChange
        // listens for. It is applied to every active DeltaSourceViewer.
        Font font = JFaceResources.getFont("com.garmedor.ui.editorFont");
        Set<Role> roles = Relation.roles(isThreeWay());
        for (Role role : roles) {
            ISourceViewer viewer = viewer(role);
            if (viewer instanceof DeltaSourceViewer) {
                ((DeltaSourceViewer) viewer).setFont(font);
            }
        }
    }

    
    
    @Override
    public ISourceViewer viewer(Role role) {
        // Goes through the role's editor, so a role whose content area or editor is missing cannot
        // give a viewer.
        return editor(role).sourceViewer();
    }
    
    
}
