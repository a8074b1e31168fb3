package com.brinono.cgate.cbus.app.enablecontrol;

import unnamed.ExposedCommandHandler;

/**
 * Shows the addresses of the variables in the application.
 */
class GroupsListener extends ExposedCommandHandler {
	private CBusEnableControlApplication parent;

	GroupsListener(CBusEnableControlApplication app) {
		parent = app;
	}

	/**
	 * Rebuilt on each refresh, so the list follows variables added or removed since the last read.
	 */
	@Override
	public final void refresh() {
		parent.groupsProperty.value = parent.getAddressList();
	}
}
