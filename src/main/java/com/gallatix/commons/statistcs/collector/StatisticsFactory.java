/*
 * Keeps one Timer per name for the whole process, in a static concurrent map.
 */
package com.gallatix.commons.statistcs.collector;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Gives the statistics collectors of a process by name.
 * 
 */
public final class StatisticsFactory
{

	private static final ConcurrentMap<String, Timer> TIMERS = new ConcurrentHashMap<String, Timer>();

	private StatisticsFactory() {
	}

	/**
	 * @param name - the name of the timer
	 * @return the timer of that name, created on first use
	 */
	public static Timer getTimer(String name) {
		// computeIfAbsent creates at most one Timer per name, even under concurrent calls. A null
		// name throws NullPointerException, because ConcurrentHashMap allows no null keys.
		return TIMERS.computeIfAbsent(name, key -> new Timer());
	}
}
