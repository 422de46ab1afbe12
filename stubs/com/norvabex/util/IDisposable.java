// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.util;

/**
 * An object that holds resources and must be disposed when no longer used.
 */
public interface IDisposable {

    /**
     * Releases the resources held by this object.
     */
    void dispose();
}
