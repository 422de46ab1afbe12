package com.garmedor.ui;

import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.script.Role;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.ui.Direction;
import com.norvabex.util.IDisposable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The comparison view: a pane ({@link ContentArea}) per role side by side, margins on the outer
 * sides, sashes between the panes, a dashboard above them, the bird's-eye and the common scroll
 * bar beside them. It scrolls the panes together, keeps the role of the pane that last had the
 * focus, tells {@link IDeltaListener}s of delta changes and follows the preferences of its input.
 * <p>
 * Subclasses create the panes and the bird's-eye; the panes' content is made once there is an
 * input, since it shows the input's documents.
 */
public abstract class DeltaView extends ContentViewer implements IDeltaNotifier, IMvcView {

    /**
     * How much of a comparison a preference change redoes.
     */
    public enum Recompare {
        NONE,
        FULL
    }

    /**
     * In pixels; returned by getSashWidth().
     */
    private static final int SASH_WIDTH = 8;

    private final Composite parent;
    private final int style;
    private final int viewIx;
    private Composite root;
    private Composite dashboard;
    private Composite cmpCommonScroll;
    private DeltaViewLayout layout;
    /**
     * EnumMaps iterate in Role and Relation declaration order, so panes, labels and margins are
     * visited in that order.
     */
    private final Map<Role, ContentArea> contentAreas = new EnumMap<>(Role.class);
    private final Map<Role, Label> browseEntries = new EnumMap<>(Role.class);
    private final Map<Role, Margin> margins = new EnumMap<>(Role.class);
    private final Map<Relation, Sash> verticalSashes = new EnumMap<>(Relation.class);
    /**
     * Notification iterates a snapshot, so a listener may remove itself while being told.
     */
    private final ListenerList<IDeltaListener> deltaListeners = new ListenerList<>();
    private final DeltaColor deltaColor = new DeltaColor();
    private DeltaModelListener dmListener;
    private IPreferenceStore prefsListened;
    private IEditorSite editorSite;
    private Role focusRole;
    /**
     * hookControl is called once, though the input may change many times.
     */
    private boolean controlHooked;
    /**
     * Set while the root's own dispose listener runs, so dispose() does not dispose the root a
     * second time.
     */
    private boolean rootDisposing;
    private boolean disposed;

    /** The bird's-eye, set by {@link #createBirdsEye(Composite)}. */
    protected BirdsEye birdsEye;
    /** Disposed with the view when set. */
    protected IDisposable uriBoss;
    /** Moves the focus between the panes on Tab/Shift+Tab traversal. */
    protected TraverseListener onTraverse = this::traverse;
    /** True while the view scrolls the panes itself. */
    protected boolean inScrolling;
    /** The controller of the view's actions. */
    protected DeltaActionController dCtlr;
    /** The common scroll bar: the panes' position while they scroll together. */
    protected ScrollBar sbCommon;

    /** Passes changes of the preferences, the editor font and the input on to {@link #propertyChange}. */
    private final IPropertyChangeListener onProp = e -> {
        // Events before the first input or after disposal are ignored.
        if (root == null || root.isDisposed() || getInput() == null) {
            return;
        }
        Display display = root.getDisplay();
        if (display.getThread() == Thread.currentThread()) {
            propertyChange(e);
        } else {
            // Preference changes may come from other threads; they are handled on the display
            // thread, once the root has been checked again.
            display.asyncExec(() -> {
                if (!root.isDisposed()) {
                    propertyChange(e);
                }
            });
        }
    };

    /**
     * SWT.Settings follows a change of system colours; DeltaColor reads the list colours afresh,
     * so redrawing is enough.
     */
    private final Listener onColors = e -> {
        if (getInput() != null) {
            updateColors();
        }
    };

    /**
     * @param style the style of the view's root composite
     * @param viewIx the index of the view's triad of documents in the delta doc
     */
    public DeltaView(Composite parent, int style, int viewIx) {
        this.parent = parent;
        this.style = style;
        this.viewIx = viewIx;
        setContentProvider(new ContentProvider());
        // Runs before any subclass field is initialised, so the abstract factories called from it
        // must not rely on subclass state.
        createControl();
        // The root's dispose listener calls dCtlr, so the root must not be disposed before this
        // line.
        dCtlr = createController();
    }

    //------------------------------------------------------------------------
    // creation

