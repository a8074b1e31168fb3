/*
 * Clears the unit's error flags and then rereads the unit from the network, using the requester's
 * session or else the unit's own, and returns the result of the read.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

import java.util.StringTokenizer;

public final class UnitResetErrorFlagsMethod extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitResetErrorFlagsMethod(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final MethodResult invoke(StringTokenizer args, ClockFixListener listener)
	{
		AccessSession s = ManagedObject.contextFromRequest(listener);
		if(s == null)
			s = unit.getSession();
		// The flags are cleared and read back from the unit.
		unit.unitFlags = 0;
		return new MethodResult(unit.readFromNetwork(s));
	}
}
