/*
 * Being a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, "HREF" and "href" are one key: put
 * with either replaces the other's value, get with either finds it, and keys iterate in
 * case-insensitive order; a null key throws NullPointerException.
 */
package com.torbeto.ezuc.client.chat;

import java.util.TreeMap;

/**
 * The attributes of a clicked DOM element (name to value), copied on the FX thread so that the
 * Swing thread can read them without touching the DOM. HTML attribute names ignore case, and the
 * page may report them in lower case, so the names are looked up ignoring case.
 */
public class ElementAttrMap extends TreeMap<String, String> {

	private static final long serialVersionUID = 1L;

	public ElementAttrMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
