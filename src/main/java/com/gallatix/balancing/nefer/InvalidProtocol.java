/*
 * A CORBA user exception that carries two public string fields: the protocol a URL group expects
 * and the protocol it received. InvalidProtocolHelper marshals both fields. The default and
 * two-argument constructors use the repository id as the exception message.
 * InvalidProtocolHelper.read passes the id it read through the three-argument constructor, so the
 * message ends up the same.
 */
package com.gallatix.balancing.nefer;

import org.omg.CORBA.UserException;

/**
 * Exception thrown when an object of the wrong type is added to a URL group.
 */
public final class InvalidProtocol extends UserException
{
	private static final long serialVersionUID = 1L;

	public InvalidProtocol() {
		super(InvalidProtocolHelper.id());
	}

	/**
	 * The expected protocol for this URL group.
	 */
	public java.lang.String expectedProtocol = "";
	/**
	 * The received protocol
	 */
	public java.lang.String receivedProtocol = "";

	@Override
	public java.lang.String toString()
	{
		StringBuffer result = new StringBuffer("struct com.gallatix.balancing.nefer.InvalidProtocol {");
		result.append("\n");
		result.append("java.lang.String expectedProtocol=");
		result.append(this.expectedProtocol);
		result.append(",\n");
		result.append("java.lang.String receivedProtocol=");
		result.append(this.receivedProtocol);
		result.append("\n");
		result.append("}");
		return result.toString();
	}

	/**
	 * Field by field equality test.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (o instanceof InvalidProtocol) {
			InvalidProtocol obj = (InvalidProtocol) o;
			boolean res = true;
			// Two null fields count as equal, but a null and a non-null field do not.
			res = (this.expectedProtocol == obj.expectedProtocol) || (this.expectedProtocol != null && obj.expectedProtocol != null && this.expectedProtocol.equals(obj.expectedProtocol));
			if (res) {
				// The received protocol is compared only when the expected ones matched.
				res = (this.receivedProtocol == obj.receivedProtocol) || (this.receivedProtocol != null && obj.receivedProtocol != null && this.receivedProtocol.equals(obj.receivedProtocol));
			}
			return res;
		}
		return false;
	}

	/**
	 * Constructor with a reason string.
	 */
	public InvalidProtocol(String reason, String expectedProtocol, String receivedProtocol) {
		// The reason becomes the exception message in place of the repository id.
		super(reason);
		this.expectedProtocol = expectedProtocol;
		this.receivedProtocol = receivedProtocol;
	}

	/**
	 * Standard constructor.
	 */
	public InvalidProtocol(String expectedProtocol, String receivedProtocol) {
		super(InvalidProtocolHelper.id());
		this.expectedProtocol = expectedProtocol;
		this.receivedProtocol = receivedProtocol;
	}
}
