package com.garmedor.ui;

/**
 * Steps through the places where the user has edited the compared texts.
 */
public interface IEditIterator {

    /**
     * Whether nextEdit has an edit to move to.
     */
    boolean hasNextEdit();

    /**
     * Whether previousEdit has an edit to move to.
     */
    boolean hasPreviousEdit();

    /**
     * Moves the caret to the next edit.
     */
    void nextEdit();

    /**
     * Moves the caret to the previous edit.
     */
    void previousEdit();
}
