/*
 * Base panel for one entry in a contact or room list, fixing a common 300x60 size, padding and
 * highlight colors, and requiring subclasses to supply the entry's type, ids, phone number,
 * display name and summary. Selection and menu display both work by switching the panel's
 * background color and opacity, with selection taking priority over the menu highlight.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class EntryPanel extends JPanel {
	
	public static enum Type {
		EMPLOYEE, CHAT_ROOM, CONFERENCE_ROOM, MY_CONTACT
	}

	public static final int ENTRY_HEIGHT = 60;
	public static final Dimension ENTRY_SIZE = new Dimension(300, ENTRY_HEIGHT);
	public static final Border ENTRY_BORDER = BorderFactory.createEmptyBorder(3, 10, 3, 10);
	public static final Color ENTRY_BACKGROUND = new Color(0xADDAFE);
	public static final Color ENTRY_MENU_DISPLAYED_BACKGROUND = new Color(0xADBAC6);
	public static final Color ON_TOP_BACKGROUND = new Color(0xE5E5E5);
	protected boolean selected;

	public abstract Type getType();

	public abstract String getEntryId();

	public abstract String getValueId();

	public abstract String getChatId();

	public abstract String getPhoneNumber();

	public abstract String getDisplayName();

	public abstract String getSummary();

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The background is always set to the selection color, but the panel is opaque only when b is
	 * true, so deselecting hides that color rather than repainting it.
	 */
	public void setSelected(boolean b) {
		this.selected = b;
		setBackground(ENTRY_BACKGROUND);
		setOpaque(selected);
		revalidate();
		repaint();
	}

	/**
	 * Ignored for selected entries so the selection highlight wins; for unselected ones the menu
	 * color shows only while b is true.
	 */
	public void setMenuDisplayed(boolean b) {
		if (!selected) {
			setBackground(ENTRY_MENU_DISPLAYED_BACKGROUND);
			setOpaque(b);
		}
		revalidate();
		repaint();
	}
}
