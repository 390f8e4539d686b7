/*
 * Runs both client APIs once against a Nefer balancer from the command line, with both parts
 * sharing the ORB from OrbHolder. main parses the lease, runs the balancing client part and then
 * the lease manager part in that order, and shuts the ORB down last. Each part catches and prints
 * its own exceptions, so a failure in the first part does not stop the second.
 */
package com.gallatix.example;

import com.gallatix.client.nefer.NeferLeaseManager;
import com.gallatix.commons.iiop.OrbHolder;
import com.gallatix.server.commons.balancer.NeferBalancingClient;
import com.gallatix.server.commons.balancer.NeferURL;
import com.gallatix.server.commons.balancer.SelectionMode;

import org.omg.CORBA.ORB;

/**
 * Uses both client APIs against a Nefer balancer.
 * Usage: NeferExample &lt;nefer URL&gt; &lt;member URL&gt; &lt;lease in seconds&gt;
 */
public class NeferExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: NeferExample <nefer URL> <member URL> <lease in seconds>");
            System.exit(1);
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric lease. That happens
        // before the ORB is fetched, so in that case no ORB is created or shut down.
        int lease = Integer.parseInt(args[2]);
        ORB orb = OrbHolder.getInstance().getOrb();
        try {
            balancingClient(orb, args[0], args[1], lease);
            leaseManager(orb, args[0], args[1], lease);
        } finally {
            // Runs even when a part throws. The argument true makes shutdown wait for requests in
            // progress to finish.
            orb.shutdown(true);
        }
    }

    /**
     * Constructing the client has its own try because, if it fails, there is no client to close;
     * the method prints the error and returns.
     */
    private static void balancingClient(ORB orb, String neferUrl, String memberUrl, int lease) {
        NeferBalancingClient client;
        try {
            NeferURL url = new NeferURL(neferUrl);
            client = new NeferBalancingClient(orb, url, SelectionMode.roundRobin, lease, memberUrl);
            System.out.println("joined group " + url.getGroup());
        } catch (Exception e) {
            print(e);
            return;
        }
        try {
            client.bind();
            System.out.println("bound " + memberUrl);
            System.out.println("lookup: " + client.lookup());
            // Sleeps one and a half leases. For example, lease 10 gives 15000 ms, and the next
            // line prints it as 15.0 s because lease * 1.5 is a double.
            Thread.sleep(lease * 1500L);
            System.out.println("lookup after " + lease * 1.5 + " s: " + client.lookup());
        } catch (Exception e) {
            print(e);
        } finally {
            // close runs whether bind or lookup failed, so the lookup below always sees a closed
            // client.
            client.close();
            System.out.println("closed");
        }
        try {
            // Shows how lookup behaves once the client is closed; any exception is printed rather
            // than thrown.
            System.out.println("lookup after close: " + client.lookup());
        } catch (Exception e) {
            print(e);
        }
    }

    private static void leaseManager(ORB orb, String neferUrl, String memberUrl, int lease) {
        NeferLeaseManager manager = new NeferLeaseManager();
        try {
            // Fully qualified because the imported NeferURL is the server-side class with the same
            // simple name.
            com.gallatix.client.nefer.NeferURL url = new com.gallatix.client.nefer.NeferURL(neferUrl);
            // string_to_object turns the member URL into the object reference that the manager
            // binds and then unbinds.
            org.omg.CORBA.Object objRef = orb.string_to_object(memberUrl);
            manager.addBinding(url, false, lease, objRef);
            System.out.println("added binding for " + memberUrl);
            manager.removeBinding(url, objRef);
            System.out.println("removed binding for " + memberUrl);
        } catch (Exception e) {
            print(e);
        } finally {
            // Runs even when adding or removing the binding failed.
            manager.shutdown();
            System.out.println("lease manager shut down");
        }
    }

    private static void print(Exception e) {
        // Only the simple class name and the message reach standard output, with no stack trace.
        // An exception without a message prints null.
        System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
    }
}
