/*
 * Renders TransferItemBean entries for a list or combo box. One DefaultListCellRenderer paints
 * each cell, and only its text is overridden afterwards.
 */
package com.torbeto.ezuc.client.main;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a transfer target as "name (ext)". Reuses the label from the default renderer, so the
 * selection colours stay, and only its text is replaced.
 */
public class TransferItemRenderer implements ListCellRenderer<TransferItemBean> {
	/**
	 * One label serves every cell, as Swing renderers expect. The cast to JLabel holds because
	 * DefaultListCellRenderer returns itself.
	 */
	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<? extends TransferItemBean> list, TransferItemBean item, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, item, index, isSelected, cellHasFocus);
		// A null item (empty combo) keeps the default renderer's text.
		if (item != null) {
			renderer.setText(item.getName() + " (" + item.getExt() + ")");
		}
		return renderer;
	}

}
