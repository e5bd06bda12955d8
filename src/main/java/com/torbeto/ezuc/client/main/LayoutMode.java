package com.torbeto.ezuc.client.main;

/**
 * Selects between the full client layout and the simplified layout.
 */
public enum LayoutMode {
	FULL, // 完整版面
	SIMPLE // 簡易版面
}
