/*
 * Lays out emoticon buttons left to right in rows of 40-pixel cells with 5-pixel gaps, and reports
 * a height that fits every row.
 */
package com.torbeto.ezuc.client.chat.popup;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class EmoticonPanel extends JPanel {
	private int mWidth = 0;

	/**
	 * Creates an EmoticonPanel object.
	 * 
	 * @param width
	 */
	public EmoticonPanel(int width) {
		super();
		mWidth = width;
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
	}

	/**
	 * getPreferredSize.
	 * 
	 * @see java.awt.Component#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		int imgLen = 40;
		int gap = 5;
		int width = mWidth - 25;
		// With width 360: 335 / 45 = 7 columns; 20 buttons need 3 rows, so height 3 * 45 + 5 =
		// 140.
		int colCount = width / (imgLen + gap);
		int rowCount = (int) Math.ceil((float) getComponentCount() / colCount);
		int height = rowCount * (imgLen + gap) + gap;
		return new Dimension(width, height);
	}
}
