/*
 * Holds command definition ids for file-level text actions, each built by appending a suffix to
 * one shared prefix.
 */
package com.garmedor.text.internal.ui.actions;

public final class TextActionDefinitionIds
{
	public static final String _PREFIX = "com.garmedor.text.ui";

	public static final String SET_ENCODING = _PREFIX + ".file.setEncoding";

	/**
	 * Each suffix ends with the matching short id in TextActionId, so the two sets line up by
	 * name.
	 */
	public static final String CONVERT_TO_WINDOWS = _PREFIX
		+ ".file.convertLineEndingsToWindows";
	public static final String CONVERT_TO_UNIX = _PREFIX
		+ ".file.convertLineEndingsToUnix";
	public static final String CONVERT_TO_MACOS9 = _PREFIX
		+ ".file.convertLineEndingsToMacOS9";

	/**
	 * The private constructor blocks instantiation of this constants-only holder.
	 */
	private TextActionDefinitionIds() {
	}
}
