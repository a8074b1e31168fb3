package unnamed;

/**
 * Takes each value written to the setting and returns the value the setting keeps.
 */
public interface IntegerSettingDelegate extends IPropertyHandler
{

    public abstract int setState(int i);

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
        IntegerSetting integersetting = (IntegerSetting)property;
        // The stored value is replaced by whatever setState returns, so the delegate can
        // substitute another value.
        integersetting.value = setState(integersetting.value);
    }
}
