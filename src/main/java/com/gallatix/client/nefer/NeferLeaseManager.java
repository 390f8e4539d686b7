/*
 * Keeps CORBA objects registered in Nefer balanced groups by adding each one once and then
 * re-adding it on a timer before its lease runs out. addBinding resolves the balancer from the
 * URL, finds or creates the group, adds the object and schedules a NeferLeaseUpdater on a
 * single-thread executor; both maps are keyed by the object's stringified IOR. removeBinding
 * cancels that task and deletes the object, and shutdown stops all renewals and deletes every
 * object still recorded. Remote exceptions become JNDI NamingExceptions, and calls after shutdown
 * fail with IllegalStateException.
 */
package com.gallatix.client.nefer;

import com.gallatix.balancing.nefer.BalancedGroup;
import com.gallatix.balancing.nefer.Balancer;
import com.gallatix.balancing.nefer.BalancerHelper;
import com.gallatix.balancing.nefer.GroupAlreadyExists;
import com.gallatix.balancing.nefer.InternalFailure;
import com.gallatix.balancing.nefer.InvalidTypeID;
import com.gallatix.balancing.nefer.NoSuchGroup;
import com.gallatix.balancing.nefer.SelectionType;
import com.gallatix.commons.iiop.CorbalocURL;
import com.gallatix.commons.iiop.OrbHolder;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.CannotProceedException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeferLeaseManager implements LeaseManager
{
    private static final String HAS_SHUTDOWN = "The Lease Manager has been shut down.";
    private static final String REMOTE_ERROR = "Unexpected remote error";
    private static final String GROUP_NOT_EXIST = "Group {0} does not exist";
    private static final String NARROW_FAIL = "Failed to resolve {0} to an object - {1}";
    private static final String BAD_TYPE_ID = "Invalid type id requested {0}, required {1}";
    private static final Logger LOGGER = LoggerFactory.getLogger(NeferLeaseManager.class);

    /**
     * Renewal task for each bound object, keyed by stringified IOR, so that removeBinding can
     * cancel it.
     */
    private final Map<String, ScheduledFuture<?>> objectLeaseUpdaters;
    /**
     * Balancer URL for each bound object under the same IOR key; shutdown walks these entries to
     * delete the objects still bound.
     */
    private final Map<String, NeferURL> objectBalancerNames;
    /**
     * Holds one thread from BalancerThreadFactory, so renewals run one after another; a slow
     * remote call delays the next task rather than overlapping it.
     */
    private final ScheduledExecutorService executor;
    private final ORB orb;
    /**
     * Checked at the start of addBinding and removeBinding, and set once by shutdown.
     */
    private boolean shutdown;

    public NeferLeaseManager()
    {
        this.objectLeaseUpdaters = new ConcurrentHashMap<>();
        this.objectBalancerNames = new ConcurrentHashMap<>();
        this.executor = Executors.newScheduledThreadPool(1, new BalancerThreadFactory());
        this.orb = OrbHolder.getInstance().getOrb();
    }
    
    @Override
    public void addBinding(NeferURL neferUrl, boolean randomSelection, int leaseTime, org.omg.CORBA.Object obj)
                    throws NamingException
    {
        // Once shutdown has stopped the executor it could not schedule renewals any more, so new
        // bindings are refused up front.
        if (shutdown)
        {
            LOGGER.warn(HAS_SHUTDOWN);
            throw new IllegalStateException(HAS_SHUTDOWN);
        }
        
        LOGGER.info("Add a binding to {}", neferUrl);
        // Resolved before the try so the finally only releases a proxy that exists; a
        // ServiceUnavailableException from here propagates unchanged.
        Balancer balancer = getBalancer(neferUrl);
        BalancedGroup balancedGroup;
        try
        {
            // The selection type and lease time only take effect if the group is created here; an
            // existing group keeps its own settings.
            balancedGroup = getOrCreateBalancedGroup(neferUrl,
                                                     randomSelection ? SelectionType.random
                                                                    : SelectionType.roundRobin,
                                                     leaseTime,
                                                     balancer);
            balancer.addObject(neferUrl.getGroup(), obj);
        }
        catch (InternalFailure e)
        {
            throw getInternal(e);
        }
        catch (NoSuchGroup e)
        {
            // getOrCreateBalancedGroup handles NoSuchGroup itself, so this one comes from
            // addObject, meaning the group was gone by the time the object was added.
            throw getCpe(e);
        }
        catch (InvalidTypeID e)
        {
            String msg = MessageFormat.format(BAD_TYPE_ID, e.expectedID, e.receivedID);
            LOGGER.error(msg, e);
            throw new CannotProceedException(msg);
        }
        finally 
        {
            // Released on success and on every failure, so this call holds no balancer proxy
            // afterward.
            balancer._release();
        }

        // Renew at 95% of the lease time, in milliseconds
        long scheduleTime = balancedGroup.leaseTime * 950L;
        // The lease time is the group's as returned by the balancer, not the leaseTime argument;
        // for a 30-second lease the first renewal fires 28,500 ms after binding and again every
        // 28,500 ms. A lease of zero or less gives a non-positive period, which
        // scheduleAtFixedRate rejects with IllegalArgumentException after the object has already
        // been added.
        LOGGER.info("Schedule update every {} milliseconds", scheduleTime);

        // The initial delay equals the period because the object was just added; the updater
        // catches its own errors, so one failed renewal does not end the schedule.
        ScheduledFuture<?> result = this.executor.scheduleAtFixedRate(new NeferLeaseUpdater(neferUrl, obj),
                                                                      scheduleTime,
                                                                      scheduleTime,
                                                                      TimeUnit.MILLISECONDS);
        // The stringified IOR is the key for both maps; removeBinding derives the same string from
        // its argument, and shutdown turns it back into a reference.
        String ior = orb.object_to_string(obj);
        ScheduledFuture<?> previous = this.objectLeaseUpdaters.put(ior, result);
        if (previous != null)
        {
            // Binding the same object again replaces its earlier renewal task.
            previous.cancel(true);
        }
        // Overwrites any earlier URL for this object, so shutdown deletes it only from the group
        // it was last bound to.
        this.objectBalancerNames.put(ior, neferUrl);
    }

    @Override
    public void removeBinding(NeferURL neferUrl, org.omg.CORBA.Object obj)
                    throws NamingException
    {
        if (shutdown)
        {
            LOGGER.warn(HAS_SHUTDOWN);
            throw new IllegalStateException(HAS_SHUTDOWN);
        }
        
        String ior = orb.object_to_string(obj);
        // Only objects bound through addBinding are found; an unknown object fails here before any
        // remote call is made.
        ScheduledFuture<?> scheduled = this.objectLeaseUpdaters.remove(ior);
        if (scheduled == null)
        {
            throw new CannotProceedException("No lease updater found for the given object");
        }
        // cancel(true) interrupts a renewal in progress; it returns false if the task had already
        // finished or been cancelled, and that is only logged.
        if (!scheduled.cancel(true))
        {
            LOGGER.warn("Failed to cancel the lease update task.");
        }

        // Local entries go before the remote delete, so if the delete fails the object is neither
        // renewed nor revisited by shutdown.
        this.objectBalancerNames.remove(ior);

        // Uses the URL passed in, not the one recorded by addBinding.
        Balancer balancer = getBalancer(neferUrl);
        try
        {
            balancer.deleteObject(neferUrl.getGroup(), obj);
        }
        catch (InternalFailure e)
        {
            throw getInternal(e);
        }
        catch (NoSuchGroup e)
        {
            // Unlike addBinding, which reports a missing group as CannotProceedException, removal
            // reports it as NameNotFoundException.
            String msg = MessageFormat.format(GROUP_NOT_EXIST, neferUrl.getGroup());
            LOGGER.error(msg, e);
            NameNotFoundException nnfe = new NameNotFoundException(msg);
            nnfe.setRootCause(e);
            throw nnfe;
        }
        finally
        {
            balancer._release();
        }

    }

    @Override
    public void shutdown()
    {
        // Repeated calls do nothing.
        if ( !shutdown)
        {
            LOGGER.info("Shutdown the lease manager");
            this.shutdown = true;
            // Stops the schedule first so no new renewal starts while objects are being deleted; a
            // running renewal is interrupted but not waited for.
            this.executor.shutdownNow();

            // Each failure is logged and the loop moves on, so one unreachable balancer does not
            // keep the other objects from being deleted.
            for (Map.Entry<String, NeferURL> entry : this.objectBalancerNames.entrySet())
            {
                Balancer balancer = null;
                org.omg.CORBA.Object objRef = null;
                try
                {
                    balancer = getBalancer(entry.getValue());
                    // A fresh reference is built from the stored IOR string; the finally releases
                    // it together with the balancer proxy.
                    objRef = orb.string_to_object(entry.getKey());
                    balancer.deleteObject(entry.getValue().getGroup(), objRef);
                }
                catch (Exception e)
                {
                    LOGGER.warn("Error removing object from BalancedGroup bound to {}", entry.getValue());
                }
                finally
                {
                    if (objRef != null)
                    {
                        objRef._release();
                    }
                    if (balancer != null)
                    {
                        balancer._release();
                    }
                }
            }
        }

    }

    @Override
    public void addBinding(Name name, NeferURL neferUrl, boolean randomSelection, int leaseTime, org.omg.CORBA.Object objRef)
                    throws NamingException
    {
        // Name-based binding is not supported; callers must use the NeferURL overloads.
        throw new OperationNotSupportedException();
    }

    @Override
    public void removeBinding(Name name, org.omg.CORBA.Object objRef)
                    throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    // Remote operations
    
    private Balancer getBalancer(NeferURL neferUrl) throws ServiceUnavailableException
    {
        // The corbaloc string, with the host in fully qualified form, is rebuilt on every call.
        String url = neferUrl.getCorbaloc().toExternalForm(CorbalocURL.HostFormat.fqdn);
        try
        {
            // narrow raises BAD_PARAM, a SystemException, when the reference is not a Balancer, so
            // a wrong type and a communication failure during narrowing both end in
            // ServiceUnavailableException.
            return BalancerHelper.narrow(this.orb.string_to_object(url));
        }
        catch (SystemException e)
        {
            String msg = MessageFormat.format(NARROW_FAIL, url, e.getMessage());
            LOGGER.error(msg, e);
            ServiceUnavailableException unavailable = new ServiceUnavailableException(msg);
            unavailable.setRootCause(e);
            throw unavailable;
        }
    }
    
    /**
     * Looks the group up first and creates it only on NoSuchGroup. If another client creates the
     * group between the two calls, the group it created is looked up again.
     */
    private BalancedGroup getOrCreateBalancedGroup(NeferURL neferUrl, SelectionType selectionType, int leaseTime,
                    Balancer balancer) throws CannotProceedException
    {
        BalancedGroup balancedGroup;
        try
        {
            balancedGroup = balancer.getBalancedGroupInfo(neferUrl.getGroup());
        }
        catch (NoSuchGroup e)
        {
            try
            {
                balancedGroup = balancer.createBalancedGroup(neferUrl.getGroup(), selectionType, leaseTime);
            }
            catch (InternalFailure e1)
            {
                // Failure of the create call itself.
                throw getInternal(e1);
            }
            catch (GroupAlreadyExists e1)
            {
                try
                {
                    balancedGroup = balancer.getBalancedGroupInfo(neferUrl.getGroup());
                }
                catch (NoSuchGroup | InternalFailure e2)
                {
                    // The group was reported both as missing and as already existing, or the
                    // second lookup failed; either way the binding cannot go on.
                    throw getCpe(e2);
                }
            }
        }
        catch (InternalFailure e)
        {
            // Handles InternalFailure from the first lookup only; the create path catches its own
            // above.
            throw getInternal(e);
        }

        return balancedGroup;
    }

    private CannotProceedException getCpe(Exception e)
    {
        // Keeps the cause's own message, where getInternal uses a fixed one.
        LOGGER.error(e.getMessage(), e);
        CannotProceedException cpe = new CannotProceedException(e.getMessage());
        cpe.setRootCause(e);
        return cpe;
    }

    private CannotProceedException getInternal(InternalFailure e)
    {
        LOGGER.error(REMOTE_ERROR, e);
        CannotProceedException cpe = new CannotProceedException(REMOTE_ERROR);
        cpe.setRootCause(e);
        return cpe;
    }

}
