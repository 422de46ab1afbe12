package com.garmedor.text.internal.ui;

import com.garmedor.BoldFontCache;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.BaseExpandable;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;

/**
 * Inline diff inspector -- shows, per role, one source line of the selected
 * delta with inline-delta background highlights, inside a
 * {@link BaseExpandable} container.
 *
 * <p>Delta selection drives the displayed lines; the caret position in the
 * focused editor drives the title's inline counter and the line shown for the
 * focused role.
 *
 * <p>Row layout (per role, {@code GridLayout(2 columns)}):
 * <ul>
 *   <li>Col 0 -- line-number label (right-aligned, 36px wide).</li>
 *   <li>Col 1 -- read-only single-line {@link StyledText} with inline-delta background colors.</li>
 * </ul>
 * The TWO row is excluded from the layout when not in 3-way mode.
 */
public class TextInlineDiffExpandable extends BaseExpandable {

    private static final int HEADER_GAP = 3;
    private static final int CONTENT_INSET_H = 4;
    private static final Role[] DISPLAY_ORDER = {Role.REF, Role.ONE, Role.TWO};

    private final Map<Role, Composite> rows = new EnumMap<>(Role.class);
    private final Map<Role, Label> lineLabels = new EnumMap<>(Role.class);
    private final Map<Role, StyledText> contentTexts = new EnumMap<>(Role.class);
    private final Map<Role, CaretListener> caretListeners = new EnumMap<>(Role.class);

    // Delta whose lines are currently shown, or null when the rows are empty.
    private DiffRange currentDelta;

    // Per-role buffer offset of the first character shown in the row --
    // recorded in populateRow so inline Positions can be mapped to offsets
    // relative to the rendered content.
    private final Map<Role, Integer> lineOffsets = new EnumMap<>(Role.class);

    /**
     * Both callbacks may arrive off the UI thread, so all widget work goes through UiExecutor,
     * with a disposal check inside.
     */
    private final IDeltaListener onDelta = new IDeltaListener() {
        @Override
        public void deltasChanged() {
            // The delta list changed. Drop to the empty state.
            UiExecutor.instance().execute(() -> {
                if (!isDisposed()) clearRows();
            });
        }

        @Override
        public void selectionChanged(boolean reveal) {
            // Snapshot the selection before handing off to the UI executor.
            IDeltaModel dModel = view != null ? view.deltaModel() : null;
            DiffRange selected = (dModel instanceof ITextDeltaModel)
                    ? ((ITextDeltaModel) dModel).getSelected()
                    : null;
            UiExecutor.instance().execute(() -> {
                if (!isDisposed()) updateRows(selected);
            });
        }
    };

    /**
     * One shared listener instance is used for every role's editor. That is what lets
     * attachCaretListeners detach exactly the instance it added. The pane moves its selection to
     * the caret only after telling of the caret, so the caret is followed once the event is done.
     */
    private final CaretListener onEditorCaret = event -> UiExecutor.instance().asyncExec(event.display, () -> {
        if (!isDisposed()) followCaret();
    });

    private final IPropertyChangeListener onExpandPref = event -> {
        if (!PrefKey.T_EXPAND_INLINE_INSPECTOR.toString().equals(event.getProperty()))
            return;
        // Changes to unrelated preference keys, and events arriving after disposal, are ignored
        // before any UI work is queued.
        if (prefs == null || isDisposed()) return;
        UiExecutor.instance().execute(() -> {
            if (isDisposed()) return;
            setExpanded(prefs.getBoolean(PrefKey.T_EXPAND_INLINE_INSPECTOR.toString()));
            requestRootLayout();
        });
    };

    public TextInlineDiffExpandable(Composite parent, DeltaView view) {
        super(parent, SWT.NONE, view);
        setMenu(parent.getMenu());
        // Bold title font.
        setFont(BoldFontCache.get(getFont()));
        setText(Msg.Text_inlineDiffInspector);
        setLayoutData(DialogUtil.createFillGridData());

        // Re-layout from the root composite whenever the section is toggled.
        addExpansionListener(new ExpansionAdapter() {
            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                requestRootLayout();
            }
        });

