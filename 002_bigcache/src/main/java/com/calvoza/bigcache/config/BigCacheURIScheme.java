/*
 * Schemes used to check sentinel URIs and build the master address.
 */
package com.calvoza.bigcache.config;

public enum BigCacheURIScheme {
    REDIS, SENTINEL
}
