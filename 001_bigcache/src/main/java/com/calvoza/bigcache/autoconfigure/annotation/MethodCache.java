package com.calvoza.bigcache.autoconfigure.annotation;

import com.calvoza.bigcache.autoconfigure.key.CacheKeyGenerator;
import com.calvoza.bigcache.autoconfigure.key.DefaultCacheKeyGenerator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法用标注此注解, 尽可能使自动生成的 key 减少大小
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MethodCache {

    /**
     * Declared as a constant so the aspect can reuse it as its fallback ttl.
     */
    int DEFAULT_METHOD_CACHE_TTL_IN_SECONDS = 5;

    /**
     * 缓存时间, 单位秒
     *
     * @return 缓存时间, 单位秒, 默认 5 秒
     */
    int ttl() default DEFAULT_METHOD_CACHE_TTL_IN_SECONDS;

    /**
     * 缓存 key 的生成类
     *
     * @return 缓存 key 生成类, 包括自行编写的类 (需实现 CacheKeyGenerator 接口)
     */
    Class<? extends CacheKeyGenerator> keyGenerator() default DefaultCacheKeyGenerator.class;

}
