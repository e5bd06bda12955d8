/*
 * Renders LanguageItem entries by painting through one DefaultListCellRenderer and then setting
 * the text to the item's name, so the list's colours and borders are kept.
 */
package com.torbeto.ezuc.client.setting;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a language (or ring/notice tone) item by its name.
 * Delegates to DefaultListCellRenderer to keep the standard selection look and only replaces the
 * label text.
 */
public class LanguageSelectionRenderer implements ListCellRenderer<LanguageItem> {

	/**
	 * Reused for every row; getListCellRendererComponent returns this same JLabel, which makes the
	 * cast valid.
	 */
	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<? extends LanguageItem> list, LanguageItem value, int index, boolean isSelected,
			boolean cellHasFocus) {
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// A null value (empty combo) keeps the default renderer's text.
		if (value != null) {
			renderer.setText(value.getName());
		}
		return renderer;
	}

}
