// Stand-in for the port library's exception (not served by any registry).
package com.brinono.portpower.common;

public class NoOpenPortException extends PortSupporterException
{

    public NoOpenPortException(String s)
    {
        super(s);
    }
}
