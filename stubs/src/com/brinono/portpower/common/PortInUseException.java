// Stand-in for the port library's exception (not served by any registry).
package com.brinono.portpower.common;

public class PortInUseException extends PortSupporterException
{

    public PortInUseException(String s)
    {
        super(s);
    }
}
