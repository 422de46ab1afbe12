/*
 * Gives all documents of one TextDeltaView a shared undo context so that operations on any of its
 * panes can be grouped and flushed together.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;

import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;

public class MergeUndoContext
    implements IUndoContext
{
    /**
     * Maps an ObjectUndoContext to the viewer of the role whose document equals its object; any
     * other context, a null object, no input or no match give null.
     */
    public static ISourceViewer getViewer(TextDeltaView tdView,
        IUndoContext context)
    {
        if(context instanceof ObjectUndoContext)
        {
            Object object = ((ObjectUndoContext)context).getObject();
            ITextDeltaDoc tdDoc = tdView.getInput();
            if(object == null || tdDoc == null)
                return null;
            
            Map<Role, IDocument> documents = tdDoc.documents();
            for(Role role : documents.keySet())
            {
                if(object.equals(documents.get(role)))
                    return tdView.viewer(role);
            }
        }
        
        return null;
    }
    
    
    private final TextDeltaView tdView;
    
    
    public MergeUndoContext(TextDeltaView tdView)
    {
        this.tdView = tdView;
    }
    
    
    /**
     * Equality and hash follow the view alone, so separately created instances for one view are
     * interchangeable in the history.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof MergeUndoContext)
            || !this.tdView.equals(((MergeUndoContext)obj).tdView))
            return false;
        
        return true;
    }
    
    
    @Override
    public String getLabel()
    {
        return null;
    }
    
    
    @Override
    public int hashCode()
    {
        return this.tdView.hashCode();
    }
    
    
    /**
     * Also matches the per-document context of any pane of the view, so queries with this context
     * find edits made in those panes.
     */
    @Override
    public boolean matches(IUndoContext context)
    {
        if(this.tdView == null)
            return false;
        
        return getViewer(this.tdView, context) != null ? true : this == context;
    }
}
