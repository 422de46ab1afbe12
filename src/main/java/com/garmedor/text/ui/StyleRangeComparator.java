package com.garmedor.text.ui;

import java.util.Comparator;

import org.eclipse.swt.custom.StyleRange;

/**
 * Compares {@link StyleRange}s by their {@link StyleRange#start}
 * indexes. For StyleRanges with equal start indices, the shorter StyleRange
 * will be ordered before the longer one.
 */
public class StyleRangeComparator implements Comparator<StyleRange> {

	/**
	 * The comparator holds no state, so one shared instance serves every caller.
	 */
	public static final StyleRangeComparator INSTANCE = new StyleRangeComparator();

	private StyleRangeComparator() { }

	@Override
	public int compare(StyleRange o1, StyleRange o2) {
		// Integer.compare avoids the overflow a subtraction of start values could cause.
		int res = Integer.compare(o1.start, o2.start);
		// Equal starts fall back to length, so a range of length 2 sorts before one of length 5 at
		// the same start.
		if (res == 0)
			res = Integer.compare(o1.length, o2.length);
		return res;
	}

}
