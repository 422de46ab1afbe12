/*
 * Shows and edits one role's document inside a TextDeltaView. The constructor installs a
 * TextDocumentProvider built on the view input's preferences, createSourceViewer builds a
 * DeltaSourceViewer bound to the view and role, and createPartControl sets the role's file
 * extension on the SourceViewerConfig before the viewer is configured, then turns on projection
 * folding and the ruler painter. A document listener attached in doSetInput keeps the Save
 * action's enablement current and is moved or removed when the input changes or the editor is
 * disposed. The ruler painter draws a top and bottom line for each delta in the delta's colour,
 * and both context menus are built here, mostly from the view's DeltaActionController actions.
 */
package com.garmedor.text.internal.ui.editor;

import com.garmedor.DocType;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.internal.ui.DeltaSourceViewer;
import com.garmedor.text.internal.ui.EmptyRulerColumn;
import com.garmedor.text.internal.ui.TextViewerUtil;
import com.garmedor.text.source.SourceViewerConfig;
import com.garmedor.text.fold.ui.CompareProjectionSupport;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.actions.ActionMaker;
import com.garmedor.ui.actions.TogglePrefAction;
import com.norvabex.io.ContentType;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension2;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Editor for one role's side of a TextDeltaView. It draws delta boundary lines on the vertical
 * ruler and builds its own context menus.
 */
public class TextEditor extends org.eclipse.ui.editors.text.TextEditor {
	/**
	 * The first page is the one the Preferences dialog opens on; the whole array is the list of
	 * pages it shows.
	 */
	private static final String[] TEXT_PREF_PAGES = new String[] {
		"com.garmedor.text.AllPrefPage",
		"com.garmedor.text.TextFiltersPrefPage",
	};
	
	/**
	 * Cleared in dispose; menu and ruler painting code reads it without a null check.
	 */
	private TextDeltaView tdView;
	private final Role role;
	/**
	 * Created in createPartControl and null before then, which refreshProjectionTheme and dispose
	 * check.
	 */
	private CompareProjectionSupport projectionSupport;
	
	/**
	 * Kept as one instance in a field so installRulerLinePainter can remove exactly the listener
	 * it added.
	 */
	private final PaintListener onRulerPaint = new PaintListener() {
		@Override
		public void paintControl(final PaintEvent event) {
			paintVerticalRulerColumn(event);
		}
	};
	
	private final IDocumentListener onDocument = new IDocumentListener() {
		public void documentAboutToBeChanged(final DocumentEvent event) {
		}
		
		// Each document change makes the Save action recompute its enabled state.
		public void documentChanged(final DocumentEvent event) {
			final IAction a = getAction(ITextEditorActionConstants.SAVE);
			if (a instanceof IUpdate) {
				((IUpdate) a).update();
			}
		}
	};
	
	public TextEditor(final TextDeltaView tdView, final Role role) {
		this.tdView = tdView;
		this.role = role;
		// Set in the constructor so the provider is in place before any input is set.
		setDocumentProvider(new TextDocumentProvider(
				tdView.getInput().preferences()));
		DeltaColor.syncQuickdiffColors();
		setCompatibilityMode(false);
	}
	
	@Override 
	protected void adjustHighlightRange(final int offset, final int length) {
		// Rather than highlighting, the range is only exposed in the viewer, which unfolds any
		// collapsed region hiding it; viewers without ITextViewerExtension5 do nothing.
		final ISourceViewer viewer = getSourceViewer();
		if (viewer instanceof ITextViewerExtension5) {
			((ITextViewerExtension5) viewer).exposeModelRange(
					new Region(offset, length));
		}
	}
	
	@Override
	protected String[] collectContextMenuPreferencePages() {
		return TEXT_PREF_PAGES;
	}
	
	@Override
	protected void createActions() {
		super.createActions();
		// The pane's Preferences... hands the dialog this comparison's view, so the pages that can
		// be session pages act on the comparison's own preferences.
		final IAction prefs = getAction(ITextEditorActionConstants.CONTEXT_PREFERENCES);
		// getAction returns the action created by super.createActions, so this replacement must
		// come after that call; it keeps the original label.
		setAction(ITextEditorActionConstants.CONTEXT_PREFERENCES, new Action(prefs.getText()) {
			@Override
			public void run() {
				PreferencesUtil.createPreferenceDialogOn(getSourceViewer().getTextWidget().getShell(),
						TEXT_PREF_PAGES[0], TEXT_PREF_PAGES, tdView).open();
			}
		});
	}
	
