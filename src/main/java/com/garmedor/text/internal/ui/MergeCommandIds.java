/*
 * Holds, as string constants, the id of the comparison pane context and the ids of the append,
 * delete and replace merge commands.
 */
package com.garmedor.text.internal.ui;

public final class MergeCommandIds
{
    public static final String CONTEXT = "com.garmedor.text.contexts.comparisonPane";
    public static final String APPEND = "com.garmedor.text.ui.merge.append";
    public static final String DELETE = "com.garmedor.text.ui.merge.delete";
    public static final String REPLACE = "com.garmedor.text.ui.merge.replace";
    
    private MergeCommandIds()
    {
    }
}
