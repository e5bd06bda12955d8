/*
 * Renders LiteTeleNumber entries through one DefaultListCellRenderer and sets the text to
 * getNumber, keeping the list's own selection colours and borders.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a phone number of the user's own contact.
 * Delegates to DefaultListCellRenderer to keep the standard selection look and only replaces the
 * label text.
 */
public class TelePhoneSelectionRenderer implements ListCellRenderer<LiteTeleNumber> {

	/**
	 * Shared by all cells; DefaultListCellRenderer hands back itself, a JLabel, so the cast holds.
	 */
	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<? extends LiteTeleNumber> list, LiteTeleNumber value, int index, boolean isSelected,
			boolean cellHasFocus) {
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// A null value (empty combo) keeps the default renderer's text.
		if (value != null) {
			renderer.setText(value.getNumber());
		}
		return renderer;
	}

}
