/*
 * Preference page for settings shared by all comparisons: the differencer choice, ignoring
 * whitespace, delimiters and case, session history size, scroll syncing and, on macOS, symlink
 * following. createContents builds an OverlayPrefStore from the inherited commonKeys plus the
 * session-count key and loads it, and only then defers to the superclass to build the page. In
 * session mode the history, scrolling and color-link sections are left out and a hint label is
 * shown instead. Widgets carry their preference key either through setData or through the add*
 * helpers, while listener objects built with this page handle the history spinner and the common
 * scroll bar box.
 */
package com.garmedor.text.internal.ui.dialogs;

import static com.garmedor.PrefKey.*;
import static com.garmedor.text.internal.TextMessages.*;
import static com.garmedor.ui.OverlayPrefStore.INT;

import com.garmedor.text.internal.HelpContextIds;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.OverlayPrefStore.OverlayKey;
import com.garmedor.ui.UIMessages;
import com.norvabex.ui.DialogHelper;
import com.norvabex.util.ArrayHelper;
import com.norvabex.util.OSHelper;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class AllComparisonsPrefPage extends AbstractOverlayPrefPage
{
	private Spinner historySpinner;

	/**
	 * This box is built by hand rather than through addCheckBox so it can sit in an extra indented
	 * composite and report to selectionListener.
	 */
	Button commonScrollBarButton;

	/**
	 * A single instance, built in the constructor with a reference to this page, serves the common
	 * scroll bar checkbox.
	 */
	private final Listener selectionListener;

	public AllComparisonsPrefPage()
	{
		selectionListener = new ScrollBarToggleListener( this );
	}

	private void addComparisonOptions( final Composite parent )
	{
		// All four comparison controls share one single-column indented composite and are keyed by
		// PrefKey names.
		final Composite composite = DialogHelper.createIndentComposite( parent, 1, 1 );
		addButton( composite, FilePrefPage_useOptimalDifferencer,
			C_USE_OPTIMAL_DIFFERENCER.toString(), FilePrefPage_useSuboptimalDifferencer );
		addCheckBox( composite,
			FilePrefPage_ignoreWhitespace, C_IGNORE_WHITESPACE.toString() );
		addCheckBox( composite,
			FilePrefPage_ignoreDelimiters, C_IGNORE_DELIMITERS.toString() );
		addCheckBox( composite,
			FilePrefPage_ignoreCase, C_IGNORE_CHAR_CASE.toString() );
	}

	@Override
	protected Control createContents( final Composite parent )
	{
		// The page edits the inherited commonKeys plus the max session count that backs the
		// history spinner.
		OverlayKey[] commonKeyArr =
		{
			new OverlayKey( INT, C_MAX_SESSION_COUNT.toString() )
		};
		OverlayKey[] overlayKeys = ArrayHelper.newInstanceFromAppend(
			OverlayKey.class, commonKeys, commonKeyArr );
		// The overlay store is created and loaded before delegating to the superclass, so it
		// already holds the stored values when the page controls are built.
		overlayPrefs = new OverlayPrefStore( getPreferenceStore(), overlayKeys );
		overlayPrefs.load();
		return super.createContents( parent );
	}

	@Override
	protected Control createControls( final Composite parent )
	{
		IWorkbenchHelpSystem helpSystem = PlatformUI.getWorkbench().getHelpSystem();
		helpSystem.setHelp( parent, HelpContextIds.ALL_COMPARISONS_PREF_PAGE );
		DialogHelper.insertLabelSeparator( parent, AllComparisonsPrefPage_comparisonAlgorithm );
		addComparisonOptions( parent );
		// The history and scrolling sections appear only outside session mode.
		if ( ! sessionMode() )
		{
			DialogHelper.insertLabelSeparator( parent, AllComparisonsPrefPage_history );
			addHistoryOptions( parent );

			DialogHelper.insertLabelSeparator( parent, AllComparisonsPrefPage_scrolling );
			addScrollingOptions( parent );
		}
		// The link section appears only on macOS, in either mode.
		if ( OSHelper.IS_MACOSX )
		{
			DialogHelper.insertLabelSeparator( parent, AllComparisonsPrefPage_links );
			addLinkOptions( parent );
		}
		if ( sessionMode() )
		{
			Label hint = new Label( parent, SWT.WRAP );
			// The argument bound into the hint differs between macOS and other systems.
			String appHint = OSHelper.IS_MACOSX ?
				UIMessages.Common_hintApp : UIMessages.Common_hintEdit;
			hint.setText( NLS.bind( UIMessages.Common_hint, appHint ) );
			hint.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
		}
		else
		{
			DialogHelper.insertLabelSeparator( parent, FilePrefPage_colorsAndFonts );
			// This opens the workbench Colors and Fonts page by its id. The cast throws
			// ClassCastException if the page's container is not an IWorkbenchPreferenceContainer.
			PreferenceLinkArea link = new PreferenceLinkArea( DialogHelper.createIndentComposite( parent, 1, 1 ),
				SWT.NULL, "org.eclipse.ui.preferencePages.ColorsAndFonts",
				FilePrefPage_colorAndFontLink, (IWorkbenchPreferenceContainer) getContainer(), null );
			link.getControl().setLayoutData( new GridData( SWT.LEFT, SWT.BOTTOM, false, false ) );
		}
		return parent;
	}

	private void addHistoryOptions( final Composite parent )
	{
		final Composite composite = DialogHelper.createIndentComposite( parent, 2, 1 );

		Label historySizeLabel = new Label( composite, SWT.NONE );
		historySizeLabel.setLayoutData(
			new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		historySizeLabel.setText( AllComparisonsPrefPage_historySize );

		HistorySizeListener historyListener = new HistorySizeListener( this );
		// The spinner is tied to the session count key. Its minimum is then raised to 1, so the
		// history size cannot drop below one.
		historySpinner = DialogHelper.createSpinner( composite,
			C_MAX_SESSION_COUNT.toString(), 40, historyListener );
		historySpinner.setLayoutData(
			new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		historySpinner.setMinimum( 1 );

		addCheckBox( composite,
			AllComparisonsPrefPage_launchMruSession, C_LAUNCH_MRU.toString() );
	}

	private void addLinkOptions( final Composite parent )
	{
		final Composite composite = DialogHelper.createIndentComposite( parent, 1, 1 );
		addCheckBox( composite,
			AllComparisonsPrefPage_followLinks, C_FOLLOW_SYMLINKS.toString() );
	}

	private void addScrollingOptions( final Composite parent )
	{
		final Composite composite = DialogHelper.createIndentComposite( parent, 1, SWT.LEFT );
		addCheckBox( composite,
			AllComparisonsPrefPage_syncVScrolling, C_SYNC_V_SCROLL.toString() );

		{ // Extra indentation.
			// The common scroll bar box is nested one level deeper than the vertical sync box
			// above it.
			final Composite commonScrollBarComposite =
				DialogHelper.createIndentComposite( composite, 1, 1 );
			commonScrollBarButton = new Button( commonScrollBarComposite, SWT.CHECK );
			commonScrollBarButton.setData( C_USE_COMMON_SCROLLBAR.toString() );
			commonScrollBarButton.setLayoutData(
				new GridData( SWT.LEFT, SWT.TOP, false, false ) );
			commonScrollBarButton.setText( AllComparisonsPrefPage_useCommonScrollBar );
			// Unlike the boxes from addCheckBox, selection here goes to the shared
			// selectionListener.
			commonScrollBarButton.addListener( SWT.Selection, selectionListener );
		}
		addCheckBox( composite,
			AllComparisonsPrefPage_syncHScrolling, C_SYNC_H_SCROLL.toString() );
	}
}
