package com.torbeto.ezuc.client.chat;

import java.util.HashMap;

/**
 * The attributes of a clicked DOM element (name to value), copied on the FX thread so that the
 * Swing thread can read them without touching the DOM.
 */
public class ElementAttrMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public ElementAttrMap() {
		super();
	}
}
