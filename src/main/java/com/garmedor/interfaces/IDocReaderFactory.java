package com.garmedor.interfaces;

/**
 * Creates the readers of one kind of compound document.
 */
public interface IDocReaderFactory {

    /**
     * It returns a reader for this factory's kind of compound document.
     */
    IDocReader createReader();
}
