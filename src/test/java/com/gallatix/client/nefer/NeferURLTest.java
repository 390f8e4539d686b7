/*
 * Checks NeferURL parsing. A good URL keeps its text and group and yields the balancer's corbaloc.
 * Each malformed form fails with a MalformedURLException whose exact message starts with the
 * input.
 */
package com.gallatix.client.nefer;

import com.gallatix.commons.iiop.CorbalocURL;

import java.net.MalformedURLException;

import org.junit.Assert;
import org.junit.Test;

public class NeferURLTest
{
    /**
     * The shared message suffix for URLs whose scheme and protocol are right but whose fields are
     * laid out wrongly.
     */
    private static final String FORMAT = " is not a Nefer URL: must have the format nefer:<protocol>;<hostname>:<port>:<group>";

    @Test
    public void checkUrl() throws Exception
    {
        NeferURL url = new NeferURL("nefer:ssliop:localhost:20000:INVENTORY");
        Assert.assertEquals("INVENTORY", url.getGroup());
        Assert.assertEquals("nefer:ssliop:localhost:20000:INVENTORY", url.getUrl());
        // The corbaloc gets GIOP version 1.2 and the key /Nefer/Nefer/Balancer, added to the URL's
        // protocol, host and port. The hostname format skips the DNS lookup, so the test does not
        // depend on the resolver.
        Assert.assertEquals("corbaloc:ssliop:1.2@localhost:20000/Nefer/Nefer/Balancer",
                            url.getCorbaloc().toExternalForm(CorbalocURL.HostFormat.hostname));
    }

    @Test
    public void checkBadUrls()
    {
        // Each pair is an input and its expected message: wrong scheme, unknown protocol,
        // non-numeric port, and a missing field.
        String[][] cases = {
            {"neffer:iiop:localhost:20000:G", "neffer:iiop:localhost:20000:G is not a Nefer URL: must start with nefer:"},
            {"nefer:dceiiop:localhost:20000:G", "nefer:dceiiop:localhost:20000:G contians an unknown protocol: must either iiop or ssliop"},
            {"nefer:iiop:localhost:port:G", "nefer:iiop:localhost:port:G" + FORMAT},
            {"nefer:iiop:localhost:G", "nefer:iiop:localhost:G" + FORMAT}};
        for (String[] badUrl : cases)
        {
            try
            {
                new NeferURL(badUrl[0]);
                // Assert.fail throws AssertionError, which the catch for MalformedURLException
                // does not take, so a URL that is accepted fails the test and shows its text.
                Assert.fail(badUrl[0]);
            }
            catch (MalformedURLException e)
            {
                Assert.assertEquals(badUrl[1], e.getMessage());
            }
        }
    }
}
