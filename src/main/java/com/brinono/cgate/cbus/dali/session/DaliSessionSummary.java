package com.brinono.cgate.cbus.dali.session;

/**
 * One line of the DALI session list: the session id, its project, and the tags and unit addresses
 * of its source and target gateways.
 */
public final class DaliSessionSummary {
	public final String sessionId;
	public final String projectName;
	public final String gatewayTag;
	public final String unitAddress;
	public final String targetGatewayTag;
	public final String targetUnitAddress;

	/**
	 * All six arguments are strings and are stored unchecked, any of them possibly null. The
	 * compiler cannot catch swapped arguments, so keep this order.
	 */
	public DaliSessionSummary(String sessionId, String projectName, String gatewayTag, String unitAddress,
			String targetGatewayTag, String targetUnitAddress) {
		this.sessionId = sessionId;
		this.projectName = projectName;
		this.gatewayTag = gatewayTag;
		this.unitAddress = unitAddress;
		this.targetGatewayTag = targetGatewayTag;
		this.targetUnitAddress = targetUnitAddress;
	}
}
