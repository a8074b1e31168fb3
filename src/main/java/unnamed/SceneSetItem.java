package unnamed;

import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.SysEvent;

import java.io.PrintWriter;

// A record describing a single SET statement
final class SceneSetItem
{

    // The scene to which this belongs
    private Scene scene;

    // Unparsed address of object to set
    String address;

    // Programmatic pointer to the object
    // @TODO A less confusing name would be nice
    CBusGroup point;

    // The action to take
    int action;

    /**
     * action holds one of these. 0 is never applied or written, and MODE_DEFAULT is the ramp form.
     */
    private static final int MODE_NONE  = 0;
    private static final int MODE_ALL_ON  = 1;
    private static final int MODE_ALL_OFF  = 2;
    private static final int MODE_RAMP  = 3;
    private static final int MODE_DEFAULT = MODE_RAMP;

    // Level (0-255)
    int level;

    // Ramp time
    int rampTime;

    /**
     * action starts at 0, so a new item does nothing until an action is set or refresh resolves
     * its address.
     */
    SceneSetItem (Scene parent)
    {
        // The parent is not checked here. A null scene only shows when a bad address is logged.
        scene = parent;
    }

    // ----------------------------------------------------
    // Apply this item by operating the preresolved object
    // ----------------------------------------------------

    final boolean apply( CommandResult bm )
    {
        // Only actions 1 to 3 can be applied; 0 (MODE_NONE) and anything out of range are refused
        // before any address resolution is attempted.
        if (action <= 0 || action > MODE_RAMP)
            return false;

        // In case of the object not having been
        // activated on initialization, activate it now
        if (point == null)
            point = resolveAddress(address);

        // Resolution failed or the address was null; the item is skipped and it will be retried on
        // the next apply or refresh because point stays null.
        if (point == null)
            return false;

        // Send appropriate control message for each
        switch( action )
        {
            case MODE_ALL_ON:
                // The false flag is passed the same way for on, off and ramp, so all three modes
                // send their command with identical options.
                return point.sendOn( bm , false );

            case MODE_ALL_OFF:
                return point.sendOff(bm, false);

            case MODE_RAMP:
                // The stored level and rampTime are sent as they stand; no range check is made
                // here, so level must already be within 0-255.
                return point.sendRamp(level, rampTime, false, bm);

            default:
                return false;
        }

    }

    // ---------------------------------------------
    // Activate and resolve the specified address;
    // if it is not a group, refuse.
    //
    // Shared by both application and refresh code.
    // ---------------------------------------------

    final CBusGroup resolveAddress( String in )
    {
        Object out;
        AddressResolver resolver = new AddressResolver();

        // A null address resolves to nothing without logging, unlike a bad address, which is
        // logged against the owning scene.
        if (in == null)
            return null;

        try {
            // Only the first match of the resolved address is used.
            out = resolver.resolve(null, in, false, null).getMatch(0);
        }
        catch ( AddressParseException e ) {
            // Logging reads scene.controller and scene.name, so the item must have been built with
            // its scene.
            SysEvent.log(1, 965, scene.controller.signature,
                    "Bad address: " + in + " in scene: " + scene.name );
            return null;
        }
        // An address that parses but names something other than a group is rejected and logged
        // with the same event code as a parse failure.
        if ( out instanceof CBusGroup == false ) {
            SysEvent.log( 1, 965, scene.controller.signature,
                    "Bad address: " + in + " in scene: " + scene.name );
            return null;
        }

        return (CBusGroup) out;
    }

    // ------------------------------------------------------
    // Refresh the cache fields in an item based on current
    // object state, for write-out to the client.
    // ------------------------------------------------------

    final void refresh()
    {
        // In case of the object not having been
        // activated on initialization or some other
        // earlier straggler activator, attempt to do
        // so now
        if (point == null)
            point = resolveAddress(address);

        // An unresolved item keeps its previous action, level and rampTime.
        if (point == null )
            return;

        // This local shadows the field; the stored value is this.level.
        int level;

        // Full level 255 and level 0 fold into the on and off modes, so writeScript can emit the
        // short two-word form; any other level, e.g. 33, is kept as a ramp.
        switch (level=point.getLevel())
        {
            case 255:
                action = MODE_ALL_ON;
                // On and off need no level, so it is cleared; writeScript ignores it in these
                // modes.
                this.level = 0;
                break;

            case 0:
                action = MODE_ALL_OFF;
                this.level = 0;
                break;

            // Any other value needs to be written out
            // as a level
            default:
                action = MODE_RAMP;
                this.level = level;
                break;
        }

        // Ramp time is always zero
        rampTime = 0;

    }

    // -----------------------------------------------------
    // Write out this item to storage. By doing this one at
    // a time, we get the effect of dumping it out to a text
    // stream, but also the ability to fold down some of the
    // representation as we go for better storage efficiency
    // -----------------------------------------------------

    final void writeScript( PrintWriter out )
    {
        // Items with no address are never written, so they are dropped from the stored script.
        if ( address == null )
            return;

        // @TODO Use a flag/uint for MustRampTime and FailOnError?
        // Format is:
        // "SET <netid> 255"          set to 100%
        // "SET <netid> 0"            set to  0%
        // "SET <netid> 33 0"         set to level 33 with zero (no) ramptime
        switch( action ) {
            // An action of 0 or out of range matches no case, so the item is left out although it
            // has an address.
            case MODE_ALL_ON:
                out.println( "set " + address + " 255" );
                break;

            case MODE_ALL_OFF:
                out.println( "set " + address + " 0" );
                break;

            case MODE_RAMP:
                // A level of 33 is written as "set <address> 33 0"; the trailing 0 is the ramp
                // time, which refresh always forces to zero.
                out.println( "set " + address + " " +
                        Integer.toString(level) + " 0" );
                break;
        }
    }


}
