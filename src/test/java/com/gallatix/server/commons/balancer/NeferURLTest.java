/*
 * Checks how NeferURL parses strings of the form nefer:<protocol>:<host>:<port>:<group> and
 * derives the balancer's corbaloc from them. Valid iiop and ssliop URLs must map to a corbaloc on
 * the same host and port, with version 1.2 and the fixed key Nefer/Nefer/Balancer, and the group
 * part does not appear in it. Each malformed case must raise MalformedURLException with an exact
 * message.
 */
package com.gallatix.server.commons.balancer;

import com.gallatix.commons.iiop.CorbalocURL;

import java.net.MalformedURLException;

import org.junit.Assert;
import org.junit.Test;

public class NeferURLTest {
   
   
   @Test
   public void checkCtorIiop() throws Exception {
      NeferURL url = new NeferURL("nefer:iiop:localhost:1234:group");
      Assert.assertNotNull(url);
      
      Assert.assertEquals(
            "corbaloc:iiop:1.2@localhost:1234/Nefer/Nefer/Balancer",
            url.getCorbaloc().toExternalForm(CorbalocURL.HostFormat.hostname));
   }
   
   @Test
   public void checkCtorSsliop() throws Exception {
      NeferURL url = new NeferURL("nefer:ssliop:localhost:1234:group");
      Assert.assertNotNull(url);
      
      Assert.assertEquals(
            "corbaloc:ssliop:1.2@localhost:1234/Nefer/Nefer/Balancer",
            url.getCorbaloc().toExternalForm(CorbalocURL.HostFormat.hostname));
   }
   
   @Test
   public void checkCtorBadUrl() throws Exception {
      try {
         // Only the scheme is wrong here, and that alone is enough to reject an otherwise
         // well-formed string.
         new NeferURL("neffer:iiop:localhost:1234:group");
         Assert.fail();
      } catch (MalformedURLException e) {
         Assert.assertEquals("neffer:iiop:localhost:1234:group is not a Nefer " +
         		"URL: must start with nefer:", e.getMessage());
      }
   }
   
   @Test
   public void checkCtorBadProto() throws Exception {
      try {
         // Only iiop and ssliop are accepted, so dceiiop is rejected with the unknown-protocol
         // message.
         new NeferURL("nefer:dceiiop:localhost:1234:group");
         Assert.fail();
      } catch (MalformedURLException e) {
         Assert.assertEquals("nefer:dceiiop:localhost:1234:group contians an " +
         		"unknown protocol: must either iiop or ssliop", e.getMessage());
      }
   }
   
   @Test
   public void checkCtorBadPort() throws Exception {
      try {
         // A port that is not a number gets the general format message, not a message specific to
         // the port.
         new NeferURL("nefer:ssliop:localhost:three:group");
         Assert.fail();
      } catch (MalformedURLException e) {
         Assert.assertEquals("nefer:ssliop:localhost:three:group is not a " +
         		"Nefer URL: must have the format " +
         		"nefer:<protocol>;<hostname>:<port>:<group>", e.getMessage());
      }
   }

   @Test
   public void checkCtorMissingBit() throws Exception {
      try {
         // Four fields instead of five, with the port missing, and the same format message
         // applies.
         new NeferURL("nefer:ssliop:localhost:group");
         Assert.fail();
      } catch (MalformedURLException e) {
         Assert.assertEquals("nefer:ssliop:localhost:group is not a Nefer URL:" +
         		" must have the format nefer:<protocol>;<hostname>:<port>" +
         		":<group>",
               e.getMessage());
      }
   }
}
