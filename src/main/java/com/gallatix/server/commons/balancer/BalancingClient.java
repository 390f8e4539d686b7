package com.gallatix.server.commons.balancer;

/**
 * This interface allows a {@link BalancerThread} to call the object passes control to.
 * 
 */
public interface BalancingClient
{

	/**
	 * Asks the object to update all its leases.
	 */
	public void updateLeases();
}
