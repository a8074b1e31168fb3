package com.brinono.cgate.cbus.app.enablecontrol;

import unnamed.ExposedCommandHandler;

/**
 * refresh shows the variable's value; apply stores the value written to the attribute.
 */
class LevelExposer extends ExposedCommandHandler {
	private CBusEnableNetworkVariable parent;

	LevelExposer(CBusEnableNetworkVariable variable) {
		parent = variable;
	}

	@Override
	public final void refresh() {
		parent.level.value = parent.getValue();
	}

	/**
	 * Runs after the attribute is written, and passes level.value to the variable through
	 * setValue.
	 */
	@Override
	public final void apply() {
		parent.setValue(parent.level.value);
	}
}