	@Override
	protected CompositeRuler createCompositeRuler() {
		// Keeps exactly one EmptyRulerColumn as the last decorator. With [A, Empty], adding B at
		// index 1 gives [A, B, Empty]; the first loop finds Empty at 2 and removes it, leaving [A,
		// B]; the count is 2, and Empty is added again at index 2. That recursive add returns at
		// the early check, so it does not loop.
		return new CompositeRuler() {
			@Override
			public void addDecorator(final int index, 
					final IVerticalRulerColumn column) {
				super.addDecorator(index, column);
				if (column instanceof EmptyRulerColumn) {
					return;
				}
				
				int i = 0;
				// Only the first EmptyRulerColumn found is removed, then the search stops.
				for (final Iterator it = getDecoratorIterator();
						it.hasNext(); i++) {
					if (it.next() instanceof EmptyRulerColumn) {
						removeDecorator(i);
						break;
					}
				}
				
				// Counts the decorators left after removal, so the new empty column lands at the
				// end.
				int count = 0;
				for (final Iterator it = getDecoratorIterator();
						it.hasNext();) {
					count++;
					it.next();
				}
				
				addDecorator(count, new EmptyRulerColumn());
			}
		};
	}
	
	@Override
	public void createPartControl(final Composite parent) {
		final SourceViewerConfiguration sourceViewerConfiguration = 
				this.getSourceViewerConfiguration();
		if (sourceViewerConfiguration instanceof SourceViewerConfig) {
			String fileExtension = "";
			// Without a view the extension stays empty.
			if (tdView != null) {
				fileExtension = tdView.getInput().fileExtensions()
						.get(role);
			}
			((SourceViewerConfig) sourceViewerConfiguration)
					.setFileExtension(fileExtension);
		}
		// The extension must be set before this call, because the call creates the viewer and
		// configures it.
		super.createPartControl(parent);
		// Folding of unchanged regions: the coordinator of the view adds the projection
		// annotations once projection mode is on.
		final ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
		projectionSupport = new CompareProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		// Support is installed before projection is enabled, so it is in place when folding
		// starts.
		projectionSupport.install();
		viewer.enableProjection();
		installRulerLinePainter(true);
	}
	
	@Override
	protected ISourceViewer createSourceViewer(
			final Composite parent,
			final IVerticalRuler ruler,
			final int styles) {
		// The base editor's annotation access and overview ruler fields are filled before the
		// viewer exists, since the decoration support set up below uses them.
		fAnnotationAccess = createAnnotationAccess();
		fOverviewRuler = createOverviewRuler(getSharedColors());

		final ISourceViewer sourceViewer = new DeltaSourceViewer(
				parent, ruler, styles, tdView, role);
		// Called for the side effect of creating decoration support for the new viewer; the
		// returned object is not used.
		getSourceViewerDecorationSupport(sourceViewer);
		return sourceViewer;
	}
	
	@Override
	public void dispose() {
		// super.dispose runs in finally, so the base editor is disposed even if a step here
		// throws.
		try {
			final SourceViewerConfiguration c = getSourceViewerConfiguration();
			if (c instanceof IDisposable) {
				((IDisposable) c).dispose();
			}
			((ITextDoc) getEditorInput()).document().removeDocumentListener(
					onDocument);
			if (projectionSupport != null) {
				projectionSupport.dispose();
			}
			tdView = null;
		} finally {
			super.dispose();
		}
	}
	
	@Override
	protected void doSetInput(final IEditorInput input) throws CoreException {
		// The old input is read before super.doSetInput replaces it, so its document can lose the
		// listener afterwards.
		final IEditorInput editorInput = getEditorInput();
		if (input != editorInput) {
			super.doSetInput(input);
			if (editorInput != null) {
				((ITextDoc) editorInput).document().removeDocumentListener(
						onDocument);
			}
		}
		// The listener is added to the new input's document even when the same input is set again.
		if (input != null) {
			((ITextDoc) input).document().addDocumentListener(onDocument);	
		}
	}
	
