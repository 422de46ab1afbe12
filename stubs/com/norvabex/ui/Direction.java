// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.ui;

/**
 * An orientation, e.g. the one a sash moves in.
 */
public enum Direction {
    HORIZONTAL
}
