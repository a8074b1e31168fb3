// Stand-in for the port library's exception (not served by any registry).
package com.brinono.portpower.common;

public class UnsupportedCommOperationException extends PortSupporterException
{

    public UnsupportedCommOperationException(String s)
    {
        super(s);
    }
}
