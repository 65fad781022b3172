/*
 * Unchecked cache failure, so callers need not declare it; constructors take a message, a wrapped
 * cause, both, or neither.
 */
package com.calvoza.bigcache.client;

public class BigCacheException extends RuntimeException {

    private static final long serialVersionUID = -6231603473382125406L;

    public BigCacheException() {
    }

    public BigCacheException(final Exception cause) {
        super(cause);
    }

    public BigCacheException(String msg) {
        super(msg);
    }

    public BigCacheException(String msg, Exception cause) {
        super(msg, cause);
    }


}
