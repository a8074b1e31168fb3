package unnamed;

/**
 * A setting whose bounds are reported from the value of a property.
 */
public interface ISetting
{

    /**
     * Receives the property's value text together with the bound derived from it.
     */
    public abstract void setMinimum(String value, int minimum);

    public abstract void setMaximum(String value, int maximum);
}
