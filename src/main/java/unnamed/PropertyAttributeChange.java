/*
 * Names which attributes of a property changed; VALUE is one shared instance for a change of the
 * value alone.
 */
package unnamed;

import java.util.EnumSet;
import java.util.Set;

public final class PropertyAttributeChange
{

    public PropertyAttributeChange(Set<Attributes> set)
    {
        attributes = set;
    }

    public final Set<Attributes> getAttributes()
    {
        return attributes;
    }

    static final PropertyAttributeChange VALUE = new PropertyAttributeChange(EnumSet.of(Attributes.Value));
    private Set<Attributes> attributes;
}
