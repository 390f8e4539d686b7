package com.gallatix.server.commons.balancer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is resposible for updating the time left to the leases when URL are added and need to be updated. The
 * client may choose to never update these leases in which case this thread does not run.
 * 
 */
public class BalancerThread
	extends Thread
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BalancerThread.class);
	/**
	 * This counter is shared by all instances, so each thread gets its own name suffix starting at
	 * 1.
	 */
	private static int threadNum = 0;
	
	private final BalancingClient balancingClient;
	private final long leaseTime;
	private boolean shutdown;

	/**
	 * Get the thread name using a class specific thread number.
	 * 
	 * @return the thread name
	 */
	private static String getThreadName() {
		threadNum++;
		return "BalancerThread - " + threadNum;
	}

	/**
	 * Create a new update thread
	 * 
	 * @param balancingClient - The {@link BalancingClient} that owns this thread
	 * @param leaseTime - the lease time in seconds
	 */
	public BalancerThread(BalancingClient balancingClient, int leaseTime) {
		super(getThreadName());
		this.balancingClient = balancingClient;
		// Seconds become milliseconds for sleep, e.g. 30 gives 30000. Long arithmetic keeps large
		// values from overflowing int.
		this.leaseTime = leaseTime * 1000L;
		setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Flag this thread to stop and interrupt it.
	 */
	public void shutdown() {
		shutdown = true;
		// The interrupt wakes the thread from sleep, so it stops without waiting out the lease.
		interrupt();
	}

	/**
	 * Once started this method will run every leaseTime seconds and passes control to the owner.
	 */
	@Override
	public void run() {
		LOGGER.info("Starts");
		while (!shutdown) {
			try {
				sleep(leaseTime);
			} catch (InterruptedException e) {
				// An interrupt without shutdown only cuts the sleep short, and the lease is
				// renewed early.
				LOGGER.debug("Thread was interrupted", e);
			}
			// This is rechecked after waking so that the interrupt from shutdown does not trigger
			// one last renewal.
			if (!shutdown) {
				balancingClient.updateLeases();
			}
		}
		LOGGER.info("Terminates");
	}

}
