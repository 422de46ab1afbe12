package com.garmedor;

import com.garmedor.interfaces.IDocFactory;

/**
 * Base of the factories that create the delta doc, documents and delta model of one kind of
 * comparison.
 */
public abstract class DocFactory implements IDocFactory {
}
