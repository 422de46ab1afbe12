// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.util.logging;

/**
 * Hands out {@link Logger}s by name.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    /**
     * The logger named after {@code c}'s fully qualified name.
     */
    public static Logger getLogger(Class<?> c) {
        return getLogger(c.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
