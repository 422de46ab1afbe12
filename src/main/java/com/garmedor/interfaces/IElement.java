package com.garmedor.interfaces;

/**
 * Something with a name to show.
 */
public interface IElement {

    /**
     * This is the name shown to the user; IDoc inherits it, so every compared document has one.
     */
    String getName();
}