    /**
     * Creates the view's controls that do not depend on the input: the root composite, the
     * dashboard, the panes (for every role; those the comparison does not use stay hidden), the
     * sashes, the bird's-eye and the common scroll bar.
     */
    protected void createControl() {
        root = new Composite(parent, style);
        root.addDisposeListener(e -> {
            // When dispose() disposes the root, this listener does nothing.
            if (!disposed) {
                rootDisposing = true;
                // The controller goes first, while the panes it listens to still stand.
                dCtlr.dispose();
                // dispose() calls dCtlr.dispose() once more, so the controller must bear a second
                // call.
                dispose();
            }
        });
        layout = createLayout();
        root.setLayout(layout);

        dashboard = new Composite(root, SWT.NONE);
        GridLayout dbLayout = new GridLayout(1, false);
        dbLayout.marginWidth = 0;
        dbLayout.marginHeight = 0;
        dashboard.setLayout(dbLayout);
        Composite center = createDashboardCenter();
        center.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // A pane is made for every role, so contentArea(role) is never null, even for roles the
        // comparison does not use.
        for (Role role : Role.values()) {
            browseEntries.put(role, new Label(root, SWT.NONE));
            ContentArea area = createContentArea(root, role);
            contentAreas.put(role, area);
            area.addFocusListener(FocusListener.focusGainedAdapter(e -> focusRole = role));
            // A disposed pane has no focus: its editor is not asked for (and so built) again.
            area.addDisposeListener(e -> focusRole = (focusRole == role) ? null : focusRole);
            area.addTraverseListener(onTraverse);
        }
        createVerticalSashes(root);
        createBirdsEye(root);

        // This composite exists only to own the common vertical scroll bar.
        cmpCommonScroll = new Composite(root, SWT.V_SCROLL);
        sbCommon = cmpCommonScroll.getVerticalBar();
        sbCommon.addListener(SWT.Selection, e -> {
            if (getInput() != null) {
                int pos = sbCommon.getSelection();
                // Every pane is scrolled to the one common position.
                doVerticalScroll(pos, pos, pos, null);
            }
        });

        root.addListener(SWT.Resize, e -> {
            if (getInput() != null) {
                updateCommonScrollBar();
            }
        });
        // The display and the shared registries outlive the view, so these three listeners are
        // removed in dispose().
        root.getDisplay().addListener(SWT.Settings, onColors);
        JFaceResources.getFontRegistry().addListener(onProp);
        JFaceResources.getColorRegistry().addListener(onProp);
    }

    /**
     * Creates the sashes between the panes of the two-way (REF_ONE) and the three-way (ONE_REF,
     * REF_TWO) layout.
     */
    protected void createVerticalSashes(Composite parent) {
        verticalSashes.put(Relation.REF_ONE, createVerticalSash(parent, Relation.REF_ONE, true));
        verticalSashes.put(Relation.ONE_REF, createVerticalSash(parent, Relation.ONE_REF, true));
        verticalSashes.put(Relation.REF_TWO, createVerticalSash(parent, Relation.REF_TWO, false));
    }

    protected Sash createVerticalSash(Composite parent, Relation relation, boolean first) {
        return new Sash(parent, SWT.NONE, this, EnumSet.of(Direction.HORIZONTAL), first, null);
    }

    protected abstract ContentArea createContentArea(Composite parent, Role role);

    /**
     * Creates the bird's-eye and sets {@link #birdsEye}.
     */
    protected abstract void createBirdsEye(Composite parent);

    /**
     * Creates the middle of the dashboard in {@link #dashboard()}.
     */
    protected Composite createDashboardCenter() {
        return new DashboardCenter(dashboard, SWT.NONE, this);
    }

    protected Margin createMargin(Composite parent, Role role) {
        return new Margin(parent);
    }

    protected DeltaViewLayout createLayout() {
        return new DeltaViewLayout(this);
    }

    protected DeltaActionController createController() {
        return new DeltaActionController();
    }

    protected DeltaModelListener createDeltaModelListener() {
        return new DeltaModelListener(this);
    }

    //------------------------------------------------------------------------
    // parts

    @Override
    public Control getControl() {
        return root;
    }

    public Composite rootComposite() {
        return root;
    }

    public Composite dashboard() {
        return dashboard;
    }

    public BirdsEye birdsEye() {
        return birdsEye;
    }

