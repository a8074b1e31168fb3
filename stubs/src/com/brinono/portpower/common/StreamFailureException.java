// Stand-in for the port library's exception (not served by any registry).
package com.brinono.portpower.common;

public class StreamFailureException extends PortSupporterException
{

    public StreamFailureException(String s)
    {
        super(s);
    }
}
