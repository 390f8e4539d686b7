/*
 * Runs NeferBalancingClient against MockBalancer by stubbing the static ORB and BalancerHelper
 * entry points, so every reference the client resolves becomes the same in-memory balancer. Each
 * test builds a client from a nefer URL, a selection mode, a lease time and the corbaloc string to
 * register. It then checks the group record the mock holds: name, type and lease time after
 * construction, numUrls after bind, unbind and close, and whether a renewal thread exists. A lease
 * time of 0 gives no thread and 1 gives one.
 */
package com.gallatix.server.commons.balancer;

import com.gallatix.balancing.nefer.BalancedGroup;
import com.gallatix.balancing.nefer.Balancer;
import com.gallatix.balancing.nefer.BalancerHelper;
import com.gallatix.balancing.nefer.InvalidProtocol;
import com.gallatix.balancing.nefer.SelectionType;
import com.gallatix.commons.iiop.OrbHolder;
import com.gallatix.commons.statistcs.collector.StatisticsFactory;
import com.gallatix.test.AssertWaiter;
import com.gallatix.test.Asserter;

import javax.naming.CannotProceedException;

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
 * PrepareForTest lets PowerMock prepare ORB and BalancerHelper so that their static methods can be
 * stubbed. The packages in PowerMockIgnore are loaded by the normal class loader instead of
 * PowerMock's.
 */
@RunWith(PowerMockRunner.class)
@PowerMockIgnore({"javax.management.*",
                    "com.gallatix.commons.i18n.*",
                    "com.sun.org.apache.xerces.internal.jaxp.*"})
@PrepareForTest({BalancerHelper.class, ORB.class})
public class NeferBalancingClientTest {

    // Only the nefer syntax matters here, since string_to_object is stubbed for any string and
    // yields the mock.
    private static final String NEFER_URL =
            "nefer:ssliop:localhost:9140:/Nefer/Nefer/Balancer";

    // The string that bind registers and lookup must return. The mock keeps it as an opaque string
    // in the group's URL set.
    private static final String CLOC = "cobaloc:iiop@1.2:hostname:5678/"
            + "Root/Poa/Object";

    private ORB orb;
    private Balancer balancer;

    @Before
    public void before() throws Exception {
        balancer = new MockBalancer();
        // string_to_object and narrow are both stubbed to return the same instance, so whichever
        // path the client takes, the balancer field sees every call it makes.
        PowerMockito.mockStatic(ORB.class);
        PowerMockito.mockStatic(BalancerHelper.class);
        orb = PowerMockito.mock(ORB.class);
        // The mocked ORB is also published through OrbHolder, and after() resets it so it does not
        // carry over into later tests.
        OrbHolder.getInstance().setOrb(orb);

        PowerMockito.when(orb.string_to_object(Matchers.any(String.class)))
                .thenReturn(balancer);
        PowerMockito.when(BalancerHelper.narrow(Matchers
                .any(org.omg.CORBA.Object.class))).thenReturn(balancer);
    }

    @After
    public void after() throws Exception {
        OrbHolder.getInstance().reset();
    }

    // Construction alone creates the group. roundRobin maps to SelectionType.roundRobin, lease
    // time 1 is stored, numUrls is 0 because nothing is bound yet, and with a non-zero lease a
    // renewal thread object exists.
    @Test
    public void checkCtor() throws Exception {

        NeferURL url = new NeferURL(NEFER_URL);
        Assert.assertNotNull(url);

        final NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.roundRobin, 1,
                        CLOC);
        Assert.assertNotNull(client);

