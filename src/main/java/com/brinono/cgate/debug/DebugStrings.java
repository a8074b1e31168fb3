package com.brinono.cgate.debug;

import java.util.ArrayList;

/**
 * Lines of a debug report.
 */
public final class DebugStrings extends ArrayList<String>
{

    public DebugStrings()
    {
        super();
    }

    /**
     * Indents every line by two spaces per level and returns this list.
     */
    public final DebugStrings indent(int i)
    {
        StringBuilder stringbuilder = new StringBuilder();
        for(int j = 0; j < i; j++)
            stringbuilder.append("  ");
        String s = stringbuilder.toString();
        for(int k = 0; k < size(); k++)
            set(k, (new StringBuilder(s)).append(get(k)).toString());
        return this;
    }
}
