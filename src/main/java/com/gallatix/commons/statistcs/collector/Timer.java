/*
 * Counts completed start/stop pairs per thread into one shared atomic total; it records no
 * durations.
 */
package com.gallatix.commons.statistcs.collector;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts timed events: each start followed by a stop, on the same thread, is one event.
 * 
 */
public class Timer
{

	/**
	 * A per-thread flag, so a stop on a thread other than the one that started is not counted. Two
	 * starts followed by one stop count once.
	 */
	private final ThreadLocal<Boolean> started = new ThreadLocal<Boolean>();

	private final AtomicLong eventCount = new AtomicLong();

	/**
	 * Package-private, so timers are obtained through StatisticsFactory.
	 */
	Timer() {
	}

	/**
	 * Start timing an event on this thread.
	 */
	public void start() {
		this.started.set(Boolean.TRUE);
	}

	/**
	 * Stop timing the event that this thread started. A stop without a start is ignored.
	 */
	public void stop() {
		if (this.started.get() != null) {
			this.started.remove();
			this.eventCount.incrementAndGet();
		}
	}

	/**
	 * @return the number of events timed so far
	 */
	public long getEventCount() {
		return this.eventCount.get();
	}
}
