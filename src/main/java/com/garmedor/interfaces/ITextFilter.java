package com.garmedor.interfaces;

import com.garmedor.text.TextFilter;

/**
 * A filter that takes the text a regular expression matches out of a text comparison.
 */
public interface ITextFilter extends IFilter {

    /**
     * The regular expression.
     */
    String getExpression();

    /**
     * Whether the matched characters or the whole lines holding a match are ignored.
     */
    TextFilter.Target target();

    /**
     * False for the built-in filters that preferences switch, which the filter list does not show.
     */
    boolean isVisible();
}
