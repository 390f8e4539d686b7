/*
 * Round-trips an InvalidProtocol through an ORB output stream. It also checks that the helper
 * rejects a stream that carries another exception's repository id.
 */
package com.gallatix.balancing.nefer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.OutputStream;

/**
 * InvalidProtocol as it crosses the wire: marshalled by the helper into a CDR stream and read back.
 */
public class InvalidProtocolHelperTest
{
	/**
	 * JUnit builds a new instance for each test, so each test gets its own ORB, and after destroys
	 * it.
	 */
	private final ORB orb = ORB.init(new String[0], null);

	@After
	public void after() {
		this.orb.destroy();
	}

	@Test
	public void checkWriteRead() {
		OutputStream out = this.orb.create_output_stream();
		InvalidProtocolHelper.write(out, new InvalidProtocol("iiop", "ssliop"));
		InvalidProtocol read = InvalidProtocolHelper.read(out.create_input_stream());
		Assert.assertEquals("iiop", read.expectedProtocol);
		Assert.assertEquals("ssliop", read.receivedProtocol);
	}

	@Test(expected = MARSHAL.class)
	public void checkWrongId() {
		OutputStream out = this.orb.create_output_stream();
		// Same layout as an InvalidProtocol, a repository id followed by two strings. Only the id
		// differs, so the read is expected to throw MARSHAL.
		out.write_string(NoSuchGroupHelper.id());
		out.write_string("iiop");
		out.write_string("ssliop");
		InvalidProtocolHelper.read(out.create_input_stream());
	}
}
