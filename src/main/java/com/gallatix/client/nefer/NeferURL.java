/*
 * Parses a nefer: URL of five colon-separated fields into a group name and a corbaloc address for
 * the balancer at the given protocol, host and port. The constructor does all the checking and
 * reports any malformed input as MalformedURLException; the fields do not change afterward.
 * Equality, hashing and toString use only the original string.
 */
package com.gallatix.client.nefer;

import com.gallatix.commons.iiop.CorbalocURL;

import java.net.MalformedURLException;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;

/**
 * Processed representation of the parameterized URL that references Nefer balanced group.
 * 
 * Example: nefer:ssliop:somemachine.example:20000:INVENTORY
 * 
 */
public class NeferURL
{
    private static final String NEFER = "nefer:";
    private static final String NOT_NEFER_URL = "{0} is not a Nefer URL: must start with nefer:";
    private static final String BAD_NEFER_URL = "{0} is not a Nefer URL: must have the format nefer:<protocol>;<hostname>:<port>:<group>";
    private static final String NEFER_BAD_PROTO = "{0} contians an unknown protocol: must either iiop or ssliop";
    private final CorbalocURL corbaloc;
    private final String group;
    private final String url;

    public NeferURL(String url) throws MalformedURLException
    {
        // A null url fails here with NullPointerException rather than MalformedURLException.
        if (!url.startsWith(NEFER))
        {
            throw new MalformedURLException(MessageFormat.format(NOT_NEFER_URL, url));
        }

        // StringUtils.split treats a run of colons as one separator and drops empty fields, so
        // nefer::host:1:g yields four parts and is rejected.
        String[] parts = StringUtils.split(url, ':');
        // indices 0=nefer 1=protocol 2=host 3=port 4=group
        if (parts.length != 5)
        {
            throw new MalformedURLException(MessageFormat.format(BAD_NEFER_URL, url));
        }

        CorbalocURL.Protocol protocol;
        try
        {
            // valueOf needs the exact enum constant name, so the protocol match is case-sensitive.
            protocol = CorbalocURL.Protocol.valueOf(parts[1]);
        }
        catch (IllegalArgumentException e)
        {
            throw new MalformedURLException(MessageFormat.format(NEFER_BAD_PROTO, url));
        }
        
        Integer port;
        try
        {
            port = Integer.valueOf(parts[3]);
        }
        catch (NumberFormatException e)
        {
            // Reuses the general format message, since a non-numeric port is a layout error too.
            throw new MalformedURLException(MessageFormat.format(BAD_NEFER_URL, url));
        }
        
        this.group = parts[4];
        // Only protocol, host and port come from the URL; the remaining two arguments are the same
        // for every NeferURL.
        this.corbaloc = new CorbalocURL(protocol, parts[2], port, "1.2", "/Nefer/Nefer/Balancer");
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public CorbalocURL getCorbaloc()
    {
        return corbaloc;
    }

    public String getGroup()
    {
        return this.group;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only url, consistent with equals, so instances parsed from the same string act as
        // the same map key.
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof NeferURL)) return false;
        NeferURL other = (NeferURL) obj;
        if (url == null)
        {
            if (other.url != null) return false;
        }
        else if (!url.equals(other.url)) return false;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("NeferURL [url=");
        builder.append(this.url);
        builder.append(']');
        return builder.toString();
    }
}
