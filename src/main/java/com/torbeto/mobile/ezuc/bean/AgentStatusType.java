/*
 * Lists agent status codes, where each constant's code equals its own name. getValue finds a
 * constant by a linear scan over every value and returns null for an unknown or null code.
 */
package com.torbeto.mobile.ezuc.bean;

public enum AgentStatusType {
	OFFLINE("OFFLINE"), LOGOUT("LOGOUT"), LOGIN("LOGIN"), READY("READY"), RING("RING"), BUSY("BUSY"), AUX("AUX"), ACW(
			"ACW");

	private String code;

	private AgentStatusType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static AgentStatusType getValue(String code) {
		for (AgentStatusType agentState : AgentStatusType.values()) {
			if (agentState.getCode().equals(code)) {
				return agentState;
			}
		}
		return null;
	}
}
