/*
 * Exposes the cache's statistics to Spring Boot actuator health checks, reading the cache's report
 * on every call and copying its totals and ratios into health details.
 */
package com.calvoza.bigcache.health;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.stat.StatReport;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

public class BigCacheHealth implements HealthIndicator {

	private final BigCache cache;

	public BigCacheHealth(BigCache cache) {
		this.cache = cache;
	}

	@Override
	public Health health() {
		StatReport report = cache.report(false);
		// No status is set, so the builder's default UNKNOWN status is reported alongside these
		// details.
		return new Health.Builder().withDetail("total", report.getTotal())
								   .withDetail("hit", report.getCount())
								   .withDetail("percent", report.getPercent().toPlainString())
								   .withDetail("feq", report.getFeq().toPlainString())
								   .build();
	}

}
