package unnamed;

import com.brinono.cgate.cbus.dev.CBusTerminal;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.SysEvent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public final class CGroup extends BaseObject
{

	private static final int MODE_UNSET   = 0;
	private static final int MODE_POWER   = 1;
	private static final int MODE_CONTROL = 2;

	// Whether the group is created in power or control mode
	private int mode = MODE_UNSET;

	// The cached group power from the last evaluation
	private Long power;
	/**
	 * Starts at 0 so the power reading is defined before the first update in power mode.
	 */
	private Long lastPower = new Long( 0 );

	// Invalidation flag; the C-group is invalidated whenever
	// a member can not be resolved successfully. As long as
	// it is invalid, it can not be controlled.
	private boolean invalid = false;

	// The addresses of the members of this C-group
	private Vector<String> members;

	// Properties of a C-group object at runtime
    private ConfigProperty nameProperty =
            new ConfigProperty("Name",
                    "The name of this CGroup",
                    2,
                    3,
                    null,
                    null);

	LongProperty powerProperty;

	// Exposed product methods
    private ExposedFunction onCommand;
    private ExposedFunction offCommand;
    private ExposedFunction rampCommand;

	// ----------------------------------------------
	// Create a C-Group from a list of addresses.
	// ----------------------------------------------

	public CGroup( String baseAddress,
                   String mode,
				   Vector<String> members )
	{
        this.attributes.add( nameProperty );
        // Power may be any long, covering the full range of summed terminal power.
        powerProperty = new LongProperty( "Power",
                "The combine power usage of all the members of this group",
                2,
                8,
                new CGroupPowerHandler( this ),
                0L,
                Long.MIN_VALUE,
                Long.MAX_VALUE );
        this.attributes.add( powerProperty );

		// On function declarations -- quite simple
        onCommand = new ExposedFunction(
                "On",
                "Turn off all the menbers of this CGroup",
                3,
                new CGroupOnHandler( this ) );
        this.methods.add( onCommand );

        offCommand = new ExposedFunction(
                "Off",
                "Turn off all the menbers of this CGroup",
                3,
                new CGroupOffHandler( this ) );
        this.methods.add( offCommand );

        rampCommand = new ExposedFunction(
                "Ramp",
                "Ramp CGroup members to <level> in <time>",
                3,
                new CGroupRampHandler( this ) );
        this.methods.add( rampCommand );

		// The signature is named after the base address
		this.signature.setName( baseAddress, null, false );

		// Determine what to do based on the
		// cgroup mode parameter
		if ( mode.equalsIgnoreCase( "power" ) ) {
			this.mode = MODE_POWER;

			this.members = members;
		} else {
			this.mode = MODE_CONTROL;

			this.members = members;
		}

		// The base address is both the component key and the Name value, so it must be unique
		// among registered components.
		ComponentRegistry.register( baseAddress, this );

		// Finally, store the name in the Name property
        ConfigProperty bd = this.nameProperty;
        bd.value = baseAddress;

		return;
	}

	// ----------------------------------------
	// Calculate and return the sum of power
	// usage in all of the C-Group's members.
	// ----------------------------------------

	private long sumPower( boolean recursed )
	{

		// For each address in the list, resolve,
		// and sum the cached power of every C-Bus
		// terminal found.
		long result = 0;
		AddressResolver ar = new AddressResolver();
		Enumeration netIter = members.elements();
		String theAddr;
		AddressMatchSet candidate;

		while ( netIter.hasMoreElements() ) {

			theAddr = (String) netIter.nextElement();

			// Try to parse the found address, and on failure
			// invalidate this C-group
			try {

				// One address can match several objects, such as a wildcard, and each matching
				// terminal is counted.
				candidate = AddressResolver.resolve(null, theAddr, false, null);

			} catch ( AddressParseException e ) {

				// Simply mark invalid and do not proceed
				invalid = true;

				reportUnknown( theAddr );
				continue;

			}

			// Check all matched objects for type; only
			// terminals are allowed.
			if ( candidate != null && candidate.matches.size() > 0 ) {

				// Scan the matchset object for C-Bus terminals

				Enumeration memberIter = candidate.matches.elements();
				ManagedObject candidateTerm;

				while ( memberIter.hasMoreElements() ) {

					candidateTerm = (ManagedObject) memberIter.nextElement();

					// Any non-terminal match marks the group invalid, even when other matches are
					// valid terminals.
					if ( candidateTerm instanceof CBusTerminal != false ) {

						CBusTerminal cterm = (CBusTerminal) candidateTerm;
						// With recursed true, each terminal is updated before its cached power is
						// read, so the sum reflects fresh values.
						if ( recursed == true) {
							cterm.update();
						}

						// Read the cached power value and add to the sum
						result += cterm.power;

					} else {

						// It matched, but was not a terminal; incompatible
						this.reportUnknown( theAddr );
						this.invalid = true;

					}

				}

			} else {

				this.reportUnknown( theAddr );

				invalid = true;
				continue;

			}

		}

		return result;

	}

	// ----------------------------------------
	// Resolve the member addresses to the
	// C-Bus groups they refer to.
	// ----------------------------------------

	private ArrayList<CBusGroup> resolveMembers( Vector<String> members )
	{

		// For each address in the list, resolve,
		// and add any C-Bus groups found to the
		// result list.
		AddressResolver ar = new AddressResolver();
		Enumeration netIter = members.elements();
		String theAddr;
		AddressMatchSet candidate;
		ArrayList<CBusGroup> matched = new ArrayList<CBusGroup>();

		while ( netIter.hasMoreElements() ) {

			// Obtain the next cached address
			theAddr = (String) netIter.nextElement();

			// Try to parse the found address, and on failure
			// invalidate this C-group
			try {

				// Members are resolved again on every call, so the group follows objects that
				// appear or disappear.
				candidate = AddressResolver.resolve(null, theAddr, false, null);

			} catch ( AddressParseException e ) {

				// Simply mark invalid and do not proceed
				invalid = true;

				reportUnknown( theAddr );
				continue;

			}

			// Check all matched objects for type; only
			// groups are allowed.
			if ( candidate != null && candidate.matches.size() > 0 ) {

				// Scan the matchset object for C-Bus groups
				// to add to the member list

				Enumeration memberIter = candidate.matches.elements();
				ManagedObject candidateTerm;

				while ( memberIter.hasMoreElements() ) {

					candidateTerm = (ManagedObject) memberIter.nextElement();

					// Check that the matched object is a C-Bus Group;
					// add it to the resolved member status array,
					// otherwise report address resolution error.

					if ( candidateTerm instanceof CBusGroup != false ) {

						matched.add( (CBusGroup) candidateTerm );

					} else {

						// It matched, but was not a group; incompatible
						this.reportUnknown( theAddr );
						// Once invalid, this flag is never cleared in the code shown, so the group
						// refuses control until it is rebuilt.
						this.invalid = true;

					}

				}

			} else {

				this.reportUnknown( theAddr );

				invalid = true;
				continue;

			}

		}

		return matched;

	}

	// ---------------------------------------------------
	// Turn on the C-Group by turning on every member
	// group.
	// @TODO Change this method to atomically set all the
	//       groups to the desired setting by writing
	//       application levels and looping on appwrities.
	// ---------------------------------------------------

	public final boolean turnOn( boolean on, CommandResult bm )
	{
		if (mode != MODE_CONTROL)
			return false;

		// Returns true if /all/ of the above operations were
		// successful on /all/ members which were found.
		boolean status = true;

		// Fetch a list of resolved objects
		ArrayList<CBusGroup> common = resolveMembers(members);

		// Every member must pass its check before any command is sent, so a single blocked member
		// stops the whole group.
		if (canApply(common, false) == false)
			return false;

		// Every member is operated; the status is the
		// logical AND of all results.
		for (CBusGroup member : common)
			status &= member.sendOn(bm, false);

		return status;
	}

	// ---------------------------------------------------
	// Turn off the C-Group by turning off every member
	// group.
	// @TODO Change this method to atomically set all the
	//       groups to the desired setting by writing
	//       application levels and looping on appwrities.
	// ---------------------------------------------------

	public final boolean turnOff( boolean off, CommandResult bm )
	{
		if (mode != MODE_CONTROL)
			return false;

		// Returns true if /all/ of the above operations were
		// successful on /all/ members which were found.
		boolean status = true;

		// Fetch a list of resolved objects
		ArrayList<CBusGroup> common = resolveMembers(members);

		if (canApply(common, false) == false)
			return false;

		// Every member is operated; the status is the
		// logical AND of all results.
		for (CBusGroup member : common)
			status &= member.sendOff(bm, false);

		return status;
	}

	// ---------------------------------------------------
	// Ramp the C-Group by ramping every member group.
	// ---------------------------------------------------

	public final boolean ramp( boolean off, int level, int time,
							   CommandResult bm )
	{

		if (mode != MODE_CONTROL)
			return false;

		// Returns true if /all/ of the above operations were
		// successful on /all/ members which were found.
		boolean status = true;

		// Fetch a list of resolved objects
		ArrayList<CBusGroup> common = resolveMembers(this.members);

		if (canApply(common, false) == false)
			return false;

		// Every member is operated; the status is the
		// logical AND of all results.
		for (CBusGroup member : common)
			status &= member.sendRamp(level, time, false, bm);

		return status;
	}

	/**
	 * Determine if C-Bus writes on this CGroup can be applied; a C-Group
	 * can be written to if it is valid, has members, and every member
	 * passes the control check.
	 */
	private boolean canApply( ArrayList<CBusGroup> c, boolean deriv )
	{
		// This does not apply to derived C-Groups
		if (deriv)
			return true;

		// The C-Group is not valid
		if (invalid)
			return false;

		// There are no valid members
		if (c == null || c.size() <= 0)
			return false;

		// Validate all of the items in the list
		boolean accepted = true;
		for ( CBusGroup member : c ) {
			// Once accepted is false, && skips canControl for the remaining members.
			accepted = accepted && member.hasAccess(3);
		}

		return accepted;

	}

	/**
	 * Log an unknown object being detected
	 */
	private void reportUnknown( String proc )
	{
		SysEvent.log( 1, 937, this.signature, "Unknown object " + proc + " in C-Group" );
	}

	// ---------------------------------------
	// Update the state of the object based
	// on the combined current state of its
	// members.
	// ---------------------------------------

	@Override
	public final void update()
	{
		// MODE_UNSET falls through with no action.
		switch ( mode ) {
			// Sum the power of all the matching terminals
			// in power mode.
			case MODE_POWER:
				// Updating terminals and summing happen in one pass; the result is only logged and
				// kept, not written to powerProperty here.
				this.lastPower = this.sumPower( true );
				SysEvent.log( 3, 701, signature, "power=" + Long.toString(lastPower));
				return;

				// @TODO Add in the case of operating on the 'control' group
				//       property, such that this check state, flip up, down

			case MODE_CONTROL:
				ArrayList<CBusGroup> common = resolveMembers(this.members);
				for ( CBusGroup member : common ) {
					member.update();
				}
				return;
		}

	}



 

	/**
	 * The power summed at the last update in power mode.
	 */
	final long getPower()
	{
		return lastPower.longValue();
	}
 }
