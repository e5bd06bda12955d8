/*
 * An immutable pair of a numeric id and the name that LanguageSelectionRenderer shows for it.
 */
package com.torbeto.ezuc.client.setting;

/**
 * An id with its display name, for the prompt language, ring tone and notice sound lists.
 */
public class LanguageItem {

	private int id;
	private String name;

	public LanguageItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
