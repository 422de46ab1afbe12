package com.garmedor.interfaces;

import java.util.List;

/**
 * An ordered set of filters, each enabled or not.
 */
public interface IFilters {

    /**
     * The filters in order.
     */
    List<IFilter> filters();

    /**
     * This says whether a held filter takes part; RangeDifferencerJob.Options uses only enabled
     * filters.
     */
    boolean isEnabled(IFilter filter);

    /**
     * Appends {@code filter}, enabled; a filter already held is only enabled.
     */
    void add(IFilter filter);

    /**
     * Puts {@code newFilter} in the place of {@code oldFilter}, or appends it when
     * {@code oldFilter} is not held.
     *
     * @param keepEnabled whether the new filter takes the old one's enabled state; otherwise it is
     *        enabled
     */
    void replace(IFilter oldFilter, IFilter newFilter, boolean keepEnabled);

    /**
     * Removing a filter drops its enabled state too; a later add brings it back enabled.
     */
    void remove(IFilter filter);

    /**
     * Enables or disables a held filter.
     */
    void updateEnabled(IFilter filter, boolean enabled);

    /**
     * A copy that changes independently of this one.
     */
    IFilters copy();
}
