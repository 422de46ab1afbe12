/*
 * Holds short text action ids for file actions and XML actions; unlike the definition ids, they
 * carry no prefix.
 */
package com.garmedor.text.internal.ui.actions;

public final class TextActionId
{
	// File
	public static final String CONVERT_TO_WINDOWS = "convertLineEndingsToWindows";
	public static final String CONVERT_TO_UNIX = "convertLineEndingsToUnix";
	public static final String CONVERT_TO_MACOS9 = "convertLineEndingsToMacOS9";

	public static final String SET_ENCODING = "setEncoding";

	// XML
	public static final String CANONICALIZE_XML = "canonicalizeXml";
	public static final String PRETTIFY_XML = "prettifyXml";

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private TextActionId() {
	}
}
