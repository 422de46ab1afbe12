package com.garmedor.text.internal.ui;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.MergeDirection;
import com.garmedor.text.MergeOp;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.ContentArea;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.osgi.util.NLS;

/**
 * Shared helpers for the merge commands of a {@link TextDeltaView}.
 */
public final class MergeSupport
{
    private static final Logger LOG = LoggerFactory.getLogger(MergeSupport.class);


    /**
     * The role whose pane currently owns the keyboard focus.
     *
     * @param tdView the text delta view, may be {@code null}
     * @return the role of the pane with the focus, {@code null} if none
     */
    public static Role focusedRole(TextDeltaView tdView)
    {
        // A null view has no focused role.
        if(tdView == null)
            return null;

        for(Role role : tdView.roles())
        {
            ContentArea area = tdView.contentArea(role);
            if(area == null || area.isDisposed())
                continue;

            if(area.isFocusControl())
                return role;
        }

        return null;
    }


    /**
     * Merges the difference at the caret of {@code role}, or the selected
     * difference, into the destination role of the current layout.
     * 
     * @param tdView
     *     {@link TextDeltaView} associated with the compared contents
     * @param role
     *     source {@link Role} containing contents merged into the other
     * @param mergeOp
     *     specific merge command
     * @return
     *     {@code true} if a merge has been carried out successfully
     */
    public static boolean merge(TextDeltaView tdView, Role role, MergeOp mergeOp)
    {
        if(tdView == null || role == null || mergeOp == null)
            return false;
        
        // The destination depends on the role, whether the comparison is three-way and the pane
        // orientation; null means this layout has no target for the role.
        Role dst = MergeDirection.destination(
            role,
            tdView.isThreeWay(),
            tdView.getOrientation()
        );
        if(dst == null)
        {
            if(LOG.isInfoEnabled())
                LOG.info(NLS.bind("No merge destination for {0} in this layout", role));
            return false;
        }
        
        DiffRange delta = tdView.getDeltaFromCursor(role);
        // With no difference at the caret, the selected difference is merged instead.
        if(delta == null)
            delta = tdView.deltaModel().getSelected();
        
        if(delta == null || delta.isSame())
        {
            if(LOG.isInfoEnabled())
                LOG.info(NLS.bind("No difference to merge at the caret of {0}", role));
            return false;
        }
        
        // The difference is selected before merging, so it is the one shown while the merge runs.
        tdView.deltaModel().selectDelta(delta, false, true);

        try
        {
            tdView.deltaModel().merge(mergeOp, Arrays.asList(new DiffRange[] { delta }), role, dst, null);
            return true;
        }
        catch(BadLocationException e)
        {
            LOG.error("Merge failed", e);
            return false;
        }
    }


    private MergeSupport()
    {
    }
}