	@Override
	protected void editorContextMenuAboutToShow(final IMenuManager menu) {
		// Preview documents get no entries from this method.
		if (tdView.docType() == DocType.PREVIEW) {
			return;
		}
		
		// These named separators fix the order of the menu sections; the appendToGroup calls below
		// only fill them.
		menu.add(new Separator("group.encoding"));
		menu.add(new Separator("group.open"));
		menu.add(new Separator("group.undo"));
		menu.add(new Separator("group.copy"));
		menu.add(new Separator("group.save"));
		menu.add(new Separator("additions"));
		
		final DeltaActionController controller = tdView.controller();
		
		if (isEditable()) {
			final Role r = tdView.getFocusRole();
			// Encoding and Show In are offered only when the focused role's document at index 0
			// has a resource; with no focused role both are left out.
			boolean hasResource = false;
			if (r != null) {
				hasResource = tdView.getInput().doc(0, r).resource() != null;
			}
			if (hasResource) {
				menu.appendToGroup("group.encoding", 
						controller.getAction("setEncoding"));
			}
			// XML tools appear only for TEXT_XML content.
			if (controller.model().contentType() == ContentType.TEXT_XML) {
				menu.appendToGroup("group.encoding", new Separator());
				menu.appendToGroup("group.encoding", controller.getAction(
						"prettifyXml"));
				menu.appendToGroup("group.encoding", controller.getAction(
						"canonicalizeXml"));
			}
			if (hasResource) {
				menu.appendToGroup("group.open", controller.getAction(
						"showIn"));
			}
			addAction(menu, "group.undo", ActionFactory.UNDO.getId());
			addAction(menu, "group.undo", ActionFactory.REDO.getId());
			addAction(menu, "group.copy", ActionFactory.CUT.getId());
			addAction(menu, "group.copy", ActionFactory.COPY.getId());
			addAction(menu, "group.copy", ActionFactory.PASTE.getId());
			addAction(menu, "group.copy", ActionFactory.SELECT_ALL.getId());
			menu.appendToGroup("group.copy", new Separator());
			// Merging non-conflicting changes is offered only in three-way comparisons.
			if (controller.model().isThreeWay()) {
				menu.appendToGroup("group.copy", controller.getAction(
						"mergeNonConflicts"));
			}
			menu.appendToGroup("group.save", controller.getAction(
					"saveAs"));
			menu.appendToGroup("group.save", controller.getAction(
					"saveAsRemote"));
		} else {
			menu.appendToGroup("group.open", controller.getAction(
					"showIn"));
			addAction(menu, "group.copy", ITextEditorActionConstants.COPY);
			addAction(menu, "group.copy", ITextEditorActionConstants.SELECT_ALL);
		}
		// The settings separator sits inside additions, so Preferences comes before the report
		// actions.
		menu.appendToGroup("additions", new Separator(
				"settings"));
		addAction(menu, "settings", ITextEditorActionConstants.CONTEXT_PREFERENCES);
		menu.appendToGroup("additions", controller.getAction(
				"createReportHtml"));
		menu.appendToGroup("additions", controller.getAction(
				"compareSummary"));
	}
	
	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		// Removes smart insert from the modes the editor can toggle through, leaving plain insert
		// mode.
		configureInsertMode(SMART_INSERT, false);
		setInsertMode(INSERT);
		// Starts with an empty extension; createPartControl or setFileExtension sets the real one.
		setSourceViewerConfiguration(new SourceViewerConfig(""));
	}
	
	@Override
	public boolean isEditorInputModifiable() {
		// A read-only file is modifiable too once the view made its pane editable (the user allowed
		// editing it), so typing, Delete and the editing actions work there.
		final ISourceViewer viewer = getSourceViewer();
		return super.isEditorInputModifiable() || (viewer != null && viewer.isEditable());
	}

	/**
	 * Adds or removes the painter of delta boundary lines on the ruler.
	 */
	public void installRulerLinePainter(final boolean install) {
		// The cast relies on createCompositeRuler having supplied the ruler.
		final CompositeRuler cr = (CompositeRuler) getVerticalRuler();
		if (!install) {
			cr.getControl().removePaintListener(onRulerPaint);
			return;
		}
		cr.getControl().addPaintListener(onRulerPaint);
		
		// Only installing recolours the columns to the text widget's background; removing the
		// painter leaves the colours as they are.
		final Color bg = getSourceViewer().getTextWidget().getBackground();
		for (final Iterator it = cr.getDecoratorIterator(); it.hasNext();) {
			((IVerticalRulerColumn) it.next()).getControl().setBackground(bg);
		}
	}
	
	private void paintVerticalRulerColumn(final PaintEvent e) {
		// In a two-way comparison the Role.TWO pane draws no boundary lines.
		if (!tdView.isThreeWay() && role == Role.TWO) {
			return;
		}
		
		final ISourceViewer sourceViewer = getSourceViewer();
		
		if (!(sourceViewer instanceof DeltaSourceViewer)) {
			return;
		}
		
		final List deltas = tdView.deltaModel().getDeltas();
		
		final GC gc = e.gc;
		final int paintHeight = e.height, paintWidth = e.width;
		final int bottomClip = e.y + e.height;

		final Role role = ((DeltaSourceViewer) sourceViewer).role();
		// The first visible character's offset, used to skip deltas that end before it without
		// computing pixels.
		final int topOffset = sourceViewer.getTopIndexStartOffset();
		
		for (final Iterator it = deltas.iterator(); it.hasNext();) {
			final DiffRange delta = (DiffRange) it.next();		
	
			if (delta.shouldSkipPaint(role)) {
				continue;
			}
			final Position position = delta.position(role);
			if (position == null) {
				continue;
			}
			if (position.offset + position.length < topOffset) {
				continue;
			}
			// From its use below, x is the range's top pixel and y its pixel height.
			final Point linePixelRange = TextViewerUtil
					.linePixelRangeFromPosition(sourceViewer, delta
							.position(role));
			// A range lying fully above the visible area, where top plus height is negative, is
			// skipped.
			if (linePixelRange.x + linePixelRange.y < 0) {
				continue;
			}
			// The loop stops at the first range whose top is below the clip, so deltas after it
			// are not drawn; this relies on the list being in document order.
			if (linePixelRange.x > bottomClip) {
				break;
			}

			// For x = 40 and y = 30, startLine is 41, and the two one-pixel lines are filled at
			// rows 40 and 70 across the full width.
			final int startLine = linePixelRange.x + 1;
			final int height = linePixelRange.y;
			
			gc.setBackground(tdView.getColor(delta, DeltaPart.FG));
			// Both lines are drawn only when the top line lies within the paint height.
			if (startLine <= paintHeight) {		
				gc.fillRectangle(0, startLine - 1, paintWidth, 1);
				gc.fillRectangle(0, startLine + height - 1, paintWidth, 1);
			}
		}		
	}
			
	/**
	 * Asks every ruler column's control to repaint.
	 */
	public void redrawRuler() {
		for (final Iterator it = ((CompositeRuler)
				getVerticalRuler()).getDecoratorIterator(); it.hasNext();)  {
			((IVerticalRulerColumn) it.next()).getControl().redraw();
		}	
	}
	
	/**
	 * Applies the theme's fold marker colour again.
	 */
	public void refreshProjectionTheme() {
		if (projectionSupport != null) {
			projectionSupport.applyThemeColors();
		}
	}
	
	public final Role role() {
		return role;
	}
	
	@Override
	protected void rulerContextMenuAboutToShow(final IMenuManager menu) {
		// The menu is cleared, so the ruler menu holds only the line number toggle, which writes
		// to the shared editors preference store rather than the comparison's preferences.
		menu.removeAll();
		final ResourceBundle bundle = TextMsg.constructedKeyBundle();
		final IPreferenceStore store = EditorsUI.getPreferenceStore();
		menu.add(new TogglePrefAction(bundle, "TogglePrefAction_showLineNumbers.", 
				store, AbstractDecoratedTextEditorPreferenceConstants.
				EDITOR_LINE_NUMBER_RULER));
		menu.update(true);
	}
	
	@Override
	public void setAction(final String actionID, final IAction action) {
		// Applies to every action set through here, including those made by super.createActions.
		if (OS.OSX && (actionID.equals(ActionMaker.UNDO.getId()) ||
				actionID.equals(ActionMaker.REDO.getId()))) {
			// no images for undo/redo on OS X
			action.setImageDescriptor(null);
			action.setDisabledImageDescriptor(null);
		}
		super.setAction(actionID, action);
	}
	
	public void setFileExtension(String fileExtension) {
		final SourceViewerConfiguration sourceViewerConfiguration = 
				getSourceViewerConfiguration();
		if (sourceViewerConfiguration instanceof SourceViewerConfig) {
			SourceViewerConfig sourceViewerConfig = 
					(SourceViewerConfig) sourceViewerConfiguration;
			// An empty extension, or the one already configured, changes nothing; otherwise an
			// existing viewer is unconfigured and configured again so the new extension takes
			// effect. Before the viewer exists, only the configuration is updated.
			if (!fileExtension.isEmpty() && 
					!fileExtension.equals(sourceViewerConfig.getFileExtension())) {
				sourceViewerConfig.setFileExtension(fileExtension);
				final ISourceViewer sourceViewer = sourceViewer();
				if (sourceViewer instanceof ISourceViewerExtension2) {
					((ISourceViewerExtension2)
							sourceViewer).unconfigure();
					sourceViewer.configure(
							sourceViewerConfiguration);
				}
			}
		}
	}
	
	public ISourceViewer sourceViewer() {
		return getSourceViewer();
	}
		
	@Override
	public boolean validateEditorInputState() {
		// Replaces the base state validation with the modifiable check alone, which also counts a
		// pane the view made editable.
		return isEditorInputModifiable();
	}
}
