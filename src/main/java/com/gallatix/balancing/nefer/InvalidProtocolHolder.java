package com.gallatix.balancing.nefer;

/**
 * Holder for the InvalidProtocol exception.
 */
public final class InvalidProtocolHolder implements org.omg.CORBA.portable.Streamable
{
	/**
	 * The InvalidProtocol value
	 */
	public com.gallatix.balancing.nefer.InvalidProtocol value;

	/**
	 * Default constructor
	 */
	public InvalidProtocolHolder() { }

	/**
	 * Constructor with value initialisation
	 */
	public InvalidProtocolHolder(com.gallatix.balancing.nefer.InvalidProtocol initial) {
		this.value = initial;
	}

	/**
	 * Read InvalidProtocol from marshalled stream
	 */
	public void _read(org.omg.CORBA.portable.InputStream in) {
		// The value is replaced by a new instance. On a wrong repository ID, MARSHAL is thrown and
		// value is left as it was.
		this.value = InvalidProtocolHelper.read(in);
	}

	/**
	 * Write InvalidProtocol into marshalled stream
	 */
	public void _write(org.omg.CORBA.portable.OutputStream out) {
		// value must be non-null, since write reads its fields directly.
		InvalidProtocolHelper.write(out, this.value);
	}

	/**
	 * Return the InvalidProtocol TypeCode
	 */
	public org.omg.CORBA.TypeCode _type() {
		return InvalidProtocolHelper.type();
	}
}
