package com.garmedor;

/**
 * A difference found by a comparison, whatever the kind of content compared.
 */
public interface Delta {
}
