/*
 * Builds the single BigCache bean from the bound big.cache properties. When statistics are enabled
 * by property, it also builds a health indicator that wraps that same bean. The settings flow from
 * BigCacheAutoConfigProperties into a BigCacheProperty builder, and then into BigCacheFactory,
 * which returns the cache.
 */
package com.calvoza.bigcache.autoconfigure;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.client.BigCacheFactory;
import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.health.BigCacheHealth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 注入 BigCache 及后续相关 Bean<br/>
 * 如果 uri 配置为空, 则本自动配置类不起作用
 *
 */
@Configuration
@ConditionalOnProperty(
        name = "big.cache.uri",
        havingValue = ""
)
@EnableConfigurationProperties(BigCacheAutoConfigProperties.class)
public class BigCacheAutoConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(BigCacheAutoConfiguration.class);

    /**
     * Field-injected, so it is filled before Spring calls the bean methods below.
     */
    @Autowired
    private BigCacheAutoConfigProperties props;

    @Bean
    @Scope("singleton")
    public BigCache bigCache() {

        // Each bound setting is copied across one by one; enableMethodCache is not part of this
        // copy.
        BigCacheProperty bcp = BigCacheProperty.builder()
                .appCode(props.getAppCode())
                .masterName(props.getMasterName())
                .maxPoolSize(props.getMaxPoolSize())
                .minPoolSize(props.getMinPoolSize())
                .mode(props.getMode())
                .uri(props.getUri())
                .auth(props.getAuth())
                .enableStat(props.getEnableStat())
                .build();

        LOGGER.info("自动配置 BigCache: {}", bcp.toString());

        return BigCacheFactory.build(bcp);
    }

    /**
     * Spring passes the BigCache built by bigCache() as the argument. This bean exists only when
     * big.cache.enable-stat is set to true.
     */
    @ConditionalOnProperty(
            name = "big.cache.enable-stat",
            havingValue = "true"
    )
    @Scope("singleton")
    @Bean
    public HealthIndicator bigCacheHealth(BigCache bigCache) {
        return new BigCacheHealth(bigCache);
    }

}
