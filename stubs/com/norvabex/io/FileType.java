// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io;

/**
 * The kind of file-system entry a URI names.
 */
public enum FileType {
    FILE
}
