/*
 * Derives the marker color and the alpha levels used to paint folds from the list system colors
 * and whether the effective theme is dark; each alpha is reduced when the text widget exists and
 * is not disposed but lacks focus.
 */
package com.garmedor.text.fold.ui;

import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.DeltaColor;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/** Theme-aware projection colors shared by the marker ruler and painter strategy. */
final class CompareProjectionColors
{
	private CompareProjectionColors()
	{
	}

	/**
	 * Blends list foreground with background using scale 0.12 on dark themes and 0.28 on light
	 * ones; a missing or disposed system color falls back to mid grey.
	 */
	static RGB markerRgb()
	{
		final Color fg = DeltaColor.getListForegroundSystemColor();
		final Color bg = DeltaColor.getListBackgroundSystemColor();
		if( fg != null && !fg.isDisposed() && bg != null && !bg.isDisposed() )
		{
			final boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
			final double scale = dark ? 0.12 : 0.28;
			return DeltaColor.interpolate( fg.getRGB(), bg.getRGB(), scale );
		}
		return new RGB( 128, 128, 128 );
	}

	static int collapsedBackgroundAlpha( final StyledText text )
	{
		final boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
		int alpha = dark ? 28 : 22;
		if( text != null && !text.isDisposed() && !text.isFocusControl() )
		{
			// Integer math: light 22 becomes 15 and dark 28 becomes 19 when unfocused.
			alpha = alpha * 7 / 10;
		}
		return alpha;
	}

	static int placeholderAlpha( final StyledText text )
	{
		final boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
		int alpha = dark ? 175 : 155;
		if( text != null && !text.isDisposed() && !text.isFocusControl() )
		{
			// Light 155 becomes 116 and dark 175 becomes 131 when unfocused.
			alpha = alpha * 75 / 100;
		}
		return alpha;
	}

	static int separatorAlpha( final StyledText text )
	{
		final boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
		int alpha = dark ? 55 : 45;
		if( text != null && !text.isDisposed() && !text.isFocusControl() )
		{
			// Light 45 becomes 31 and dark 55 becomes 38 when unfocused.
			alpha = alpha * 7 / 10;
		}
		return alpha;
	}
}
