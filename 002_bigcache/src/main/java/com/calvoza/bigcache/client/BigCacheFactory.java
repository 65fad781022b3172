/*
 * Builds a BigCache client from its properties and keeps the last one built in a static field for
 * later lookup through get. The mode picks the client: SENTINEL builds a sentinel client and
 * registers it with SentinelDog, while SIMPLE and any other mode build a simple client. get throws
 * BigCacheException until build has run once, and each build call replaces the stored client.
 */
package com.calvoza.bigcache.client;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.config.RedisModeEnum;
import com.calvoza.bigcache.config.sentinel.SentinelDog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigCacheFactory {
    private final static Logger LOGGER = LoggerFactory.getLogger(BigCacheFactory.class);

    private BigCacheFactory() {

    }

    /**
     * Overwritten on every build call, so get returns the client from the most recent build.
     */
    private static BigCache client = null;

    public static BigCache build(final BigCacheProperty property) {
        if (property.getMode().equals(RedisModeEnum.SIMPLE)) {
            client = buildSimple(property);
        } else if (property.getMode().equals(RedisModeEnum.SENTINEL)) {
            client = buildSentinel(property);
        } else {
            client = buildDefault(property);
        }
        return client;
    }

    private static BigCache buildDefault(final BigCacheProperty property) {
        return buildSimple(property);
    }

    private static BigCache buildSimple(final BigCacheProperty property) {
        return new SimpleBigCacheClient(property);
    }

    /**
     * The client is created first, so the master is already resolved and its pool configured
     * before SentinelDog.watch receives it.
     */
    private static BigCache buildSentinel(final BigCacheProperty property) {
        SentinelBigCacheClient sentinel = new SentinelBigCacheClient(property);
        SentinelDog.watch(property, sentinel);
        return sentinel;
    }

    public static BigCache get() {
        if (client == null) {
            LOGGER.error("BigCache is null");
            throw new BigCacheException("BigCache is null!! Please invoke BigCacheFactory.build");
        } else {
            return client;
        }
    }

}
