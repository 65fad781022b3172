package com.calvoza.bigcache.config;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
public class BigCacheProperty {

    public final static int DEFAULT_MAX_POOL = 5;
    public final static int DEFAULT_MIN_POOL = 1;
    public final static String DEFAULT_MASTER_NAME = "master1";

    // in sentinel mode: comma separated sentinel://host:port uris
    private String uri;

    @Builder.Default
    private int maxPoolSize = DEFAULT_MAX_POOL;
    @Builder.Default
    private int minPoolSize = DEFAULT_MIN_POOL;
    @Builder.Default
    private String masterName = DEFAULT_MASTER_NAME;

    // default simple mode
    @Builder.Default
    private RedisModeEnum mode = RedisModeEnum.SIMPLE;
    /**
     * Passed as the password to the pool; no extra check is done on it here.
     */
    private String auth;
    // statics information
    @Builder.Default
    private Boolean enableStat = Boolean.TRUE;
    // appCode used as prefix of key
    // and appCode should be a kind of ^[a-z][a-z_]+$
    private String appCode;
}
