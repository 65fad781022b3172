/*
 * Wraps every method annotated with MethodCache in around advice that serves its return value from
 * BigCache. The advice builds a key with the annotation's key generator. On a hit it returns the
 * cached object; on a miss it runs the method, stores the result with the annotation's ttl and
 * returns it. Methods returning void or a non-Serializable type, and calls whose key is blank, run
 * without caching.
 */
package com.calvoza.bigcache.autoconfigure.aop;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.autoconfigure.annotation.MethodCache;
import com.calvoza.bigcache.autoconfigure.key.CacheKeyGenerator;
import com.calvoza.bigcache.autoconfigure.key.DefaultCacheKeyGenerator;
import com.calvoza.bigcache.autoconfigure.utils.Types;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class MethodCacheAopConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodCacheAopConfig.class);

    private static final String ANNOTATION_POINTCUT = "@annotation(com.calvoza.bigcache.autoconfigure.annotation.MethodCache)";

    /**
     * Injected once through the constructor and shared by all advised calls.
     */
    private final BigCache bigCache;

    @Autowired
    public MethodCacheAopConfig(BigCache bigCache) {
        LOGGER.debug("MethodCacheAopConfig init.");
        this.bigCache = bigCache;
    }

    @Pointcut(ANNOTATION_POINTCUT)
    public void methodCacheAroundPointCut() {}

    @Around(value = "methodCacheAroundPointCut()")
    public Object processMethodCache(ProceedingJoinPoint pjp) throws Throwable {

        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method targetMethod = methodSignature.getMethod();

        LOGGER.trace("processMethodCache {} ", methodSignature.getName());

        // Void methods and methods whose return type is not Serializable pass straight through.
        if (void.class.equals(targetMethod.getReturnType())
                || !Types.hasInterface(targetMethod.getReturnType(), Serializable.class)) {
            // Primitive return types land here too: for int.class,
            // Serializable.class.isAssignableFrom is false, so a method returning int is never
            // cached.
            LOGGER.error("return value class of {} is void or not serialized", methodSignature.getName());
            return pjp.proceed();
        }

        int ttl = MethodCache.DEFAULT_METHOD_CACHE_TTL_IN_SECONDS;
        CacheKeyGenerator kg = null;
        MethodCache uc = targetMethod.getAnnotation(MethodCache.class);

        // uc is null when the signature's method is an interface's (JDK proxies).
        LOGGER.debug("{} MethoCache: {}", methodSignature.getName(), uc);

        if (uc != null) {

            // A fresh generator is created reflectively on each call, so a custom generator needs
            // an accessible no-argument constructor. Instantiation errors propagate out of the
            // advice to the caller.
            kg = uc.keyGenerator().newInstance();
            ttl = uc.ttl();
        }

        if (kg == null) {
            // 没有注解时使用默认生成器
            kg = new DefaultCacheKeyGenerator();
        }

        String cacheKey = kg.generate(pjp.getTarget(), targetMethod, pjp.getArgs());

        // With a single argument, isNoneBlank is true only for a non-null key that holds at least
        // one non-whitespace character.
        if (StringUtils.isNoneBlank(cacheKey)) {

            Optional<?> op = bigCache.getObject(cacheKey, targetMethod.getReturnType());

            if (op.isPresent()) {
                // hit
                LOGGER.trace("{}[{}] was hit", methodSignature.getName(), cacheKey);
                // On a hit the target method is not invoked at all, so its side effects are
                // skipped while the entry is cached.
                return op.get();
            } else {
                // miss
                LOGGER.trace("{}[{}] was missed", methodSignature.getName(), cacheKey);
                Object returnValue = pjp.proceed();
                // For a non-null result the cast cannot fail, because the return type was checked
                // as Serializable above. ttl is in seconds: 5 unless the annotation sets it.
                bigCache.setObject(cacheKey, (Serializable) returnValue, ttl);
                return returnValue;
            }
        } else {
            LOGGER.error("I got an empty key when process method {}", methodSignature.getName());
            return pjp.proceed();
        }
    }
}
