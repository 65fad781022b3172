/*
 * Snapshot of one reporting period. It derives the rate and the hit ratio, each rounded up to two
 * decimals and each zero when its divisor is zero.
 */
package com.calvoza.bigcache.stat;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StatReport {
	
	private long duration;
	private long count;
	private long total;
	private BigDecimal feq;
	private BigDecimal percent;
	
	public StatReport(long duration, long count, long total) {
		this.duration = duration;
		this.count = count;
		this.total = total;
		if (duration > 0) {
			// Lookups per second, for example total 7 over 3 seconds gives 2.34, since 2.333 is
			// rounded up.
			this.feq = BigDecimal.valueOf(total).divide(BigDecimal.valueOf(duration), 2, RoundingMode.CEILING);
		} else {
			this.feq = BigDecimal.ZERO;
		}
		if (total > 0) {
			// Hit ratio as a fraction from 0 to 1, not a percentage: count 1 of total 3 gives
			// 0.34.
			this.percent = BigDecimal.valueOf(count).divide(BigDecimal.valueOf(total), 2, RoundingMode.CEILING);
		} else {
			this.percent = BigDecimal.ZERO;
		}
	}
	public long getDuration() {
		return duration;
	}
	public long getCount() {
		return count;
	}
	public long getTotal() {
		return total;
	}
	public BigDecimal getFeq() {
		return feq;
	}
	public BigDecimal getPercent() {
		return percent;
	}

	@Override
	public String toString() {
		return "[duration=" + duration + ", count=" + count
				+ ", total=" + total + ", feq=" + feq.toPlainString() + ", percent=" + percent.toPlainString() + "]";
	}

}
