/*
 * Renews one object's membership in a Nefer balanced group by adding it to the group again each
 * time the lease manager's scheduler runs it. The balancer address becomes a corbaloc string once,
 * in the constructor, and each run resolves a new Balancer proxy from it and releases that proxy
 * afterward.
 */
package com.gallatix.client.nefer;

import com.gallatix.balancing.nefer.Balancer;
import com.gallatix.balancing.nefer.BalancerHelper;
import com.gallatix.commons.iiop.CorbalocURL;
import com.gallatix.commons.iiop.OrbHolder;

import org.omg.CORBA.ORB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class performs the lease update.
 */
public class NeferLeaseUpdater implements Runnable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(NeferLeaseUpdater.class);
    private final org.omg.CORBA.Object objRef;
    private final String corbaloc;
    private final String groupName;
    private final ORB orb;

    public NeferLeaseUpdater(NeferURL url, org.omg.CORBA.Object objRef)
    {
        this.groupName = url.getGroup();
        this.corbaloc = url.getCorbaloc().toExternalForm(CorbalocURL.HostFormat.fqdn);
        this.objRef = objRef;
        this.orb = OrbHolder.getInstance().getOrb();
        LOGGER.info("Created lease updater for {}", url.getUrl());
    }
    
    @Override
    public void run()
    {
        LOGGER.info("Update {}", this.groupName);
        Balancer balancer = null;
        try
        {
            balancer = BalancerHelper.narrow(this.orb.string_to_object(this.corbaloc));
            balancer.addObject(groupName, objRef);
        }
        catch (Exception e)
        {
            // Every exception is swallowed here because ScheduledExecutorService never runs a
            // periodic task again once a run throws; logging instead keeps the renewal schedule
            // alive for the next period.
            LOGGER.error("Error executing lease update", e);
        }
        finally
        {
            if (balancer != null)
            {
                balancer._release();
            }
        }
    }
}
