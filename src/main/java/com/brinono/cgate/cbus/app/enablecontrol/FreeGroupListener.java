package com.brinono.cgate.cbus.app.enablecontrol;

import unnamed.ExposedCommandHandler;

/**
 * Shows the lowest address that has no variable yet, or the variable count when all are taken.
 */
class FreeGroupListener extends ExposedCommandHandler {
	private CBusEnableControlApplication parent;

	FreeGroupListener(CBusEnableControlApplication app) {
		parent = app;
	}

	/**
	 * Stops at the first empty slot; when none is empty, including a count of 0, it yields
	 * variableCount.
	 */
	@Override
	public final void refresh() {
		int p = 0;
		while (p < parent.variableCount && parent.variables[p] != null)
			p++;
		parent.freeGroupProperty.value = p;
	}
}
