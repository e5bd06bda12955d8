/*
 * Maps agent action code strings to constants. getValue scans every constant and returns null when
 * no code matches, including for a null code.
 */
package com.torbeto.mobile.ezuc.bean;

public enum AgentAction {
	AUX("AUX"), READY("READY");

	private String code;

	private AgentAction(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static AgentAction getValue(String code) {
		for (AgentAction agentAction : AgentAction.values()) {
			if (agentAction.getCode().equals(code)) {
				return agentAction;
			}
		}
		return null;
	}
}