        BalancedGroup info =
                balancer.getBalancedGroupInfo(client.getGroupName());
        Assert.assertEquals(client.getGroupName(), info.name);
        Assert.assertEquals(SelectionType.roundRobin, info.type);
        Assert.assertEquals(1, info.leaseTime);
        Assert.assertEquals(0, info.numUrls);
        Assert.assertNotNull(client.getBalancerThread());
    }

    // Same as checkCtor but with lease 0: the group is still created, but no renewal thread is
    // made.
    @Test
    public void checkCtorInitNoThread() throws Exception {

        NeferURL url = new NeferURL(NEFER_URL);
        Assert.assertNotNull(url);

        final NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.random, 0,
                        CLOC);
        Assert.assertNotNull(client);

        BalancedGroup info =
                balancer.getBalancedGroupInfo(client.getGroupName());
        Assert.assertEquals(client.getGroupName(), info.name);
        Assert.assertEquals(SelectionType.random, info.type);
        Assert.assertEquals(0, info.leaseTime);
        Assert.assertEquals(0, info.numUrls);
        Assert.assertNull(client.getBalancerThread());
    }

    // bind leaves the name, type and lease time of the group exactly as construction set them.
    @Test
    public void checkBind() throws Exception {

        final NeferURL url = new NeferURL(NEFER_URL);

        NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.roundRobin, 0,
                        CLOC);
        client.bind();

        BalancedGroup info =
                balancer.getBalancedGroupInfo(client.getGroupName());
        Assert.assertEquals(client.getGroupName(), info.name);
        Assert.assertEquals(SelectionType.roundRobin, info.type);
        Assert.assertEquals(0, info.leaseTime);
    }

    // CLOC is the only URL bound, so lookup must give it back unchanged. With more URLs, the
    // mock's choice would depend on set order.
    @Test
    public void checkLookup() throws Exception {

        final NeferURL url = new NeferURL(NEFER_URL);

        NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.random, 0,
                        CLOC);
        client.bind();
        String cloc = client.lookup();
        Assert.assertNotNull(cloc);
        Assert.assertEquals(CLOC, cloc);
    }

    // With lease 1, the thread is alive after bind. Renewal runs on that thread, so the check that
    // the group's lease.update timer counted at least one event goes through AssertWaiter rather
    // than being asserted once.
    @Test
    public void checkBalancingThread() throws Exception {

        NeferURL url = new NeferURL(NEFER_URL);

        final NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.random, 1,
                        CLOC);
        client.bind();
        Assert.assertNotNull(client.getBalancerThread());
        Assert.assertTrue(client.getBalancerThread().isAlive());
        AssertWaiter.retryAssert(10, 100, new Asserter() {

            @Override
            public void test() throws Exception {
                Assert.assertTrue(1 <= StatisticsFactory.getTimer(
                        client.getGroupName() + ".lease.update")
                        .getEventCount());
            }
        });
        client.close();
    }

    // bind registers CLOC, raising the mock's count from 0 to 1. unbind removes it, and the count
    // returns to 0.
    @Test
    public void checkDelete() throws Exception {
        final NeferURL url = new NeferURL(NEFER_URL);

        NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.random, 0,
                        CLOC);
        client.bind();

        BalancedGroup info =
                balancer.getBalancedGroupInfo(client.getGroupName());
        Assert.assertEquals(1, info.numUrls);

        client.unbind();
        info = balancer.getBalancedGroupInfo(client.getGroupName());
        Assert.assertEquals(0, info.numUrls);
    }

    // close removes the registration as unbind does, taking the count from 1 to 0. The group
    // itself is still there, since getBalancedGroupInfo does not throw NoSuchGroup.
    @Test
    public void checkClose() throws Exception {
        final NeferURL url = new NeferURL(NEFER_URL);

        NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.random, 0,
                        CLOC);
        client.bind();

        BalancedGroup info =
                balancer.getBalancedGroupInfo(client.getGroupName());
        Assert.assertEquals(1, info.numUrls);

        client.close();
        info = balancer.getBalancedGroupInfo(client.getGroupName());
        Assert.assertEquals(0, info.numUrls);
    }

    // Uses lease 1 so that the renewal thread exists while the URL is unbound and then bound
    // again.
    @Test
    public void checkUnbindStopsRenewal() throws Exception {
        final NeferURL url = new NeferURL(NEFER_URL);

        NeferBalancingClient client =
                new NeferBalancingClient(orb, url, SelectionMode.random, 1,
                        CLOC);
        client.bind();
        client.unbind();
        // A renewal after unbind must not add the URL back.
        client.updateLeases();
        Assert.assertEquals(0, balancer.getBalancedGroupInfo(
                client.getGroupName()).numUrls);

        // Binding again adds it, with the renewal thread already running.
        client.bind();
        Assert.assertEquals(1, balancer.getBalancedGroupInfo(
                client.getGroupName()).numUrls);
        client.close();
    }

    @Test
    public void checkBindInvalidProtocol() throws Exception {
        // The anonymous subclass keeps all of MockBalancer's behaviour except addUrl, which always
        // refuses with InvalidProtocol.
        Balancer refusing = new MockBalancer() {
            private static final long serialVersionUID = 1L;

            @Override
            public void addUrl(String groupName, String objRef)
                    throws InvalidProtocol {
                throw new InvalidProtocol("iiop", "ssliop");
            }
        };
        // Replaces the narrow stub from before() ahead of building the client, so the client
        // receives the refusing balancer. string_to_object still returns the first mock.
        PowerMockito.when(BalancerHelper.narrow(Matchers
                .any(org.omg.CORBA.Object.class))).thenReturn(refusing);

        NeferBalancingClient client =
                new NeferBalancingClient(orb, new NeferURL(NEFER_URL),
                        SelectionMode.random, 0, CLOC);
        try {
            client.bind();
            Assert.fail();
        } catch (CannotProceedException e) {
            // The client must turn InvalidProtocol into CannotProceedException. Its message must
            // start with the wrong-type text and report the exception's second argument as
            // receivedProtocol.
            Assert.assertTrue(e.getMessage().startsWith(
                    "The object is of the wrong type"));
            Assert.assertTrue(e.getMessage().contains("receivedProtocol=ssliop"));
        }
    }
}
