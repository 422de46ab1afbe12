// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.eclipse.util;

/**
 * Direction of a "go to next/previous" navigation.
 */
public enum Goto {
    NEXT,
    PREVIOUS
}
