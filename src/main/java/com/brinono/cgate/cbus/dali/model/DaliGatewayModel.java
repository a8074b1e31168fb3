package com.brinono.cgate.cbus.dali.model;

import com.brinono.cgate.cbus.dali.session.DaliSessionOidType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Model of the gateway a DALI session works on: its two DALI lines with their control gear, and
 * the extended parameters that are staged for it.
 */
public class DaliGatewayModel extends DaliSessionOidType {
	private static final long serialVersionUID = 1L;

	/**
	 * One control gear (ECG) on a DALI line, by short address.
	 */
	public static class DaliEcg extends DaliSessionOidType {
		private static final long serialVersionUID = 1L;

		/**
		 * 0 until it is set.
		 */
		public int shortAddress;
	}

	/**
	 * One DALI line of the gateway with its control gear.
	 */
	public static class DaliLine extends DaliSessionOidType {
		private static final long serialVersionUID = 1L;

		/**
		 * The live list; control gear is added to the line through it.
		 */
		public final List<DaliEcg> daliEcgs = new ArrayList<>();
	}

	private final DaliGatewayExtParamMap extParams = new DaliGatewayExtParamMap();
	/**
	 * Always two lines. The list is fixed-size: add or remove throws
	 * UnsupportedOperationException, set replaces a line.
	 */
	public final List<DaliLine> daliLines = Arrays.asList(new DaliLine(), new DaliLine());

	public DaliGatewayExtParamMap getExtParams() {
		return extParams;
	}
}
