/*
 * Signals a failed client setup and carries an action hint next to the message; the cause-only
 * constructor sets the action to an empty string.
 */
package com.calvoza.bigcache.client;

public class BigCacheInitializeException extends BigCacheException {

    private final String action;
    private static final long serialVersionUID = 5945977957289245978L;

    public BigCacheInitializeException(final Exception cause) {
        super(cause);
        this.action = "";
    }

    public BigCacheInitializeException(String msg, String action) {
        super(msg);
        this.action = action;
    }

    public BigCacheInitializeException(String msg, String action, Exception cause) {
        super(msg, cause);
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
