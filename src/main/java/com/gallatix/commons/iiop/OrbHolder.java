/*
 * A process-wide singleton that creates one ORB lazily and lets callers replace or clear it. All
 * three accessors synchronize on the instance, so concurrent first calls create only one ORB.
 */
package com.gallatix.commons.iiop;

import org.omg.CORBA.ORB;

/**
 * Holds the one ORB that the classes of a process share.
 * 
 */
public final class OrbHolder
{

	private static final OrbHolder INSTANCE = new OrbHolder();

	private ORB orb;

	private OrbHolder() {
	}

	public static OrbHolder getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the ORB that was set, or a new one initialised with no arguments when none was set
	 */
	public synchronized ORB getOrb() {
		if (this.orb == null) {
			this.orb = ORB.init(new String[0], null);
		}
		return this.orb;
	}

	/**
	 * Replaces the held ORB without shutting down the previous one. NeferLeaseManagerTest uses
	 * this to install a mock and calls reset to drop it.
	 */
	public synchronized void setOrb(ORB orb) {
		this.orb = orb;
	}

	/**
	 * Forget the ORB, so that the next getOrb initialises a new one.
	 */
	public synchronized void reset() {
		this.orb = null;
	}
}
