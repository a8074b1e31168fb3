/*
 * GregorianCalendar subtype adding nothing; constructed for the current time, default zone and
 * locale.
 */
package com.brinono.cgate.sys;

import java.util.GregorianCalendar;

public class CGateCalendar extends GregorianCalendar
{

    public CGateCalendar()
    {
        super();
    }
}
