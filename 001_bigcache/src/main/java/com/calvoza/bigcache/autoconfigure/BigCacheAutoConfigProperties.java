/*
 * Holds the settings bound from properties under the big.cache prefix. Each field keeps the
 * default shown on it when its property is absent, and BigCacheAutoConfiguration copies every
 * field except enableMethodCache into a BigCacheProperty.
 */
package com.calvoza.bigcache.autoconfigure;

import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.config.RedisModeEnum;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("big.cache")
public class BigCacheAutoConfigProperties {

    /**
     * SIMPLE unless big.cache.mode is set; passed unchanged to the builder.
     */
    private RedisModeEnum mode = RedisModeEnum.SIMPLE;
    private String uri;
    /**
     * Both pool bounds are passed to the builder exactly as bound, with no comparison between them
     * here.
     */
    private int maxPoolSize = BigCacheProperty.DEFAULT_MAX_POOL;
    private int minPoolSize = BigCacheProperty.DEFAULT_MIN_POOL;
    private String masterName = BigCacheProperty.DEFAULT_MASTER_NAME;
    private String appCode;
    private String auth;
    /**
     * TRUE is what the builder receives by default, but the health indicator bean is created only
     * when big.cache.enable-stat is actually set to true, so this default alone does not create
     * it.
     */
    private Boolean enableStat = Boolean.TRUE;
    /**
     * Not read by BigCacheAutoConfiguration. The method-cache aspect is switched on by
     * CacheInterceptorAutoConfiguration, which checks the big.cache.enable-method-cache property
     * text.
     */
    private Boolean enableMethodCache = Boolean.FALSE;

    public RedisModeEnum getMode() {
        return mode;
    }

    public void setMode(RedisModeEnum mode) {
        this.mode = mode;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public Boolean getEnableStat() {
        return enableStat;
    }

    public void setEnableStat(Boolean enableStat) {
        this.enableStat = enableStat;
    }

    public Boolean getEnableMethodCache() {
        return enableMethodCache;
    }

    public void setEnableMethodCache(Boolean enableMethodCache) {
        this.enableMethodCache = enableMethodCache;
    }

}
