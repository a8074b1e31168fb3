/*
 * Runs refreshUnit on the unit, using the requester's session or, when the request has none, the
 * unit's own, and returns the outcome.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

import java.util.StringTokenizer;

public final class UnitSyncMethod extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitSyncMethod(CBusUnit unit)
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
		return new MethodResult(unit.refreshUnit(s));
	}
}