    public ContentArea contentArea(Role role) {
        return contentAreas.get(role);
    }

    /**
     * The panes of all roles, also of those the comparison does not use.
     */
    public Map<Role, ContentArea> contentAreas() {
        // A read-only view of the live map.
        return Collections.unmodifiableMap(contentAreas);
    }

    public Map<Relation, Sash> verticalSashes() {
        return Collections.unmodifiableMap(verticalSashes);
    }

    public Sash verticalSash(Relation relation) {
        return verticalSashes.get(relation);
    }

    Margin margin(Role role) {
        return margins.get(role);
    }

    Label browseEntry(Role role) {
        return browseEntries.get(role);
    }

    Composite commonScrollComposite() {
        return cmpCommonScroll;
    }

    public Scrollable scrollable(Role role) {
        return contentArea(role).scrollable();
    }

    /**
     * The viewer that shows the document of {@code role}.
     */
    public abstract ISourceViewer viewer(Role role);

    /**
     * The delta that the caret or selection of {@code role}'s pane is in, or null.
     */
    public abstract DiffRange getDeltaFromCursor(Role role);

    public DeltaActionController controller() {
        return dCtlr;
    }

    public DeltaColor deltaColor() {
        return deltaColor;
    }

    /**
     * The common scroll bar while the panes scroll together, else null.
     */
    public ScrollBar commonScrollBar() {
        return isSyncedVScrolling() ? sbCommon : null;
    }

    public Cursor getCursor(int cursorId) {
        return root.getDisplay().getSystemCursor(cursorId);
    }

