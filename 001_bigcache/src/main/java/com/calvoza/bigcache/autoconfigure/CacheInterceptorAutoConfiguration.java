/*
 * Imports the method-cache aspect only when big.cache.enable-method-cache is true. It is processed
 * after BigCacheAutoConfiguration, so the BigCache bean that the aspect's constructor needs is
 * already defined.
 */
package com.calvoza.bigcache.autoconfigure;

import com.calvoza.bigcache.autoconfigure.aop.MethodCacheAopConfig;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;

@ConditionalOnProperty(
        name = "big.cache.enable-method-cache",
        havingValue = "true"
)
@AutoConfigureAfter({BigCacheAutoConfiguration.class})
@Import(MethodCacheAopConfig.class)
public class CacheInterceptorAutoConfiguration {

}
