package com.garmedor.script;

import com.garmedor.interfaces.IFilter;

/**
 * Base of the filters that take parts of the compared content out of a comparison.
 */
public abstract class Filter implements IFilter {

    private final String description;

    protected Filter(String description) {
        // Null becomes "", so getDescription never returns null.
        this.description = description == null ? "" : description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
