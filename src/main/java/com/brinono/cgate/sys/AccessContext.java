/*
 * Holds the access level and per-connection state of a client session. fromSocket builds a context
 * from the peer address and the global accept-connections-from setting. getSession creates one
 * AccessSession per context on first use, under the object's lock. The project name and the
 * address base come from the global project.default setting, not from the context.
 */
package com.brinono.cgate.sys;

import com.brinono.cgate.access.AccessControlException;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;

import unnamed.AccessSession;
import unnamed.GlobalConfig;

public final class AccessContext
{

    public AccessContext(int i)
    {
        level = i;
    }

    /**
     * The access of a client connection: hosts accepted by "accept-connections-from" ("all" or a
     * list of host names) get the full level 7, others level 0, which is refused.
     */
    public static AccessContext fromSocket(Socket socket)
        throws AccessControlException
    {
        InetAddress inetaddress = socket.getInetAddress();
        if(inetaddress == null)
            throw new AccessControlException("Socket is not connected");
        String s = GlobalConfig.get("accept-connections-from", "all");
        // The comparison ignores case, so "ALL" also accepts every host.
        if(s.equalsIgnoreCase("all"))
            return new AccessContext(7);
        // The list is split on spaces only, so a comma would become part of a host name.
        for(StringTokenizer stringtokenizer = new StringTokenizer(s, " ", false); stringtokenizer.hasMoreTokens();)
        {
            String s1 = stringtokenizer.nextToken();
            try
            {
                // Entries are looked up in order, and the first one equal to the peer address
                // wins; entries after a match are never looked up.
                if(inetaddress.equals(InetAddress.getByName(s1)))
                    return new AccessContext(7);
            }
            catch(UnknownHostException unknownhostexception)
            {
                // One entry that cannot be resolved rejects the connection, even when a later
                // entry would match.
                throw new AccessControlException((new StringBuilder("Unknown host in accept-connections-from: ")).append(s1).toString());
            }
        }
        return new AccessContext(0);
    }

    public final synchronized AccessSession getSession()
    {
        // Because the method is synchronized, concurrent first calls share one AccessSession.
        if(session == null)
            session = new AccessSession();
        return session;
    }

    public final String getProjectName()
    {
        // When the setting falls back to its default, the name is "system" and getAddressBase
        // gives "//system".
        return GlobalConfig.get("project.default", "system");
    }

    /**
     * The base that relative object addresses are resolved against: the session's project.
     */
    public final String getAddressBase()
    {
        return (new StringBuilder("//")).append(getProjectName()).toString();
    }

    public final void setDescription(String s)
    {
        description = s;
    }

    public final String getDescription()
    {
        return description;
    }

    /**
     * fromSocket sets only 7 or 0, but the field is public, so callers can change it afterwards.
     */
    public int level;
    public Properties properties;
    public boolean closed;
    private String description;
    private AccessSession session;
}
