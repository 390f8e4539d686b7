/*
 * Tests NeferLeaseManager binding objects into one balanced group by reading the group info back
 * from the MockBalancer. Static ORB and BalancerHelper calls are mocked with PowerMock, so every
 * lookup and narrow yields that balancer. Each test starts with a fresh balancer and manager.
 * after shuts the manager down and clears the ORB from OrbHolder, so the mock does not leak into
 * other tests.
 */
package com.gallatix.client.nefer;

import com.gallatix.balancing.nefer.BalancedGroup;
import com.gallatix.balancing.nefer.Balancer;
import com.gallatix.balancing.nefer.BalancerHelper;
import com.gallatix.balancing.nefer.SelectionType;
import com.gallatix.commons.iiop.OrbHolder;
import com.gallatix.server.commons.balancer.MockBalancer;
import com.gallatix.test.AssertWaiter;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.OperationNotSupportedException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.omg.CORBA.ORB;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * The mock ORB resolves every corbaloc to one in-memory MockBalancer, and each object reference
 * to its own IOR string and back.
 */
@RunWith(PowerMockRunner.class)
@PowerMockIgnore({"javax.management.*"})
@PrepareForTest({BalancerHelper.class, ORB.class})
public class NeferLeaseManagerTest
{
    // The group named in the Nefer URL, whose member count members() reads back.
    private static final String GROUP = "INVENTORY";

    private Balancer balancer;
    private NeferURL url;
    private org.omg.CORBA.Object first;
    private org.omg.CORBA.Object second;
    private NeferLeaseManager manager;

    @Before
    public void before() throws Exception
    {
        balancer = new MockBalancer();
        PowerMockito.mockStatic(ORB.class);
        PowerMockito.mockStatic(BalancerHelper.class);
        ORB orb = PowerMockito.mock(ORB.class);
        // The shared holder gets the mock ORB, so code that fetches the ORB from OrbHolder talks
        // to the mocks. after() resets the holder.
        OrbHolder.getInstance().setOrb(orb);
        // Any string resolves to the balancer. The IOR stubs that reference sets later take
        // precedence for those two strings, because Mockito uses the latest matching stub.
        PowerMockito.when(orb.string_to_object(Matchers.any(String.class))).thenReturn(balancer);
        PowerMockito.when(BalancerHelper.narrow(Matchers.any(org.omg.CORBA.Object.class))).thenReturn(balancer);
        first = reference(orb, "IOR:first");
        second = reference(orb, "IOR:second");
        url = new NeferURL("nefer:iiop:localhost:20000:" + GROUP);
        manager = new NeferLeaseManager();
    }

    private static org.omg.CORBA.Object reference(ORB orb, String ior)
    {
        org.omg.CORBA.Object objRef = PowerMockito.mock(org.omg.CORBA.Object.class);
        // Pairs the reference with its IOR in both directions, so object_to_string and
        // string_to_object round-trip for this mock.
        PowerMockito.when(orb.object_to_string(objRef)).thenReturn(ior);
        PowerMockito.when(orb.string_to_object(ior)).thenReturn(objRef);
        return objRef;
    }

    @After
    public void after()
    {
        manager.shutdown();
        OrbHolder.getInstance().reset();
    }

    private int members() throws Exception
    {
        return balancer.getBalancedGroupInfo(GROUP).numUrls;
    }

    @Test
    public void checkAddBinding() throws Exception
    {
        // The first binding creates the group. The test expects the flag true to give random
        // selection and the lease of 30 s.
        manager.addBinding(url, true, 30, first);
        BalancedGroup info = balancer.getBalancedGroupInfo(GROUP);
        Assert.assertEquals(SelectionType.random, info.type);
        Assert.assertEquals(30, info.leaseTime);
        Assert.assertEquals(1, info.numUrls);

        // The group exists now: it keeps its own selection and lease.
        manager.addBinding(url, false, 60, second);
        info = balancer.getBalancedGroupInfo(GROUP);
        Assert.assertEquals(SelectionType.random, info.type);
        Assert.assertEquals(30, info.leaseTime);
        Assert.assertEquals(2, info.numUrls);
    }

    @Test
    public void checkLeaseRenewal() throws Exception
    {
        // A 1 s lease lets the renewal come due within retryAssert's wait, whose pause doubles
        // from 100 ms over ten tries.
        manager.addBinding(url, false, 1, first);
        // The member drops out as if its lease had expired; the scheduled updater adds it again.
        balancer.deleteObject(GROUP, first);
        // Checked at once after the delete, so the later count of 1 can come only from a renewal.
        Assert.assertEquals(0, members());
        AssertWaiter.retryAssert(10, 100, () -> Assert.assertEquals(1, members()));
    }

    @Test
    public void checkRemoveBinding() throws Exception
    {
        manager.addBinding(url, false, 30, first);
        manager.removeBinding(url, first);
        Assert.assertEquals(0, members());

        try
        {
            // second was never bound, so the manager has no updater for it and must throw
            // CannotProceedException with this exact message.
            manager.removeBinding(url, second);
            Assert.fail();
        }
        catch (CannotProceedException e)
        {
            Assert.assertEquals("No lease updater found for the given object", e.getMessage());
        }
    }

    @Test
    public void checkRebindThenRemove() throws Exception
    {
        manager.addBinding(url, false, 1, first);
        // Binding the same object twice can leave two renewal tasks, and the single remove below
        // must stop both.
        manager.addBinding(url, false, 1, first);
        manager.removeBinding(url, first);
        // No renewal task of either binding may add the object back.
        Thread.sleep(1500);
        Assert.assertEquals(0, members());
    }

    @Test
    public void checkShutdown() throws Exception
    {
        manager.addBinding(url, false, 30, first);
        manager.addBinding(url, false, 30, second);
        // shutdown is expected to unbind every member and leave the group empty.
        manager.shutdown();
        Assert.assertEquals(0, members());

        try
        {
            // After shutdown both methods throw IllegalStateException, and the failed add must not
            // bind the object.
            manager.addBinding(url, false, 30, first);
            Assert.fail();
        }
        catch (IllegalStateException e)
        {
            Assert.assertEquals(0, members());
        }
        try
        {
            manager.removeBinding(url, first);
            Assert.fail();
        }
        catch (IllegalStateException e)
        {
            // expected
        }
        try
        {
            // The overloads that take a JNDI Name are expected to throw
            // OperationNotSupportedException.
            manager.addBinding(new CompositeName(GROUP), url, false, 30, first);
            Assert.fail();
        }
        catch (OperationNotSupportedException e)
        {
            // expected
        }
        try
        {
            manager.removeBinding(new CompositeName(GROUP), first);
            Assert.fail();
        }
        catch (OperationNotSupportedException e)
        {
            // expected
        }
    }
}
