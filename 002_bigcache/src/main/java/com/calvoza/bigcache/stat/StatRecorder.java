/*
 * Counts cache lookups and hits with atomic counters measured from a start time. report() turns
 * them into a StatReport and can reset the counters and the start time.
 */
package com.calvoza.bigcache.stat;

import java.util.concurrent.atomic.AtomicLong;

public class StatRecorder {

	private final AtomicLong hitCount = new AtomicLong(0);
	private final AtomicLong totalCount = new AtomicLong(0);
	private final AtomicLong start = new AtomicLong(System.currentTimeMillis());
	/**
	 * Not changed by report(); a null passed to the constructor makes tell throw
	 * NullPointerException when unboxing.
	 */
	private Boolean enabled = true;

	public StatRecorder(Boolean enabled) {
		this.enabled = enabled;
	}

	public void enable() {
		this.enabled = true;
	}

	public void disable() {
		this.enabled = false;
	}

	/**
	 * A true hit increments hitCount. Both counters change only while recording is enabled.
	 */
	public void tell(Boolean hit) {
		if (enabled) {
			if (hit) {
				hitCount.incrementAndGet();
			}
			totalCount.incrementAndGet();
		}
	}

	public StatReport report(Boolean reset) {
		if (reset) {
			// The elapsed whole seconds are measured against the old start, and start then moves
			// to now; both counters are read and zeroed.
			return new StatReport((System.currentTimeMillis() - start.getAndSet(System.currentTimeMillis())) / 1000,
					hitCount.getAndSet(0), totalCount.getAndSet(0));
		} else {
			return new StatReport((System.currentTimeMillis() - start.get()) / 1000, hitCount.get(), totalCount.get());
		}
	}
}
