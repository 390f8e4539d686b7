/*
 * Converts InvalidProtocol to and from its CORBA wire form. write sends the repository id,
 * expectedProtocol and receivedProtocol as three strings, and read takes them back in that order,
 * so the two must change together. insert and extract apply the same pair to an Any, and type
 * supplies the matching exception TypeCode.
 */
package com.gallatix.balancing.nefer;

/**
 * Helper for the InvalidProtocol exception.
 */
public abstract class InvalidProtocolHelper
{
	private static volatile org.omg.CORBA.TypeCode _type;

	/**
	 * Get the TypeCode for this class
	 */
	public static org.omg.CORBA.TypeCode type() {
		// Double-checked locking on the volatile field builds the TypeCode only once, even when
		// several threads call this.
		if (_type == null) {
			synchronized (InvalidProtocolHelper.class) {
				if (_type == null) {
					// A string bound of 0 means the strings are unbounded.
					_type = org.omg.CORBA.ORB.init().create_exception_tc(InvalidProtocolHelper.id(), "InvalidProtocol", new org.omg.CORBA.StructMember[]{new org.omg.CORBA.StructMember("expectedProtocol", org.omg.CORBA.ORB.init().create_string_tc(0), null),new org.omg.CORBA.StructMember("receivedProtocol", org.omg.CORBA.ORB.init().create_string_tc(0), null)});
				}
			}
		}
		return _type;
	}

	/**
	 * Insert InvalidProtocol into an any
	 */
	public static void insert(org.omg.CORBA.Any any, com.gallatix.balancing.nefer.InvalidProtocol s) {
		// The TypeCode is set before the value is written so the Any describes its own contents.
		any.type(type());
		write(any.create_output_stream(), s);
	}

	/**
	 * Extract InvalidProtocol from an any
	 */
	public static com.gallatix.balancing.nefer.InvalidProtocol extract(org.omg.CORBA.Any any) {
		final org.omg.CORBA.portable.InputStream in = any.create_input_stream();
		try {
			return read(in);
		} finally {
			try {
				// The stream is closed even when read throws, and an IOException from close
				// becomes an unchecked exception.
				in.close();
			} catch (java.io.IOException e) {
				throw new RuntimeException("Unexpected exception " + e.toString());
			}
		}
	}

	/**
	 * The repository ID for this class
	 */
	public static String id() {
		return "IDL:nefer/InvalidProtocol:1.0";
	}

	/**
	 * Read InvalidProtocol from a marshalled stream
	 */
	public static com.gallatix.balancing.nefer.InvalidProtocol read(org.omg.CORBA.portable.InputStream in) {
		java.lang.String _id = in.read_string();
		// A stream that does not start with this exact id fails with MARSHAL before any field is
		// read.
		if (!_id.equals(id())) {
			throw new org.omg.CORBA.MARSHAL("wrong id: " + _id);
		}
		java.lang.String expectedProtocol=in.read_string();
		java.lang.String receivedProtocol=in.read_string();
		com.gallatix.balancing.nefer.InvalidProtocol result = new com.gallatix.balancing.nefer.InvalidProtocol(_id,expectedProtocol,receivedProtocol);
		return result;
	}

	/**
	 * Write InvalidProtocol to a marshalled stream
	 */
	public static void write(org.omg.CORBA.portable.OutputStream out, com.gallatix.balancing.nefer.InvalidProtocol s) {
		out.write_string(id());
		java.lang.String expectedProtocol=s.expectedProtocol;
		out.write_string(expectedProtocol);
		java.lang.String receivedProtocol=s.receivedProtocol;
		out.write_string(receivedProtocol);
	}
}
