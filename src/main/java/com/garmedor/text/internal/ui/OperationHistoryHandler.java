/*
 * Keeps a TextDeltaView's shared merge undo context in step with the workbench operation history.
 * From construction it listens to the global history, tags each added operation that belongs to
 * one of the view's documents with a MergeUndoContext, untags removed ones, and then refreshes the
 * focused editor's undo and redo actions. dispose flushes the context's operations and detaches
 * the listener, after which notifications are ignored.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.text.internal.ui.editor.TextEditor;
import com.garmedor.text.ui.TextDeltaView;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;

public class OperationHistoryHandler
{
    /**
     * dispose clears tdView, so a notification arriving afterwards is dropped here.
     */
    private final IOperationHistoryListener onOpHistory = new IOperationHistoryListener()
    {
        @Override
        public void historyNotification(OperationHistoryEvent event)
        {
            if(OperationHistoryHandler.this.tdView != null)
                OperationHistoryHandler.this.historyNotification(event);
        }
    };
    private IOperationHistory opHistory;
    private TextDeltaView tdView;
    
    
    public OperationHistoryHandler(TextDeltaView tdView)
    {
        if(tdView == null)
            throw new NullPointerException("tdView");
        
        this.tdView = tdView;
        
        // The history is shared by all editors, so historyNotification must filter out operations
        // on other documents.
        this.opHistory = OperationHistoryFactory.getOperationHistory();
        this.opHistory.addOperationHistoryListener(this.onOpHistory);
    }
    
    
    /**
     * Clears all operations of the merge undo context of the
     * {@link TextDeltaView} from the operation history.
     */
    public void clear()
    {
        // Removes the view's merge context from both the undo and the redo history; a fresh
        // instance works because MergeUndoContext compares by view.
        this.opHistory.dispose(new MergeUndoContext(this.tdView), true, true,
            true);
    }
    
    
    public void dispose()
    {
        // Clears before removing the listener and nulling the fields; nulling opHistory makes a
        // second call do nothing.
        if(this.opHistory != null)
        {
            if(this.tdView != null)
                clear();
            this.opHistory.removeOperationHistoryListener(this.onOpHistory);
            this.opHistory = null;
        }
        this.tdView = null;
    }
    
    
    private void historyNotification(OperationHistoryEvent event)
    {
        IUndoableOperation undoOp = event.getOperation();
        
        ITextViewer tViewer = null;
        // The first context that maps to one of the view's documents decides; operations on other
        // documents return below untouched.
        for(IUndoContext undoCtx : undoOp.getContexts())
        {
            tViewer = MergeUndoContext.getViewer(this.tdView, undoCtx);
            if(tViewer != null)
                break;
        }
        
        if(tViewer == null)
            return;
        
        int type = event.getEventType();
        
        // Tagging added operations lets clear reach every edit in the view's panes through one
        // context.
        if(type == OperationHistoryEvent.OPERATION_ADDED)
            undoOp.addContext(new MergeUndoContext(this.tdView));
        else if(type == OperationHistoryEvent.OPERATION_REMOVED)
            undoOp.removeContext(new MergeUndoContext(this.tdView));
        
        // Undo and redo actions are refreshed on every event for a matching operation so their
        // enabled state follows the history; without a focused pane nothing is refreshed.
        Role role = this.tdView.getFocusRole();
        if(role == null)
            return;
        
        TextEditor editor = this.tdView.editor(role);
        IAction[] actions = new IAction[] {
            editor.getAction(ITextEditorActionConstants.REDO),
            editor.getAction(ITextEditorActionConstants.UNDO),
        };
        for(IAction action : actions)
        {
            if(action instanceof IUpdate)
                ((IUpdate)action).update();
        }
    }
}
