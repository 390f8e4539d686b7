/*
 * Builds the corbaloc string that an ORB resolves, from five fields fixed at construction.
 * toExternalForm joins the fields in order and resolves the host to its canonical name only when
 * asked for fqdn.
 */
package com.gallatix.commons.iiop;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A corbaloc URL for one object, of the form:
 * 
 * <pre>
 * corbaloc:&lt;protocol&gt;:&lt;version&gt;@&lt;host&gt;:&lt;port&gt;&lt;objectKey&gt;
 * </pre>
 * 
 * For example corbaloc:iiop:1.2@balancer.example:11012/Nefer/Nefer/Balancer
 * 
 */
public class CorbalocURL
{

	/**
	 * The transport of the URL
	 */
	public enum Protocol {
		/**
		 * toExternalForm writes the constant name as it stands, so these names are the exact
		 * protocol text of the URL.
		 */
		iiop, ssliop
	}

	/**
	 * How the host is written in the external form
	 */
	public enum HostFormat {
		/**
		 * The fully qualified domain name that the host resolves to
		 */
		fqdn,
		/**
		 * The host as it was given
		 */
		hostname
	}

	private final Protocol protocol;

	private final String host;

	private final int port;

	private final String version;

	private final String objectKey;

	/**
	 * @param protocol - the transport
	 * @param host - the host name or address
	 * @param port - the port number
	 * @param version - the GIOP version, e.g. 1.2
	 * @param objectKey - the object key, starting with /
	 */
	public CorbalocURL(Protocol protocol, String host, int port, String version, String objectKey) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.version = version;
		this.objectKey = objectKey;
	}

	/**
	 * @param hostFormat - how to write the host
	 * @return the URL as a string that an ORB resolves with string_to_object
	 */
	public String toExternalForm(HostFormat hostFormat) {
		String hostPart = this.host;
		if (hostFormat == HostFormat.fqdn) {
			try {
				// Resolves the host and then asks for its canonical name, which may cost a DNS
				// lookup on every call. Java gives the textual IP address when it finds no name.
				hostPart = InetAddress.getByName(this.host).getCanonicalHostName();
			} catch (UnknownHostException e) {
				// an unknown host is left as it was given, the ORB reports it when it connects
			}
		}
		// The fields are joined with no checks, so objectKey must carry its leading slash. For
		// example, ssliop, 1.2, localhost, 20000 and /Nefer/Nefer/Balancer give
		// corbaloc:ssliop:1.2@localhost:20000/Nefer/Nefer/Balancer.
		return "corbaloc:" + this.protocol + ":" + this.version + "@" + hostPart + ":" + this.port + this.objectKey;
	}
}
