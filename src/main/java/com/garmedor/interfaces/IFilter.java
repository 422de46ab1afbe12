package com.garmedor.interfaces;

/**
 * Takes parts of the compared content out of a comparison.
 */
public interface IFilter {

    /**
     * What the filter is for, as the user described it.
     */
    String getDescription();
}
