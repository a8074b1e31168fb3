/*
 * Publishes the unit's cached program blocks as a text list in unitBlockProp, rebuilt from the
 * cache entries on each refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

import java.util.Enumeration;

public final class UnitUnitBlockAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitUnitBlockAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	/**
	 * Lists the blocks read from the unit as kind:start:length, separated by commas.
	 */
	@Override
	public final void refresh()
	{
		String list = "";
		Enumeration<ProgramBlockEntry> e = unit.getCacheEntries();
		// With no cache the property is set to an empty string.
		if(e != null)
			while(e.hasMoreElements())
			{
				ProgramBlockEntry entry = e.nextElement();
				if(list.length() > 0)
					list = list + ",";
				// For example, an entry starting at 32 with 16 bytes ends in ":32:16"; an entry
				// with no bytes reports length 0.
				list = list + entry.getType() + ":" + entry.getStart() + ":" + (entry.getBytes() == null ? 0 : entry.getBytes().length);
			}
		unit.unitBlockProp.value = list;
	}
}
