package com.brinono.cgate.sys;

public class CanNotCreateException extends Exception
{
    public CanNotCreateException()
    {
        super();
    }

    public CanNotCreateException(String s)
    {
        super(s);
    }
}
