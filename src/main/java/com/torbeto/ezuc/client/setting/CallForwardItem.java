/*
 * An immutable pair of a forwarding type code and the label that CallForwardSelectionRenderer
 * shows for it.
 */
package com.torbeto.ezuc.client.setting;

/**
 * A forwarding type (see TransferRuleType) with its display label.
 */
public class CallForwardItem {

	private int type;
	private String label;

	public CallForwardItem(int type, String label) {
		this.type = type;
		this.label = label;
	}

	public int getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
