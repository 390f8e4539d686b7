package com.gallatix.server.commons.balancer;

import com.gallatix.commons.iiop.CorbalocURL;

import java.net.MalformedURLException;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates a Nefer balancer URL. These URL are of the form:
 * 
 * <pre>
 * nefer:&lt;iiop|ssliop&gt;:&lt;hostname&gt;:&lt;port&gt;:&lt;balancedGroup&gt;
 * </pre>
 * 
 * For example nefer:iiop:balancer.example:11012:nea
 * 
 * 
 */
public class NeferURL
{

	private static final String NEFER = "nefer:";

	private static final String NOT_NEFER_URL = "{0} is not a Nefer URL: must start with nefer:";

	private static final String BAD_NEFER_URL =
		"{0} is not a Nefer URL: must have the format nefer:<protocol>;<hostname>:<port>:<group>";

	private static final String NEFER_BAD_PROTO =
		"{0} contians an unknown protocol: must either iiop or ssliop";

	private final CorbalocURL corbaloc;

	private final String group;

	private final String hostname;

	private CorbalocURL.Protocol protocol;

	private Integer port;

	/**
	 * @param url A Nefer URL
	 * @throws MalformedURLException The URL must be of the form
	 *         nefer:&lt;iiop|ssliop&gt;:&lt;hostname&gt;:
	 *         &lt;port&gt;:&lt;group&gt; e.g. nefer:iiop:balancer.example
	 *         :11012:nea
	 */
	public NeferURL(String url)
		throws MalformedURLException
	{
		// The prefix check is case-sensitive and runs before splitting. A null url throws
		// NullPointerException.
		if (!url.startsWith(NEFER)) {
			throw new MalformedURLException(MessageFormat.format(NOT_NEFER_URL, url));
		}
		/*
		 * make sure we have the correct format nefer:iiop:host:port:group
		 */
		String[] parts = StringUtils.split(url, ':');
		// StringUtils.split drops empty tokens, so adjacent colons collapse.
		// "nefer:iiop:host:11012:nea" gives 5 parts, while "nefer:iiop::11012:nea" gives 4 and is
		// rejected.
		if (parts.length != 5) {
			// make sure it has the right number of colons
			throw new MalformedURLException(MessageFormat.format(BAD_NEFER_URL, url));
		} else {
			// check that the protocol is valid
			try {
				// The protocol token must exactly match an enum constant name such as "iiop";
				// valueOf is case-sensitive.
				this.protocol = CorbalocURL.Protocol.valueOf(parts[1]);
			} catch (IllegalArgumentException e) {
				throw new MalformedURLException(MessageFormat.format(NEFER_BAD_PROTO, url));
			}
		}
		// set the host name
		this.hostname = parts[2];
		// A non-numeric port is reported with the same format message as a wrong part count.
		try {
			// validate the port number
			this.port = Integer.valueOf(parts[3]);
		} catch (NumberFormatException e) {
			throw new MalformedURLException(MessageFormat.format(BAD_NEFER_URL, url));
		}
		// The group is the last token. The corbaloc built next uses the fixed key
		// /Nefer/Nefer/Balancer whatever the group is.
		this.group = parts[4];
		// build the corbaloc to connect to the Nefer balancer
		this.corbaloc = new CorbalocURL(this.protocol, this.hostname, this.port, "1.2", "/Nefer/Nefer/Balancer");
	}

	public CorbalocURL getCorbaloc() {
		return this.corbaloc;
	}

	public String getGroup() {
		return this.group;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses the same four fields as equals; corbaloc is left out.
		result = prime * result + ((this.group == null) ? 0 : this.group.hashCode());
		result = prime * result + ((this.hostname == null) ? 0 : this.hostname.hashCode());
		result = prime * result + ((this.port == null) ? 0 : this.port.hashCode());
		result = prime * result + ((this.protocol == null) ? 0 : this.protocol.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof NeferURL)) {
			return false;
		}
		NeferURL other = (NeferURL) obj;
		if (this.group == null) {
			if (other.group != null) {
				return false;
			}
		} else if (!this.group.equals(other.group)) {
			return false;
		}
		if (this.hostname == null) {
			if (other.hostname != null) {
				return false;
			}
		} else if (!this.hostname.equals(other.hostname)) {
			return false;
		}
		if (this.port == null) {
			if (other.port != null) {
				return false;
			}
		} else if (!this.port.equals(other.port)) {
			return false;
		}
		if (this.protocol != other.protocol) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This gives the balancer's corbaloc form, not the nefer form, so the group does not
		// appear.
		return this.corbaloc.toExternalForm(CorbalocURL.HostFormat.fqdn);
	}
}
