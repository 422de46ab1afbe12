/*
 * Shows a small clickable arrow over the difference under the pointer in a comparison pane and
 * merges that difference toward one side when it is clicked. Parent mouse notifications arrive
 * through typed listeners and are copied into untyped events, while key and mouse events on the
 * arrow and mouse events on sibling widgets arrive directly; all of them meet in handleEvent.
 * handleEvent hit-tests the cached pointer position against the view's differences, then hides the
 * arrow or places it with an image from MergeArrowImage. Scrolling and delta changes replay a
 * synthetic move or exit through internalUpdate, and listeners live from construction until
 * disposal.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.MergeOp;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.UIMsg;
import com.norvabex.ui.swt.ImageCanvas;
import com.norvabex.util.OS;

import java.util.Arrays;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IViewportListener;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

public class MergeOverlayArrow
    extends ImageCanvas
{
    /**
     * A press on the parent only refreshes the cached pointer positions, while enter, exit and
     * move are converted and sent through handleEvent like the arrow's own events.
     */
    private class TypedMouseListener
        implements MouseListener, MouseMoveListener, MouseTrackListener
    {
        @Override
        public void mouseDoubleClick(MouseEvent e)
        {
        }
        
        
        @Override
        public void mouseDown(MouseEvent e)
        {
            updateCachedCursorPositions(e);
        }
        
        
        @Override
        public void mouseEnter(MouseEvent e)
        {
            handleEvent(getUntypedEvent(SWT.MouseEnter, e));
        }
        
        
        @Override
        public void mouseExit(MouseEvent e)
        {
            handleEvent(getUntypedEvent(SWT.MouseExit, e));
        }
        
        
        @Override
        public void mouseHover(MouseEvent e)
        {
        }
        
        
        @Override
        public void mouseMove(MouseEvent e)
        {
            handleEvent(getUntypedEvent(SWT.MouseMove, e));
        }
        
        
        @Override
        public void mouseUp(MouseEvent e)
        {
        }
    }
    
    public static final int DEFAULT_HEIGHT = 10;
    /**
     * The difference under the pointer may have moved or vanished, so the arrow is recomputed on
     * any delta or selection change.
     */
    private IDeltaListener onDelta = new IDeltaListener()
    {
        @Override
        public void deltasChanged()
        {
            internalUpdate();
        }
        
        
        @Override
        public void selectionChanged(boolean reveal)
        {
            internalUpdate();
        }
    };
    
    /**
     * Records the pointer in display coordinates before dispatching, because handleEvent hit-tests
     * this cached point rather than the event's own coordinates.
     */
    private Listener onKeyMouse = (Event event) -> {
        MergeOverlayArrow.this.ptCursor =
            ((Control)event.widget).toDisplay(event.x, event.y);
        MergeOverlayArrow.this.handleEvent(event);
    };
    
    private TypedMouseListener onMouseRuler = new TypedMouseListener();
    /**
     * Scrolling moves the text under a still pointer, so the arrow is recomputed on each viewport
     * change.
     */
    private IViewportListener onViewport = (int verticalOffset) -> {
        MergeOverlayArrow.this.internalUpdate();
    };
    
    private final TextDeltaView tdView;
    private final ITextViewer tViewer;
    /**
     * Horizontal start and width of the hot spot inside the parent; -1 for either takes the value
     * from the parent's client area.
     */
    private final int x;
    private final int width;
    private final boolean toRight;
    
    /**
     * Pointer position in display coordinates, used to find the difference under the pointer and
     * to test clicks against the hot spot.
     */
    private Point ptCursor = new Point(0, 0);
    /**
     * Pointer position from the last typed mouse event, also in display coordinates;
     * isCursorOverArrow tests it to choose the hot image.
     */
    private Point ptCursorRuler = new Point(0, 0);
    
    /**
     * Difference the arrow stands for, or null when there is nothing to act on; key events and
     * clicks read it.
     */
    private DiffRange delta;
    
    
    public MergeOverlayArrow(TextDeltaView tdView, ITextViewer tViewer,
        Composite parent, int style, int x, int width, boolean toRight)
    {
        // Transparent, without background and without focus, so the arrow overlays the parent
        // without taking keyboard input.
        super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.NO_FOCUS);
        
        this.tdView = tdView;
        this.tViewer = tViewer;
        this.x = x;
        this.width = width;
        this.toRight = toRight;
        
        setCursor(tdView.getCursor(SWT.CURSOR_HAND));
        
        String text = toolTipText();
        
        // On macOS a JFace tooltip shifted 16 pixels down replaces the native one; other platforms
        // use the control's own tooltip text.
        if(OS.OSX)
        {
            DefaultToolTip toolTip = new DefaultToolTip(this, DefaultToolTip.NO_RECREATE, false);
            toolTip.setText(text);
            toolTip.setShift(new Point(0, 16));
        }
        else
            setToolTipText(text);
        
        // Stays hidden until handleEvent finds a difference under the pointer.
        setVisible(false);
        installListeners(true);
        
        // Mirrors installListeners(true), so no listener on the parent, viewer, view or siblings
        // outlives the arrow.
        addDisposeListener((DisposeEvent e) -> {
            MergeOverlayArrow.this.installListeners(false);
        });
    }
    
    
    /**
     * Always spans the parent's full client height; a client area of (0, 0, 30, 400) with x -1 and
     * width 10 gives (0, 0, 10, 400).
     */
    private Rectangle getHotSpotArea()
    {
        Composite parent = getParent();
        Rectangle rcParent = parent.getClientArea();
        int _x = this.x == -1 ? rcParent.x : this.x;
        int _width = this.width == -1 ? rcParent.width : this.width;
        Rectangle rcHotSpot =
            new Rectangle(_x, rcParent.y, _width, rcParent.height);
        return rcHotSpot;
    }
    
    
    /**
     * Lets typed parent notifications share handleEvent with untyped ones; the cached positions
     * are updated first because handleEvent reads them instead of the event's x and y.
     */
    private Event getUntypedEvent(int type, MouseEvent e)
    {
        updateCachedCursorPositions(e);
        
        Event event = new Event();
        event.button = e.button;
        event.count = e.count;
        event.data = e.data;
        event.display = e.display;
        event.stateMask = e.stateMask;
        event.time = e.time;
        event.type = type;
        event.widget = e.widget;
        event.x = e.x;
        event.y = e.y;
        return event;
    }
    
    
    private void handleEvent(Event event)
    {
        // Preview documents never show the arrow or react to input.
        if(this.tdView.docType() == DocType.PREVIEW)
            return;
        
        Composite parent = getParent();
        Point yDelta = new Point(0, 0);
        // The hit test uses the cached display y and writes the arrow's vertical position into the
        // x field of yDelta.
        DiffRange delta = this.tdView.getHitDelta(this.tViewer, this.ptCursor.y, yDelta);
        // A disposed difference, or no relation on this side, leaves nothing to act on, which
        // hides the arrow below.
        if(delta != null && delta.isDisposed())
            delta = null;
        
        Relation relation = tdView.getRelation(this.tViewer, this.toRight);
        
        if(relation == null)
            delta = null;
        
        Rectangle rcHotSpot = getHotSpotArea();
        
        switch(event.type)
        {
        // Key events only swap the image, and the early return leaves the remembered difference
        // unchanged.
        case SWT.KeyDown:
        case SWT.KeyUp:
            handleKeyEvent(event);
            return;
        
        case SWT.MouseDown:
            // Stored before handleMouseDown because that method merges this.delta, not the local
            // value.
            this.delta = delta;
            handleMouseDown(event);
            break;
            
        case SWT.MouseExit:
            // Leaving a control while still inside the hot spot, such as moving from the parent
            // onto the arrow, keeps the arrow shown; only an exit outside the hot spot clears it.
            if(!rcHotSpot.contains(parent.toControl(this.ptCursor)))
                delta = null;
            // falls through
        case SWT.MouseMove:
        case SWT.MouseEnter:
            if(delta == null)
            {
                setVisible(false);
                getParent().redraw();
            }
            else
            {
                // The modifier state of the event picks the merge operation, and hot picks the
                // highlighted image when the last typed pointer position lies on the arrow.
                boolean hot = isCursorOverArrow();
                
                Image image = MergeArrowImage.getImage(delta.getKinds(),
                    MergeOp.getOperation(event.stateMask), this.toRight, hot);
                setImage(image);
                
                // Already the new image's size, because setImage resizes the canvas to the image
                // bounds.
                Point szArrow = getSize();
                // right-aligned arrows keep a small margin to the hot spot border
                int alignment = this.toRight ? (rcHotSpot.width - szArrow.x - 2) : 0;
                
                // One pixel down from the hit position, clamped at 0 so a negative position never
                // lifts the arrow above the parent's top edge.
                int y = yDelta.x + 1;
                if(y < 0)
                    y = 0;
                
                // With a hot spot at x 0, width 20 and a 12 pixel arrow, a right arrow lands at x
                // 7 and ends at 19, and a left arrow lands at x 1.
                int x = rcHotSpot.x + 1 + alignment;
                setLocation(x, y);
                
                setVisible(true);
            }
            break;
        
        default:
            assert false : "event.type";
            return;
        }
        
        // Moves, enters and exits all remember their result, so a null here makes later clicks and
        // modifier keys do nothing.
        this.delta = delta;
    }
    
    
    /**
     * Acts only on MOD1 and MOD2 while the arrow is visible over a difference. SWT reports the
     * modifier state from before a key event, so the pressed key is added on KeyDown and the
     * released key removed on KeyUp; otherwise the image would trail the keyboard by one key.
     */
    private void handleKeyEvent(Event event)
    {
        if(event.keyCode != SWT.MOD1 && event.keyCode != SWT.MOD2
            || !isVisible() || this.delta == null)
            return;
        
        int stateMask = event.stateMask;
        
        switch(event.type)
        {
        case SWT.KeyDown:
            stateMask |= event.keyCode;
            break;
        
        case SWT.KeyUp:
            stateMask &= ~event.keyCode;
            break;
        
        default:
            assert false : "event.type";
            return;
        }
        
        boolean hot = isCursorOverArrow();
        
        setImage(MergeArrowImage.getImage(delta.getKinds(),
            MergeOp.getOperation(stateMask), this.toRight, hot));
    }
    
    
    /**
     * Selects the remembered difference first, then merges it only when the click's x lies within
     * the hot spot, both edges included. toRight true copies from the relation's first role to its
     * last role, false the other way; a BadLocationException is printed and swallowed.
     */
    private void handleMouseDown(Event e)
    {
        Relation relation = this.tdView.getRelation(this.tViewer, this.toRight);
        
        if(relation == null)
            return;
        
        Composite parent = getParent();
        
        if(e.widget == this && this.delta != null && !this.delta.isSame())
        {
            this.tdView.deltaModel().selectDelta(this.delta, false, false);
            
            Point _ptCursor = parent.toControl(this.ptCursor);
            Rectangle rcHotSpot = getHotSpotArea();
            // merge only when the click lies horizontally within the hot spot
            if(rcHotSpot.x > _ptCursor.x || _ptCursor.x > rcHotSpot.x + rcHotSpot.width)
                return;
            
            MergeOp mergeOp = MergeOp.getOperation(e.stateMask);

            Role src = this.toRight ? relation.firstRole() : relation.lastRole();
            Role dst = this.toRight ? relation.lastRole() : relation.firstRole();
            
            try
            {
                this.tdView.deltaModel().merge(mergeOp,
                    Arrays.asList(new DiffRange[] { this.delta }), src, dst,
                    null);
            }
            catch(BadLocationException ex)
            {
                ex.printStackTrace();
            }
        }
        else if(e.widget == parent)
            parent.setFocus();
    }
    
    
    /**
     * Pairs three click gestures with the replace, append and delete command ids so each also
     * shows a bound shortcut, and fills in the platform's MOD1 key name.
     */
    private static String toolTipText() {
        final String mod1 = OS.mod1Key();
        return NLS.bind(UIMsg.MergeArrow_toolTipText, new Object[] {
            gesture(UIMsg.MergeArrow_gestureClick, MergeCommandIds.REPLACE),
            gesture(NLS.bind(UIMsg.MergeArrow_gestureMod1Click, mod1), MergeCommandIds.APPEND),
            gesture(NLS.bind(UIMsg.MergeArrow_gestureMod1ShiftClick, mod1), MergeCommandIds.DELETE)
        });
    }

    /**
     * Returns {@code mouseGesture} combined with the active keyboard shortcut
     * of the command {@code commandId}, or just {@code mouseGesture} when the
     * command is not bound.
     */
    private static String gesture(final String mouseGesture, final String commandId) {
        final String key = activeBinding(commandId);
        return key == null ? mouseGesture : NLS.bind(UIMsg.MergeArrow_gestureOrKey, mouseGesture, key);
    }

    /**
     * Best active binding for {@code commandId} from the workbench binding
     * service. {@code null} when there is no workbench/service or the command
     * has no (or an empty) binding.
     */
    private static String activeBinding(final String commandId) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        final IBindingService service = PlatformUI.getWorkbench()
            .getService(IBindingService.class);
        if (service == null) {
            return null;
        }
        final String binding = service.getBestActiveBindingFormattedFor(commandId);
        return binding == null || binding.isEmpty() ? null : binding;
    }
    
    
    /**
     * Adds or removes one fixed listener set, so a false call after a true call undoes everything:
     * typed mouse listeners on the parent, key and mouse listeners on the arrow, and scroll and
     * delta notifications from viewer and view.
     */
    private void installListeners(boolean install)
    {
        Composite parent = getParent();
        
        if(install)
        {
            parent.addMouseListener(this.onMouseRuler);
            parent.addMouseTrackListener(this.onMouseRuler);
            parent.addMouseMoveListener(this.onMouseRuler);
            addListener(SWT.KeyDown, this.onKeyMouse);
            addListener(SWT.KeyUp, this.onKeyMouse);
            addListener(SWT.MouseDown, this.onKeyMouse);
            addListener(SWT.MouseEnter, this.onKeyMouse);
            addListener(SWT.MouseExit, this.onKeyMouse);
            addListener(SWT.MouseMove, this.onKeyMouse);
            this.tViewer.addViewportListener(this.onViewport);
            this.tdView.addDeltaListener(this.onDelta);
        }
        else
        {
            parent.removeMouseListener(this.onMouseRuler);
            parent.removeMouseTrackListener(this.onMouseRuler);
            parent.removeMouseMoveListener(this.onMouseRuler);
            removeListener(SWT.KeyDown, this.onKeyMouse);
            removeListener(SWT.KeyUp, this.onKeyMouse);
            removeListener(SWT.MouseDown, this.onKeyMouse);
            removeListener(SWT.MouseEnter, this.onKeyMouse);
            removeListener(SWT.MouseExit, this.onKeyMouse);
            removeListener(SWT.MouseMove, this.onKeyMouse);
            this.tViewer.removeViewportListener(this.onViewport);
            this.tdView.removeDeltaListener(this.onDelta);
        }
        
        // Without a live text widget the sibling listeners are skipped, while the listeners above
        // are still changed.
        StyledText stText = this.tViewer.getTextWidget();
        if(stText == null || stText.isDisposed())
            return;
        
        Control[] children =
            ControlUtil.getChildren(stText.getParent(), Widget.class);
        
        // Siblings get enter, exit and move so the arrow follows the pointer across them; the
        // parent has typed listeners already, and image canvases, including other arrows, are left
        // out.
        for(Widget widget : children)
        {
            if(widget == parent || widget instanceof ImageCanvas)
                continue;
            
            if(install)
            {
                widget.addListener(SWT.MouseEnter, this.onKeyMouse);
                widget.addListener(SWT.MouseExit, this.onKeyMouse);
                widget.addListener(SWT.MouseMove, this.onKeyMouse);
            }
            else
            {
                widget.removeListener(SWT.MouseEnter, this.onKeyMouse);
                widget.removeListener(SWT.MouseExit, this.onKeyMouse);
                widget.removeListener(SWT.MouseMove, this.onKeyMouse);
            }
        }
    }
    
    
    /**
     * Replays the last known pointer position: a MouseMove when the pointer is inside the text
     * widget's client area, otherwise a MouseExit. The cached positions are not refreshed, so the
     * hit test uses the last real mouse event.
     */
    private void internalUpdate()
    {
        StyledText parent = this.tViewer.getTextWidget();
        Point pointer = parent.toControl(parent.getDisplay().getCursorLocation());
        
        Event e = new Event();
        e.type = parent.getClientArea().contains(pointer) ? SWT.MouseMove : SWT.MouseExit;
        e.widget = parent;
        e.x = pointer.x;
        e.y = pointer.y;
        
        handleEvent(e);
    }
    
    
    /**
     * Converts the typed-event pointer position into parent coordinates, the same space as the
     * arrow's bounds.
     */
    private boolean isCursorOverArrow()
    {
        Rectangle rcBounds = getBounds();
        boolean hit = rcBounds.contains(getParent().toControl(this.ptCursorRuler));
        return hit;
    }
    
    
    /**
     * Sizes the canvas to the image so callers can read the arrow size right after setting it.
     */
    @Override
    public void setImage(Image image)
    {
        super.setImage(image);
        
        if(!isDisposed())
        {
            Rectangle rcImage = image.getBounds();
            setSize(rcImage.width, rcImage.height);
        }
    }
    
    
    /**
     * Both points get the same display position; onKeyMouse later updates only ptCursor.
     */
    private void updateCachedCursorPositions(MouseEvent e)
    {
        this.ptCursorRuler = ((Control)e.widget).toDisplay(e.x, e.y);
        this.ptCursor = ((Control)e.widget).toDisplay(e.x, e.y);
    }
}
