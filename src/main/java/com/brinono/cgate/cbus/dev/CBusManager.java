package com.brinono.cgate.cbus.dev;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Text as units keep it: upper case, one byte a character.
 */
public final class CBusManager
{
    /**
     * The bytes of the text in the unit character set: upper case ISO-8859-1, other characters
     * as '?'.
     */
    public static byte[] toCBusCharacterSet(String text)
    {
        // Upper-casing comes first and can lengthen text: "ß" becomes "SS", two bytes. Null text
        // throws NullPointerException.
        return text.toUpperCase(Locale.ENGLISH).getBytes(StandardCharsets.ISO_8859_1);
    }
}
