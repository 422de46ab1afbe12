/*
 * Holds localized strings for the text UI. The NLS call in the static block fills each public
 * static String field from the bundle named after this class, matching each field name to a key of
 * the same name. A second ResourceBundle, named by inserting "Constructed" before the simple class
 * name, is loaded right after and is handed out through getResourceBundle. Both loads happen when
 * the class is first initialized, so the first read of any field or of the bundle triggers them.
 */
package com.garmedor.text.internal;

import com.norvabex.ClassHelper;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * The message fields are assigned by NLS through reflection rather than by code in this class.
 */
@SuppressWarnings( "unused" )
public final class TextMessages extends NLS
{
	static
	{
		Class<TextMessages> clazz = TextMessages.class;
		// NLS assigns each public static String field the value of the key that has the same name.
		NLS.initializeMessages( clazz.getName(), clazz );
		String pkgName = ClassHelper.getPackageName( clazz );
		String simpleName = ClassHelper.getSimpleName( clazz );
		// A second bundle named from the package plus ".Constructed" plus the simple class name.
		// For example, com.garmedor.text.internal.ConstructedTextMessages.
		String bundleName = pkgName + ".Constructed" + simpleName;
		// getBundle uses the default locale and throws MissingResourceException when no bundle of
		// that name exists, which makes class initialization fail.
		resourceBundle = ResourceBundle.getBundle( bundleName );
	}

	/**
	 * Assigned once in the static initializer above; this is legal before the declaration because
	 * Java forbids only reads of a field ahead of its declaration.
	 */
	private static final ResourceBundle resourceBundle;

	/**
	 * Returns the "Constructed" bundle, not the one NLS used to fill the fields.
	 */
	public static ResourceBundle getResourceBundle()
	{
		return resourceBundle;
	}

	/**
	 * Each field name is its message key, so renaming a field without renaming its key breaks the
	 * match.
	 */
	public static String AllComparisonsPrefPage_comparisonAlgorithm;
	public static String AllComparisonsPrefPage_historySize;
	public static String AllComparisonsPrefPage_useCommonScrollBar;
	public static String AllComparisonsPrefPage_scrolling;
	public static String AllComparisonsPrefPage_history;
	public static String AllComparisonsPrefPage_links;
	public static String AllComparisonsPrefPage_syncVScrolling;
	public static String AllComparisonsPrefPage_syncHScrolling;
	public static String AllComparisonsPrefPage_followLinks;
	public static String AllComparisonsPrefPage_launchMruSession;

	public static String ConvertLineDelimitersAction_menuItem_label_suffix;
	public static String ConvertLineDelimitersAction_menuItem_label_windows;
	public static String ConvertLineDelimitersAction_menuItem_label_unix;

	public static String TextContentArea_readOnlyWarning;

	public static String FileEditingPrefPage_changeAlert;
	public static String FileEditingPrefPage_documents;
	public static String FileEditingPrefPage_editing;
	public static String FileEditingPrefPage_deleteAlert;
	public static String FileEditingPrefPage_encoding;
	public static String FileEditingPrefPage_newCharset;
	public static String FileEditingPrefPage_canEditReadOnly;
	public static String FileEditingPrefPage_newDelimiter;
	public static String FileEditingPrefPage_delimiter;
	public static String FileEditingPrefPage_breakLines;

	public static String FileFiltersPrefPage_description;
	public static String FileFiltersPrefPage_target;
	public static String FileFiltersPrefPage_expression;

	public static String FilePrefPage_visualization;
	public static String FilePrefPage_ignoreCase;
	public static String FilePrefPage_ignoreDelimiters;
	public static String FilePrefPage_showPseudoConflicts;
	public static String FilePrefPage_ignoreWhitespace;
	public static String FilePrefPage_showInlineChanges;
	public static String FilePrefPage_useSingleLine;
	public static String FilePrefPage_colorsAndFonts;
	public static String FilePrefPage_colorAndFontLink;
	public static String FilePrefPage_useOptimalDifferencer;
	public static String FilePrefPage_useSuboptimalDifferencer;

	public static String PreviewCompareInput_contentAreaTitle;
	public static String SummaryPanel_conflict;

	public static String SummaryPanel_conflicts;
	public static String SummaryPanel_additions;
	public static String SummaryPanel_deletions;
	public static String SummaryPanel_deletion;
	public static String SummaryPanel_addition;

	public static String SummaryPanel_diffs;
	public static String SummaryPanel_diff;
	public static String TextMergeViewer_promptBox_title;
	public static String TextMergeViewer_promptBox_message;
	public static String TextMergeViewer_introductoryMessage;
	public static String RegexFilterDialog_invalidRegex;
	public static String RegexFilterDialog_ignoreChars;
	public static String RegexFilterDialog_description;
	public static String RegexFilterDialog_forceLine;
	public static String RegexFilterDialog_expression;

	/**
	 * Never instantiated; every member is static.
	 */
	private TextMessages()
	{
	}
}
