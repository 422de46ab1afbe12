// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.util.logging;

import java.util.logging.Level;

/**
 * A logger with debug, info, warn and error levels, writing to {@link java.util.logging}
 * (FINE, INFO, WARNING and SEVERE).
 */
public final class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void debug(String message) {
        delegate.log(Level.FINE, message);
    }

    public void info(String message) {
        delegate.log(Level.INFO, message);
    }

    public void warn(String message) {
        delegate.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable t) {
        delegate.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        delegate.log(Level.SEVERE, message);
    }

    /**
     * @param message the message, or null to log the throwable's own message
     */
    public void error(String message, Throwable t) {
        delegate.log(Level.SEVERE, message != null ? message : String.valueOf(t), t);
    }
}
