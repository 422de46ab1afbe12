/*
 * Event sourced by a TextMergeViewer that pairs one PositionDiff with a Role.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.Role;
import com.garmedor.rangedifferencer.PositionDiff;

import java.util.EventObject;

import org.eclipse.swt.custom.StyleRange;

public class PositionDiffStyleEvent extends EventObject
{
	private static final long serialVersionUID = 1616168489987159257L;
	public final PositionDiff diff;
	public final Role role;
	/**
	 * The styles and ranges arrays start null and are left for receivers to set.
	 */
	public StyleRange[] styles;
	public int[] ranges;

	public PositionDiffStyleEvent( final TextMergeViewer viewer,
		final PositionDiff diff, final Role role )
	{
		super( viewer );
		this.diff = diff;
		this.role = role;
	}
}
