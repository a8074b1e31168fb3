// Stand-in for the port library's exception (not served by any registry).
package com.brinono.portpower.common;

public class NoSuchPortException extends PortSupporterException
{

    public NoSuchPortException(String s)
    {
        super(s);
    }
}
