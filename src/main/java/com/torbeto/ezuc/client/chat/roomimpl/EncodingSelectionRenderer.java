/*
 * Renders each EncodingType in a list or combo box by its label, reusing one
 * DefaultListCellRenderer so the standard selection colours and focus border are kept.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a fax text encoding by its label. Delegates to DefaultListCellRenderer to keep the
 * standard selection look and only replaces the label text.
 */
public class EncodingSelectionRenderer implements ListCellRenderer<EncodingType> {

	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<? extends EncodingType> list, EncodingType value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// The same JLabel is returned for every cell, with the default renderer's text replaced by
		// the label.
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// A null value (empty combo) keeps the default renderer's text.
		if (value != null) {
			renderer.setText(value.getLabel());
		}
		return renderer;
	}

}
