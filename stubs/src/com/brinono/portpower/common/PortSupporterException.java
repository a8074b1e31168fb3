// Stand-in for the port library's exception (not served by any registry): the base of its port errors.
package com.brinono.portpower.common;

public class PortSupporterException extends Exception
{

    public PortSupporterException(String s)
    {
        super(s);
    }
}
