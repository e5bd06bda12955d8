/*
 * Draws a fixed-size, centered tab label that switches between its on and off icons and fills the
 * selected-tab background only while it is selected.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

class TabLabel extends JLabel {
	/**
	 * 70 + 8 gives 78 pixels. The field is static and not final, so all instances share it.
	 */
	public static int TABLABEL_WIDTH = 70 + 8;
	public static int TABLABEL_HEIGHT = 32;
	String tabName;
	Icon onIcon;
	Icon offIcon;
	boolean selected = false;

	public TabLabel(String tabName, Icon onIcon,
			Icon offIcon, boolean selected) {
		this.tabName = tabName;
		this.onIcon = onIcon;
		this.offIcon = offIcon;
		// The background is set in every case, but it is painted only while the label is opaque,
		// which means only when it is selected.
		this.setOpaque(selected);
		this.setIcon(selected ? onIcon : offIcon);
		this.setBackground(UIConstants.BACKGROUND_SELECTED_TAB);
		this.setBorder(BorderFactory.createEmptyBorder(3, 12, 3, 12));
		this.setPreferredSize(new Dimension(TABLABEL_WIDTH,TABLABEL_HEIGHT));
		this.setMinimumSize(new Dimension(TABLABEL_WIDTH, TABLABEL_HEIGHT));
		this.setHorizontalAlignment(SwingConstants.CENTER);
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Updates the icon and the opacity together with the flag, then repaints so the change shows
	 * at once.
	 */
	public void setSelected(boolean b) {
		this.setOpaque(b);
		this.setIcon(b ? onIcon : offIcon);
		selected = b;
		repaint();
	}
	
	public String getTabName() {
		return tabName;
	}
}