        // The content area will host our 3-row layout.
        Composite client = client();
        // marginTop=HEADER_GAP keeps a small gap between the section header
        // and the first content row.
        GridLayout clientLayout = new GridLayout(1, false);
        clientLayout.marginHeight = 0;
        clientLayout.marginWidth = 0;
        clientLayout.marginTop = HEADER_GAP;
        clientLayout.marginBottom = 0;
        clientLayout.marginLeft = CONTENT_INSET_H;
        clientLayout.marginRight = CONTENT_INSET_H;
        clientLayout.verticalSpacing = 0;
        client.setLayout(clientLayout);

        for (Role role : DISPLAY_ORDER) {
            createRow(client, role);
        }
    }

    @Override
    public void connect(IMvcModel model, IMvcController controller) {
        super.connect(model, controller);
        // Listen to delta model changes (selection and delta list).
        IDeltaModel dModel = view.deltaModel();
        if (dModel instanceof IDeltaNotifier) {
            ((IDeltaNotifier) dModel).addDeltaListener(onDelta);
        }
        if (prefs != null) {
            prefs.addPropertyChangeListener(onExpandPref);
        }
        // Caret listeners are attached only for the roles active at connect time. disconnect walks
        // view.roles() again, so a role set that changes in between would leave listeners
        // attached.
        attachCaretListeners(true);
        updateThreeWayVisibility();
        // Match source content font to the editors.
        applyEditorFont();
        // Backfill initial state if there's already a selection.
        if (dModel instanceof ITextDeltaModel) {
            // Without this backfill a selection made before connect would leave the rows empty
            // until the next selection event.
            updateRows(((ITextDeltaModel) dModel).getSelected());
        }
    }

    @Override
    public void disconnect() {
        // This reverses connect. Caret listeners are removed first, while the editor widgets are
        // still reachable.
        attachCaretListeners(false);
        if (prefs != null) {
            prefs.removePropertyChangeListener(onExpandPref);
        }
        IDeltaModel dModel = (view != null) ? view.deltaModel() : null;
        if (dModel instanceof IDeltaNotifier) {
            ((IDeltaNotifier) dModel).removeDeltaListener(onDelta);
        }
        super.disconnect();
    }

    @Override
    protected String expandPrefKey() {
        return PrefKey.T_EXPAND_INLINE_INSPECTOR.toString();
    }

    @Override
    protected boolean useInnerClient() {
        return false;
    }

    /**
     * The inline deltas for {@code delta} are ready: re-applies the highlights
     * and the title. Ignored when {@code delta} is not the shown delta or the
     * widget is disposed.
     */
    public void onInlineDeltasReady(DiffRange delta) {
        // The identity check drops results for a delta that is no longer shown, such as inline
        // diffs that finish after the selection has moved on.
        if (delta == null || delta != currentDelta || isDisposed()) return;
        applyHighlights(delta);
        updateTitle(delta);
    }

    /**
     * Use the REF source viewer's font and line height for the content rows.
     * Called from {@link #connect}.
     */
    private void applyEditorFont() {
        ISourceViewer refViewer = view.viewer(Role.REF);
        if (refViewer == null) return;
        StyledText editorWidget = refViewer.getTextWidget();
        if (editorWidget == null || editorWidget.isDisposed()) return;
        Font editorFont = editorWidget.getFont();
        int lineHeight = editorWidget.getLineHeight();
        for (Role role : DISPLAY_ORDER) {
            StyledText st = contentTexts.get(role);
            if (st == null || st.isDisposed()) continue;
            st.setFont(editorFont);
            GridData gd = (GridData) st.getLayoutData();
            // The extra 2px keeps the editor's line height from clipping glyphs in the single-line
            // field.
            gd.heightHint = lineHeight + 2;
        }
        client().layout();
    }

    // ─── Highlighting ──────────────────────────────────────────────

    // Apply the inline-delta background highlights to each active row's StyledText.
    private void applyHighlights(DiffRange delta) {
        Set<Role> activeRoles = view.roles();
        for (Role role : DISPLAY_ORDER) {
            if (!activeRoles.contains(role)) continue;
            StyledText st = contentTexts.get(role);
            if (st == null || st.isDisposed()) continue;
            Integer lineOffset = lineOffsets.get(role);
            // A missing offset means populateRow left the row empty, and no highlight can be
            // placed on empty text.
            if (lineOffset == null) continue;
            applyInlineHighlights(st, delta, role, lineOffset);
        }
    }

    /**
     * Walk {@code delta.children()} for the role and set StyleRange background
     * colors from {@code TextDeltaView.getColor(inline, DeltaPart.FG)}. For
     * roles other than {@link Role#REF} no background is set when
     * {@code delta.shouldSkipPaint(role)}.
     */
    private void applyInlineHighlights(StyledText st, DiffRange delta, Role role, int lineStartOffset) {
        Set<DiffRange> inlines = delta.children();
        if (inlines == null || inlines.isEmpty()) return;

        TextDeltaView tdView = (TextDeltaView) view;
        List<StyleRange> ranges = new ArrayList<>(inlines.size());

        for (DiffRange inline : inlines) {
            if (inline.shouldSkipPaint(role)) continue;
            Position inlinePos = inline.position(role);
            if (inlinePos == null) continue;
            if (inlinePos.length == 0) continue;

            // Inline positions are offsets into the whole buffer. The row shows only one line,
            // starting at lineStartOffset. Example: an inline at offset 120 with length 10, a line
            // start of 100 and 15 shown chars gives relOffset 20. That is past the end, so it is
            // skipped. An inline at 110 gives relOffset 10 and len min(10, 5) = 5.
            int relOffset = inlinePos.offset - lineStartOffset;
            // Skip inlines outside the shown text and clamp the rest to its end.
            int charCount = st.getCharCount();
            if (relOffset < 0 || relOffset >= charCount) continue;
            int len = Math.min(inlinePos.length, charCount - relOffset);

            Color clrFg = tdView.getColor(inline, DeltaPart.FG);
            Color clrBg;
            if (role == Role.REF) {
                clrBg = clrFg;
            } else {
                // For non-REF roles a delta-level skip leaves the range with no background, while
                // REF always gets one. A skipped inline was already dropped further up.
                clrBg = delta.shouldSkipPaint(role) ? null : clrFg;
            }

            // Only the background is set; the foreground stays default.
            ranges.add(new StyleRange(relOffset, len, null, clrBg));
        }

        if (ranges.isEmpty())
            return;
        // StyledText.setStyleRanges expects ranges ordered by start.
        ranges.sort((a, b) -> Integer.compare(a.start, b.start));
        st.setStyleRanges(ranges.toArray(new StyleRange[0]));
    }

    // ─── Caret-follow ──────────────────────────────────────────────

    private void attachCaretListeners(boolean attach) {
        Set<Role> activeRoles = view.roles();
        for (Role role : activeRoles) {
            ISourceViewer viewer = view.viewer(role);
            if (viewer == null)
                continue;
            StyledText st = viewer.getTextWidget();
            if (st == null || st.isDisposed())
                continue;
            // The listener is cached per role so attach and detach use the same instance.
            CaretListener listener = caretListeners.get(role);
            if (listener == null) {
                listener = onEditorCaret;
                caretListeners.put(role, listener);
            }
            if (attach) {
                st.addCaretListener(listener);
            } else {
                st.removeCaretListener(listener);
            }
        }
    }

    // ─── Row rendering ─────────────────────────────────────────────

    private void clearRows() {
        // Resetting currentDelta makes onInlineDeltasReady ignore late results for the cleared
        // delta.
        currentDelta = null;
        lineOffsets.clear();
        for (Role role : DISPLAY_ORDER) {
            Label lbl = lineLabels.get(role);
            if (lbl != null && !lbl.isDisposed())
                lbl.setText("");
            StyledText st = contentTexts.get(role);
            if (st != null && !st.isDisposed()) {
                st.setStyleRanges(new StyleRange[0]);
                st.setText("");
            }
        }
        setText(Msg.Text_inlineDiffInspector);
    }

    private void createRow(Composite parent, Role role) {
        Composite row = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 6;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        rows.put(role, row);

        Label lbl = new Label(row, SWT.RIGHT);
        GridData lblData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        lblData.widthHint = 36;
        lbl.setLayoutData(lblData);
        lineLabels.put(role, lbl);

        StyledText st = new StyledText(row, SWT.SINGLE | SWT.READ_ONLY | SWT.H_SCROLL);
        st.setWordWrap(false);
        // heightHint is set in applyEditorFont once the source font is known
        // -- see connect().
        st.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        contentTexts.put(role, st);
    }

    // ─── Update path ───────────────────────────────────────────────

    private void followCaret() {
        if (!(view instanceof TextDeltaView))
            return;
        TextDeltaView tdView = (TextDeltaView) view;
        Role role = tdView.getFocusRole();
        if (role == null)
            return;
        DiffRange atCaret = tdView.getDeltaFromCursor(role);
        IDeltaModel dModel = view.deltaModel();
        if (!(dModel instanceof ITextDeltaModel))
            return;
        ITextDeltaModel tdModel = (ITextDeltaModel) dModel;

        if (atCaret == null) {
            // Caret is outside any delta -- clear the rows.
            if (currentDelta != null) {
                clearRows();
            }
            return;
        }

        // Selecting in the model triggers selectionChanged, which re-renders every row. Rendering
        // only the focused row happens when the caret stays in the delta that is already shown;
        // a selected delta whose rows were cleared is rendered again.
        if (atCaret != tdModel.getSelected()) {
            // Caret moved into a different delta -- select it in the model.
            tdModel.selectDelta(atCaret, false, true);
        } else if (atCaret == currentDelta) {
            // Same delta -- refresh the focused row and the title counter.
            refreshCurrentLine(role);
        } else {
            updateRows(atCaret);
        }
    }

    /**
     * Compute the title's inline counter. {@code i} is the 1-based index,
     * among the inlines of all deltas, of the inline in {@code blockDelta}
     * that contains the caret offset in {@code role}'s buffer (or 1 if the
     * caret is inside none of them). {@code n} is the total inline count of
     * all deltas.
     */
    private int[] computeInlineCounter(DiffRange blockDelta, Role role) {
        List<DiffRange> allInlines = new ArrayList<>();
        int currentIndex = -1;
        int caretOffset = -1;
        ITextViewer viewer = view.viewer(role);
        if (viewer != null) {
            // The start of the selection is used as the caret offset. A missing viewer leaves -1,
            // which matches no inline.
            caretOffset = viewer.getSelectedRange().x;
        }
        IDeltaModel dModel = view.deltaModel();
        if (!(dModel instanceof ITextDeltaModel))
            return new int[] { 0, 0 };
        for (DiffRange block : ((ITextDeltaModel) dModel).getDeltas()) {
            Set<DiffRange> children = block.children();
            if (children == null || children.isEmpty()) continue;
            for (DiffRange inline : children) {
                allInlines.add(inline);
                if (block == blockDelta && caretOffset >= 0) {
                    Position pos = inline.position(role);
                    // The range is half-open, so a caret that sits exactly at the end of an inline
                    // does not count as inside it.
                    if (pos != null && pos.offset <= caretOffset && caretOffset < pos.offset + pos.length) {
                        currentIndex = allInlines.size() - 1;
                    }
                }
            }
        }
        // A caret inside the block but outside all of its inlines falls back to index 0, which is
        // shown as 1.
        if (currentIndex < 0 && blockDelta != null) {
            currentIndex = 0;
        }
        // Returns {1-based index, total}. When there are no inlines this gives {0 or 1, 0}, and
        // updateTitle then shows the plain title.
        return new int[] { currentIndex + 1, allInlines.size() };
    }

    /**
     * Re-render the focused role's row for the current delta, then re-apply
     * the highlights and the title. Called from followCaret when the caret
     * stays inside the current delta.
     */
    private void refreshCurrentLine(Role focusRole) {
        if (currentDelta == null || focusRole == null) return;
        populateRow(focusRole, currentDelta, focusRole);
        applyHighlights(currentDelta);
        updateTitle(currentDelta);
    }

    // Populates the row for {@code role} from {@code delta}.
    // {@code focusRole} is the caret-focused viewer (may equal {@code role}).
    private void populateRow(Role role, DiffRange delta, Role focusRole) {
        Label lbl = lineLabels.get(role);
        StyledText st = contentTexts.get(role);
        if (lbl == null || st == null)
            return;
        if (lbl.isDisposed() || st.isDisposed())
            return;

        Set<Role> active = view.roles();
        if (!active.contains(role)) {
            lbl.setText("");
            st.setStyleRanges(new StyleRange[0]);
            st.setText("");
            lineOffsets.remove(role);
            return;
        }

        ISourceViewer viewer = view.viewer(role);
        if (viewer == null) {
            lbl.setText("");
            st.setStyleRanges(new StyleRange[0]);
            st.setText("");
            lineOffsets.remove(role);
            return;
        }
        IDocument doc = viewer.getDocument();
        if (doc == null) {
            lbl.setText("");
            st.setStyleRanges(new StyleRange[0]);
            st.setText("");
            lineOffsets.remove(role);
            return;
        }
        Position pos = delta.position(role);
        if (pos == null) {
            lbl.setText("");
            st.setStyleRanges(new StyleRange[0]);
            st.setText("");
            lineOffsets.remove(role);
            return;
        }

        try {
            // The displayed line should follow the caret when this row's
            // viewer is the focused one and the caret sits inside the block.
            // Otherwise default to the block's start line.
            int anchorOffset = pos.offset;
            if (role == focusRole) {
                ITextViewer focusViewer = view.viewer(focusRole);
                if (focusViewer != null) {
                    int caret = focusViewer.getSelectedRange().x;
                    // The caret anchors the line only when it lies strictly inside the block.
                    // Otherwise the block's first line is shown.
                    if (pos.offset <= caret && caret < pos.offset + pos.length) {
                        anchorOffset = caret;
                    }
                }
            }
            int lineNum = doc.getLineOfOffset(anchorOffset);
            int lineStart = doc.getLineOffset(lineNum);
            int lineLen = doc.getLineLength(lineNum);
            int lineEnd = lineStart + lineLen;

            // Intersect the line's range with the delta position so only what's inside the block is shown.
            int blockStart = pos.offset;
            int blockEnd = pos.offset + pos.length;
            // Clipping keeps text from outside the block off the row. Example: for line 100–140
            // and block 110–200, the row shows 110–140.
            lineStart = Math.max(lineStart, blockStart);
            lineEnd = Math.min(lineEnd, blockEnd);
            // If the block ends before the anchored line starts, the length would be negative and
            // the get throws BadLocationException, which clears the row.
            String text = doc.get(lineStart, lineEnd - lineStart);
            // Strip trailing line delimiters -- display one visible row in the StyledText.
            while (text.endsWith("\n") || text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }

            // Populate the line-number label (col 0).
            lbl.setText(String.valueOf(lineNum + 1));
            // Populate the StyledText (col 1).
            st.setStyleRanges(new StyleRange[0]);
            st.setText(text);
            // Stash the buffer offset so inline Positions can be re-anchored when highlighting.
            lineOffsets.put(role, lineStart);
        } catch (BadLocationException e) {
            lbl.setText("");
            st.setStyleRanges(new StyleRange[0]);
            st.setText("");
            lineOffsets.remove(role);
        }
    }

    /**
     * Lay out the view's root composite again, if it is still alive.
     */
    private void requestRootLayout() {
        if (view == null) return;
        if (view.rootComposite().isDisposed()) return;
        view.rootComposite().layout(true);
    }

    private void updateRows(DiffRange delta) {
        if (isDisposed()) return;
        if (delta == null) {
            clearRows();
            return;
        }
        currentDelta = delta;
        Role focusRole = (view instanceof TextDeltaView) ? ((TextDeltaView) view).getFocusRole() : null;
        for (Role role : DISPLAY_ORDER) {
            populateRow(role, delta, focusRole);
        }
        applyHighlights(delta);
        updateTitle(delta);
    }

    private void updateThreeWayVisibility() {
        boolean threeWay = view.isThreeWay();
        Composite twoRow = rows.get(Role.TWO);
        if (twoRow == null || twoRow.isDisposed()) return;
        GridData gd = (GridData) twoRow.getLayoutData();
        // Setting exclude together with hiding the row stops an invisible TWO row from still
        // taking space in two-way mode.
        gd.exclude = !threeWay;
        twoRow.setVisible(threeWay);
        client().layout();
        requestRootLayout();
    }

    private void updateTitle(DiffRange delta) {
        if (delta == null) {
            setText(Msg.Text_inlineDiffInspector);
            return;
        }
        // The title shows the inline counter for the focused role's caret.
        Role role = (view instanceof TextDeltaView)
                ? ((TextDeltaView) view).getFocusRole()
                : Role.REF;
        int[] counter = computeInlineCounter(delta, role);
        // The counter is shown only when there is at least one inline and a valid index.
        if (counter[1] > 0 && counter[0] > 0) {
            setText(NLS.bind(Msg.Text_inlineDiffInspectorCount,
                    counter[0], counter[1]));
        } else {
            setText(Msg.Text_inlineDiffInspector);
        }
    }
}
