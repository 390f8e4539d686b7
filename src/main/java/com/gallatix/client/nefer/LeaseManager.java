package com.gallatix.client.nefer;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * This class assumes the binding has been taken care of and only lease updates should be managed.
 * 
 */
public interface LeaseManager
{
    /**
     * Add a binding to a Balancing Group, and schedule updates for the lease.
     * 
     * @param name The name of the binding.
     * @param neferUrl The Nefer URL of the Balancer.
     * @param randomSelection True for RANDOM selection, false for ROUND_ROBIN.
     * @param leaseTime Number of seconds the lease expires the balancing group member in.
     * @param objRef The CORBA object reference to bind.
     * @throws NamingException Any naming exception.
     */
    void addBinding(Name name, NeferURL neferUrl, boolean randomSelection, int leaseTime, org.omg.CORBA.Object objRef)
                          throws NamingException;

    /**
     * Variant without a Name, where the Balancer and group come from neferUrl alone.
     */
    void addBinding(NeferURL neferUrl, boolean randomSelection, int leaseTime, org.omg.CORBA.Object objRef)
                          throws NamingException;

    /**
     * Remove a binding and prevent further updates.
     * 
     * @param name The name to unbind.
     * @throws NamingException Any naming exception.
     */
    void removeBinding(Name name, org.omg.CORBA.Object objRef)
                          throws NamingException;
    
    /**
     * Variant of removeBinding keyed by the Nefer URL instead of a Name; objRef selects the member
     * to drop.
     */
    void removeBinding(NeferURL neferUrl, org.omg.CORBA.Object objRef)
                          throws NamingException;

    /**
     * Stops lease updates for every binding.
     */
    void shutdown();

}
