package com.gallatix.server.commons.balancer;

import com.gallatix.balancing.nefer.BalancedGroup;
import com.gallatix.balancing.nefer.Balancer;
import com.gallatix.balancing.nefer.BalancerHelper;
import com.gallatix.balancing.nefer.GroupAlreadyExists;
import com.gallatix.balancing.nefer.InternalFailure;
import com.gallatix.balancing.nefer.InvalidProtocol;
import com.gallatix.balancing.nefer.NoObjectAvailable;
import com.gallatix.balancing.nefer.NoSuchGroup;
import com.gallatix.commons.iiop.CorbalocURL;
import com.gallatix.commons.statistcs.collector.StatisticsFactory;
import com.gallatix.commons.statistcs.collector.Timer;

import java.text.MessageFormat;

import javax.naming.CannotProceedException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link BalancingClient} using the Nefer protocol.
 * 
 */
public class NeferBalancingClient
	implements BalancingClient
{

	private static final String GROUP_NOT_EXIST = "Group {0} does not exist";

	private static final String NARROW_FAIL = "Failed to resolve {0} to an object - {1}";

	private static final String GROUP_FAIL = "Failed to create balanced group {0} - {1}";

	private static final String BAD_PROTO = "Invalid protocol requested {0}, required {1}";

	private static final Logger LOGGER = LoggerFactory.getLogger(NeferBalancingClient.class);

	private final ORB orb;
	private final String neferUrl;
	private final String groupName;
	private final int leaseTime;
	private final BalancerThread balancerThread;
	private final String url;
	private volatile boolean bound;

	/**
	 * Looks up the balanced group on the balancer, creating it with the given selection mode and lease time if it
	 * does not exist yet.
	 * 
	 * @param orb - A fully initialised ORB
	 * @param neferUrl - The URL of the Balancer
	 * @param selectionMode - The selection mode to use for the group
	 * @param lease - The lease time of the object in seconds
	 * @param url - The stringified CORBA URI of this object
	 * @throws CannotProceedException
	 * @see NeferURL#NeferURL(String) for the format of a nefer URL
	 */
	public NeferBalancingClient(ORB orb, NeferURL neferUrl, SelectionMode selectionMode, int lease, String url)
		throws CannotProceedException
	{
		this.orb = orb;
		// The balancer address is stored as a corbaloc string with a fully qualified host. Every
		// remote call resolves it again through getBalancer.
		this.neferUrl = neferUrl.getCorbaloc().toExternalForm(CorbalocURL.HostFormat.fqdn);
		this.groupName = neferUrl.getGroup();
		this.url = url;
		Balancer balancer = getBalancer();
		BalancedGroup group = null;
		try {
			// An existing group keeps its own settings. selectionMode and lease are used only when
			// the group has to be created.
			group = balancer.getBalancedGroupInfo(groupName);
		} catch (NoSuchGroup e) {
			// group does not exist, create it
			LOGGER.info("Create balanced group {}", groupName);
			try {
				group = balancer.createBalancedGroup(groupName, selectionMode.getSelectionType(), lease);
			} catch (GroupAlreadyExists e1) {
				// Another client created the group after the lookup, so its settings are read.
				try {
					group = balancer.getBalancedGroupInfo(groupName);
				} catch (NoSuchGroup | InternalFailure e2) {
					LOGGER.error("Error creating balanced group {}", groupName, e2);
					throw new CannotProceedException(MessageFormat.format(GROUP_FAIL, groupName, e2.getMessage()));
				}
			} catch (InternalFailure e1) {
				String reason = MessageFormat.format(GROUP_FAIL, groupName, e1.getMessage());
				LOGGER.error("Error creating balanced group {}", groupName, e1);
				throw new CannotProceedException(reason);
			}
		} catch (InternalFailure e) {
			LOGGER.error("Unexpected remote exception", e);
			throw new CannotProceedException(e.getMessage());
		} finally {
			// The balancer reference is released on every path, including failed creation.
			balancer._release();
		}
		// The lease time is the one the group reports, not the lease argument. 0 means no renewal
		// thread exists.
		this.leaseTime = group.leaseTime;
		if (leaseTime == 0) {
			this.balancerThread = null;
		} else {
			this.balancerThread = new BalancerThread(this, leaseTime);
		}
	}

	/**
	 * Add this object's URL to the balancer. If the lease is not 0 then this method starts the {@link BalancerThread}
	 * to update the lease for the next leaseTime seconds
	 * 
	 * @throws NamingException
	 */
	public void bind()
		throws NamingException
	{
		// Repeat calls do nothing. bound is set only after addUrl succeeds, so a failed bind can
		// be retried.
		if (!bound) {
			bindToBalancer();
			if (leaseTime > 0 && balancerThread.getState() == Thread.State.NEW) {
				// The renewal thread starts only here, on the first bind; after an unbind it is
				// still running and renews again once bound is set. A client that never binds
				// never renews.
				balancerThread.start();
			}
			bound = true;
		}
	}

	/**
	 * Unbind this URL from the balancer.
	 * 
	 * @throws CannotProceedException
	 * @throws NameNotFoundException
	 */
	public void unbind()
		throws CannotProceedException, NameNotFoundException
	{
		// This does nothing unless bound. Clearing bound stops the renewals until the next bind.
		if (bound) {
			unbindFromBalancer();
			bound = false;
		}
	}

	/**
	 * Resolve the group name supplied at construction time to a URL.
	 * 
	 * @return the URL of an object in the group
	 * @throws CannotProceedException
	 * @throws NameNotFoundException
	 */
	public String lookup()
		throws CannotProceedException, NameNotFoundException
	{
		return lookupBalancer();
	}

	/**
	 * Stop the {@link BalancerThread} if running and also unbinds this object from the Nefer Server.
	 */
	public void close() {
		// The thread is stopped and joined before unbinding, so no renewal can add the URL back
		// after it is deleted. An interrupt during the join is passed on once unbind is done, as the
		// remote call can clear it.
		boolean interrupted = false;
		if (balancerThread != null) {
			balancerThread.shutdown();
			try {
				balancerThread.join();
			} catch (InterruptedException e) {
				LOGGER.error("Join ws interrupted", e);
				interrupted = true;
			}
		}
		try {
			unbind();
		} catch (CannotProceedException | NameNotFoundException e) {
			LOGGER.error("Failed to unbind the object", e);
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.gallatix.server.commons.balancer.BalancingClient#updateLeases()
	 */
	@Override
	public void updateLeases() {
		// A lease is renewed by adding the same URL again. Errors are only logged, and the thread
		// tries again after the next lease period.
		if (bound) {
			// The timer name is per group, e.g. "nea.lease.update".
			Timer timer = StatisticsFactory.getTimer(groupName + ".lease.update");
			timer.start();
			try {

				Balancer balancer;
				try {
					balancer = getBalancer();
				} catch (CannotProceedException e) {
					LOGGER.error("Failed to get the balancer", e);
					return;
				}
				try {
					balancer.addUrl(groupName, url);
					LOGGER.debug("Renewed lease for {}", url);
				} catch (InternalFailure e) {
					LOGGER.error("Remote failure", e);
				} catch (NoSuchGroup e) {
					LOGGER.error(MessageFormat.format(GROUP_NOT_EXIST, e.groupId), e);
				} catch (InvalidProtocol e) {
					LOGGER.error(MessageFormat.format(BAD_PROTO, e.receivedProtocol, e.expectedProtocol), e);
				} finally {
					balancer._release();
				}
			} finally {
				timer.stop();
			}
		}
	}

	BalancerThread getBalancerThread() {
		return balancerThread;
	}

	String getGroupName() {
		return groupName;
	}

	/**
	 * @throws CannotProceedException
	 * @return the object associated with neferUrl
	 */
	private Balancer getBalancer()
		throws CannotProceedException
	{
		try {
			// The reference is resolved and narrowed fresh on every call. CORBA system exceptions
			// from either step become CannotProceedException.
			return BalancerHelper.narrow(orb.string_to_object(neferUrl));
		} catch (SystemException e) {
			String reason = MessageFormat.format(NARROW_FAIL, neferUrl, e.getMessage());
			LOGGER.warn(reason, e);
			throw new CannotProceedException(reason);
		}
	}

	/**
	 * Add the URL to the balancer
	 * 
	 * @throws CannotProceedException
	 */
	private void bindToBalancer()
		throws CannotProceedException
	{
		Balancer balancer = getBalancer();
		try {
			balancer.addUrl(groupName, url);
		} catch (InvalidProtocol e) {
			LOGGER.error("The object is of the wrong type", e);
			throw new CannotProceedException("The object is of the wrong type - " + e);
		} catch (InternalFailure e) {
			LOGGER.error("Unexpected remote error", e);
			throw new CannotProceedException("Unexpected remote error - " + e);
		} catch (NoSuchGroup e) {
			LOGGER.error("Unexpected remote error", e);
			throw new CannotProceedException("Unexpected remote error - " + e);
		} finally {
			balancer._release();
		}
	}

	private void unbindFromBalancer()
		throws CannotProceedException, NameNotFoundException
	{
		Balancer balancer = getBalancer();
		try {
			balancer.deleteUrl(groupName, url);
		} catch (InternalFailure e) {
			LOGGER.error("Remote failure", e);
			throw new CannotProceedException("Remote failure " + e.getMessage());
		} catch (NoSuchGroup e) {
			String msg = MessageFormat.format(GROUP_NOT_EXIST, e.groupId);
			LOGGER.error(msg, e);
			// A missing group surfaces as NameNotFoundException, while remote failures become
			// CannotProceedException.
			throw new NameNotFoundException(msg);
		} finally {
			balancer._release();
		}
	}

	private String lookupBalancer()
		throws CannotProceedException, NameNotFoundException
	{
		Balancer balancer = getBalancer();
		try {
			return balancer.getUrl(groupName);
		} catch (NoObjectAvailable e) {
			LOGGER.warn("Group {} is empty", e.groupId);
			throw new NameNotFoundException("Group " + e.groupId + " is empty");
		} catch (NoSuchGroup e) {
			String msg = MessageFormat.format(GROUP_NOT_EXIST, e.groupId);
			LOGGER.error(msg, e);
			throw new NameNotFoundException(msg);
		} catch (InternalFailure e) {
			LOGGER.error("Unexpected remote exception", e);
			throw new CannotProceedException(e.getMessage());
		} finally {
			balancer._release();
		}
	}
}
