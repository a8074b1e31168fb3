package unnamed;

// ---------------------------------------------------
// Registers the "vm" module and its attributes.
// ---------------------------------------------------

public final class VmModule extends BaseObject
{

    public VmModule()
    {
        // The module registers itself before setting its signature name.
        ComponentRegistry.register("vm", this);
        this.signature.setName("vm", null, false);
        // Module interface points
        this.attributes = new VmState();
    }


}