    /**
     * The site of the editor that shows the view (the editor whose adapter for DeltaView is this
     * view), or null when no editor shows it.
     */
    public IEditorSite getEditorSite() {
        // A null result is not cached, so the workbench is searched again on each call until an
        // editor shows the view. getEditor(false) does not create editors that have not been
        // restored yet.
        if (editorSite == null && PlatformUI.isWorkbenchRunning()) {
            for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                for (IWorkbenchPage page : window.getPages()) {
                    for (IEditorReference ref : page.getEditorReferences()) {
                        IEditorPart editor = ref.getEditor(false);
                        if (editor != null && editor.getAdapter(DeltaView.class) == this) {
                            editorSite = editor.getEditorSite();
                            return editorSite;
                        }
                    }
                }
            }
        }
        return editorSite;
    }

    public IWorkbenchPartSite getSite() {
        return getEditorSite();
    }

    //------------------------------------------------------------------------
    // input

    @Override
    public IDeltaDoc getInput() {
        return (IDeltaDoc) super.getInput();
    }

    /**
     * The index of the view's triad of documents in the delta doc.
     */
    public int triadIndex() {
        return viewIx;
    }

    public IDeltaModel deltaModel() {
        IDeltaDoc dDoc = getInput();
        return (dDoc == null) ? null : dDoc.diffModel(viewIx);
    }

    /**
     * The document of {@code role}.
     */
    public IDoc doc(Role role) {
        // Needs an input.
        return getInput().doc(viewIx, role);
    }

    public DocType docType() {
        IDeltaDoc dDoc = getInput();
        return (dDoc == null) ? null : dDoc.docType();
    }

    /**
     * The preferences of the input, or the global ones while there is no input.
     */
    public IPreferenceStore preferences() {
        IDeltaDoc dDoc = getInput();
        return (dDoc == null) ? PrefUtil.getGlobalPrefs() : dDoc.preferences();
    }

    public boolean isThreeWay() {
        IDeltaDoc dDoc = getInput();
        return dDoc != null && dDoc.isThreeWay();
    }

    /**
     * The roles of the comparison.
     */
    public Set<Role> roles() {
        return Relation.roles(isThreeWay());
    }

    public int getOrientation() {
        return SWT.HORIZONTAL;
    }

    public int getSashWidth() {
        return SASH_WIDTH;
    }

    public boolean isSyncedVScrolling() {
        return preferences().getBoolean(PrefKey.C_SYNC_V_SCROLL.toString());
    }

    public boolean isSyncedHScrolling() {
        return preferences().getBoolean(PrefKey.C_SYNC_H_SCROLL.toString());
    }

    boolean useCommonScrollBar() {
        return preferences().getBoolean(PrefKey.C_USE_COMMON_SCROLLBAR.toString());
    }

    @Override
    protected void inputChanged(Object newDoc, Object oldDoc) {
        // The old input is unhooked first, so its events no longer reach this view.
        if (oldDoc != null) {
            disconnect((IDeltaDoc) oldDoc);
        }
        if (newDoc == null) {
            return;
        }
        IDeltaDoc dDoc = (IDeltaDoc) newDoc;
        // Margins go only to the outermost roles; once made, a margin is kept across inputs, so a
        // later three-way input may add to those of a two-way one.
        for (Role role : new Role[] {Relation.firstRole(isThreeWay()), Relation.lastRole(isThreeWay())}) {
            if (!margins.containsKey(role)) {
                margins.put(role, createMargin(root, role));
            }
        }
        if (!controlHooked) {
            controlHooked = true;
            hookControl(root);
        }
        // Kept so that disconnect() removes the listener from this same store, even if
        // preferences() later returns another.
        prefsListened = preferences();
        prefsListened.addPropertyChangeListener(onProp);
        dDoc.addPropertyChangeListener(onProp);
        dmListener = createDeltaModelListener();
        dmListener.connect();
        // The input must also be an IMvcModel, or this cast throws.
        dCtlr.connect((IMvcModel) dDoc, this);
        if (uriBoss != null) {
            // A new input gets its own UriBoss; the previous one is disposed first.
            uriBoss.dispose();
        }
        uriBoss = new UriBoss(this, dDoc);
        // The panes are laid out before refresh() shows the content and compares.
        root.layout(true, true);
        refresh();
        // files that could not be read before the view listened to the input, once it shows
        Map<Role, UriInfo> unread = Map.copyOf(dDoc.uriInfos());
        root.getDisplay().asyncExec(() -> dCtlr.alerts().alertForInvalidUris(unread, dDoc));
    }

    private void disconnect(IDeltaDoc oldDoc) {
        oldDoc.removePropertyChangeListener(onProp);
        if (prefsListened != null) {
            prefsListened.removePropertyChangeListener(onProp);
            prefsListened = null;
        }
        if (dmListener != null) {
            dmListener.disconnect();
            dmListener = null;
        }
    }

    /**
     * Shows the documents of the input and compares them.
     */
    @Override
    public void refresh() {
        if (getInput() == null) {
            return;
        }
        updateContent();
        compare();
    }

    /**
     * Shows the documents of the input in the panes; subclasses do the showing.
     */
    protected void updateContent() {
        updateBrowseEntries();
    }

    /**
     * Compares the documents of the input anew.
     */
    public void compare() {
        IDeltaModel dModel = deltaModel();
        if (dModel != null) {
            dModel.compare();
        }
    }

    /**
     * Shows the URI (or the name) of each role's document above its pane.
     */
    public void updateBrowseEntries() {
        // Needs an input.
        Map<Role, UriInfo> uriInfos = getInput().uriInfos();
        for (Role role : roles()) {
            UriInfo uriInfo = uriInfos.get(role);
            IDoc doc = doc(role);
            // A non-empty URI comes first, then the document's name, then an empty label.
            String text = (uriInfo != null && !uriInfo.isEmpty()) ? uriInfo.uri() : (doc != null) ? doc.getName() : "";
            Label entry = browseEntries.get(role);
            entry.setText(text);
            entry.setToolTipText(text);
        }
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
        // the selection is the delta model's
    }

    //------------------------------------------------------------------------
    // focus

    /**
     * The role of the pane that last had the focus, or null if none had it yet or it is disposed.
     */
    public Role getFocusRole() {
        return focusRole;
    }

    /**
     * Gives the focus to the pane of {@code role}.
     */
    public void setFocus(Role role) {
        // Set here as well as by the focus listener, so the role is right even if the pane already
        // has the focus.
        focusRole = role;
        scrollable(role).setFocus();
    }

    /**
     * Adds a listener that is told when a pane gains or loses the focus.
     */
    public void addFocusListener(FocusListener listener) {
        // Panes exist for every role from construction on, so a listener added here reaches them
        // all.
        for (ContentArea area : contentAreas.values()) {
            area.addFocusListener(listener);
        }
    }

    public void removeFocusListener(FocusListener listener) {
        for (ContentArea area : contentAreas.values()) {
            area.removeFocusListener(listener);
        }
    }

    /**
     * Tab and Shift+Tab traversal out of a pane go to the next or previous pane.
     */
    private void traverse(TraverseEvent e) {
        if (e.detail != SWT.TRAVERSE_TAB_NEXT && e.detail != SWT.TRAVERSE_TAB_PREVIOUS) {
            return;
        }
        Role[] roles = DeltaViewLayout.order(isThreeWay());
        for (int i = 0; i < roles.length; i++) {
            // Only traversal out of a pane's scrollable is handled; other controls keep the
            // default behaviour.
            if (e.widget == scrollable(roles[i])) {
                // Wraps around. With three roles, Shift+Tab from index 0 gives (0 - 1 + 3) % 3 =
                // 2, and Tab from 2 gives 3 % 3 = 0.
                int next = (e.detail == SWT.TRAVERSE_TAB_NEXT) ? i + 1 : i - 1 + roles.length;
                setFocus(roles[next % roles.length]);
                // Cancels SWT's own traversal, so the focus does not leave the view.
                e.doit = false;
                return;
            }
        }
    }

    //------------------------------------------------------------------------
    // deltas

    @Override
    public void addDeltaListener(IDeltaListener listener) {
        deltaListeners.add(listener);
    }

    @Override
    public void removeDeltaListener(IDeltaListener listener) {
        deltaListeners.remove(listener);
    }

    /**
     * Tells the delta listeners that the deltas have changed, and redraws.
     */
    public void fireDeltasChanged() {
        for (IDeltaListener listener : deltaListeners) {
            listener.deltasChanged();
        }
        // The listeners are told first, so the scroll bar and the redraw see the new deltas.
        updateCommonScrollBar();
        redrawControls(true);
    }

    /**
     * Tells the delta listeners that another delta has been selected.
     */
    public void fireDeltaSelectionChanged(boolean reveal) {
        for (IDeltaListener listener : deltaListeners) {
            listener.selectionChanged(reveal);
        }
    }

    //------------------------------------------------------------------------
    // drawing

    /**
     * Redraws the margins, the sashes and the bird's-eye.
     *
     * @param refreshBirdsEye whether the bird's-eye makes its markers anew
     */
    public void redrawControls(boolean refreshBirdsEye) {
        for (Margin margin : margins.values()) {
            margin.redraw();
        }
        redrawCenters();
        if (birdsEye != null) {
            if (refreshBirdsEye) {
                birdsEye.refresh();
            } else {
                birdsEye.redraw();
            }
        }
    }

    /**
     * Redraws the sashes between the panes.
     */
    public void redrawCenters() {
        for (Sash sash : verticalSashes.values()) {
            sash.redraw();
        }
    }

    /**
     * Redraws the content of the panes.
     */
    public void redrawContentAreas() {
        for (Role role : roles()) {
            scrollable(role).redraw();
        }
    }

    /**
     * Sets the range and page of the common scroll bar; subclasses know the panes' heights.
     */
    public void updateCommonScrollBar() {
    }

    /**
     * Follows a change of the colours; this one redraws.
     */
    protected void updateColors() {
        redrawControls(false);
        redrawContentAreas();
    }

    //------------------------------------------------------------------------
    // scrolling

    /**
     * Scrolls the panes to the given positions (of REF, ONE and TWO) and redraws what is drawn
     * beside them; subclasses scroll the panes and call this.
     *
     * @param ctlExclude the control whose scroll started this one, or null
     */
    protected void doVerticalScroll(int pos0, int pos1, int pos2, Control ctlExclude) {
        redrawControls(false);
    }

    /**
     * Scrolls the pane of {@code dstRole} horizontally to {@code selection}, after the pane of
     * {@code srcRole} has been scrolled.
     */
    protected void scrollOther(Role srcRole, Role dstRole, ScrollBar dstSB, int selection) {
        dstSB.setSelection(selection);
    }

    /**
     * A scroll bar of the pane of {@code role} has been moved: scrolls the other panes with it
     * when the view scrolls them together.
     */
    void syncScroll(Role role, ScrollBar bar, boolean vertical) {
        // Setting another pane's bar can come back here; the flag stops that loop.
        if (inScrolling) {
            return;
        }
        int selection = bar.getSelection();
        if (vertical) {
            if (isSyncedVScrolling()) {
                doVerticalScroll(selection, selection, selection, scrollable(role));
            }
            return;
        }
        if (!isSyncedHScrolling()) {
            return;
        }
        inScrolling = true;
        try {
            for (Role other : roles()) {
                ScrollBar otherBar = scrollable(other).getHorizontalBar();
                // A pane may have no horizontal bar.
                if (other != role && otherBar != null) {
                    scrollOther(role, other, otherBar, selection);
                }
            }
        } finally {
            // Reset even if a subclass's scrollOther throws, or syncing would stay off.
            inScrolling = false;
        }
    }

    /**
     * Handles the mouse wheel over a pane: the pane scrolls itself, and what is drawn beside the
     * panes follows once it has.
     */
    public void onMouseWheel(Event event) {
        // The wheel event comes before the pane scrolls; the redraw is queued so that it sees the
        // new position.
        root.getDisplay().asyncExec(() -> {
            if (!root.isDisposed()) {
                redrawControls(false);
            }
        });
    }

    /**
     * Moves the sash {@code sash} by {@code dx} pixels.
     */
    void moveSash(Sash sash, int dx) {
        layout.moveSash(sash, dx);
    }

    //------------------------------------------------------------------------
    // preferences

    /**
     * Handles a change of a preference, of a font or colour of the registries, or of the input.
     *
     * @return true if the change was handled
     */
    protected boolean propertyChange(PropertyChangeEvent e) {
        // Of the sources that are not stores, only the colour registry is handled here; font
        // changes return false for subclasses.
        if (!(e.getSource() instanceof IPreferenceStore)) {
            if (e.getSource() == JFaceResources.getColorRegistry()) {
                updateColors();
                return true;
            }
            return false;
        }
        PrefKey prefKey = PrefKey.fromString(e.getProperty());
        // Keys that are not PrefKeys are left to subclasses.
        if (prefKey == null) {
            return false;
        }
        IPreferenceStore prefs = (IPreferenceStore) e.getSource();
        switch (prefKey) {
            case C_SYNC_V_SCROLL:
            case C_SYNC_H_SCROLL:
            case C_USE_COMMON_SCROLLBAR:
                // Switching these can show or hide the common scroll bar, so the layout is done
                // again.
                root.layout(true, true);
                updateCommonScrollBar();
                redrawControls(true);
                return true;
            case C_IGNORE_WHITESPACE:
            case C_IGNORE_CHAR_CASE:
            case C_IGNORE_LINE_ENDINGS:
            case T_SHOW_PSEUDO_CONFLICTS:
                compare();
                return true;
            default:
                // session is true only for the store listened to since the input was set.
                if (shouldRecompare(prefs, prefKey, prefs == prefsListened) == Recompare.FULL) {
                    compare();
                    return true;
                }
                return false;
        }
    }

    /**
     * Whether a change of {@code prefKey} calls for a new comparison.
     *
     * @param session whether the change is one of the input's own preferences
     */
    protected Recompare shouldRecompare(IPreferenceStore prefs, PrefKey prefKey, boolean session) {
        return Recompare.NONE;
    }

    //------------------------------------------------------------------------
    // disposal

    /**
     * Disposes the view and its controls.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        // Set first, so the re-entry through the root's dispose listener does nothing.
        disposed = true;
        IDeltaDoc dDoc = getInput();
        if (dDoc != null) {
            disconnect(dDoc);
        }
        dCtlr.dispose();
        if (uriBoss != null) {
            uriBoss.dispose();
            uriBoss = null;
        }
        JFaceResources.getFontRegistry().removeListener(onProp);
        JFaceResources.getColorRegistry().removeListener(onProp);
        if (!root.isDisposed()) {
            root.getDisplay().removeListener(SWT.Settings, onColors);
            // When the root's disposal started this call, the root is already being disposed.
            if (!rootDisposing) {
                root.dispose();
            }
        }
    }

    /**
     * Gives the view's content provider: the input is the delta doc itself.
     */
    private class ContentProvider implements IDeltaViewContentProvider {

        @Override
        public boolean isContentEditable(IDeltaDoc dDoc, Role role) {
            IDoc doc = dDoc.doc(viewIx, role);
            // A preview and a role without a document are never editable.
            if (doc == null || docType() == DocType.PREVIEW) {
                return false;
            }
            // Editable if the document is modifiable, or if the preference allows editing
            // read-only files and the document can ever be written.
            return doc.isModifiable()
                    || (preferences().getBoolean(PrefKey.F_ALLOW_READONLY_EDIT.toString()) && doc.canEverWrite());
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
}
