package com.garmedor.text.internal.ui.handlers;

import com.garmedor.script.Role;
import com.garmedor.text.MergeOp;
import com.garmedor.text.internal.ui.MergeSupport;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handles merging text deltas in the active editor's {@link TextDeltaView}.
 */
public class MergeHandler extends AbstractHandler implements IExecutableExtension {

	/** The operation to perform. */
	private MergeOp mergeOp;

	@Override
	public Object execute(ExecutionEvent event) {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor == null)
			return null;

		// Only text delta views can be merged here; other delta views are silently ignored.
		Object view = editor.getAdapter(DeltaView.class);
		if (!(view instanceof TextDeltaView))
			return null;
		
		TextDeltaView tdView = (TextDeltaView) view;
		// A view with no focused side has no role to merge into, so the command does nothing.
		Role role = MergeSupport.focusedRole(tdView);
		if (role == null) return null;

		MergeSupport.merge(tdView, role, mergeOp);

		return null;
	}

	/* 
	 * IExecutableExtension interface
	 */

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Without a string parameter, data becomes null and toMergeOp throws, so the handler
		// cannot be created with no mergeOp.
		mergeOp = toMergeOp(data instanceof String ? (String) data : null);
	}

	/**
	 * Converts a command's {@code mergeOp} parameter to a {@link MergeOp}.
	 * 
	 * @param data The command's {@code mergeOp} parameter value.
	 * @throws IllegalArgumentException If {@code data} does not correspond
	 * to a {@link MergeOp}
	 */
	static MergeOp toMergeOp(String data) {
		// Matching is exact and case-sensitive; "replace" or a null value falls through to the
		// exception.
		if ("REPLACE".equals(data)) return MergeOp.REPLACE;
		if ("APPEND".equals(data)) return MergeOp.APPEND;
		if ("DELETE".equals(data)) return MergeOp.DELETE;

		throw new IllegalArgumentException("Unknown merge operation: " + data);
	}

}
