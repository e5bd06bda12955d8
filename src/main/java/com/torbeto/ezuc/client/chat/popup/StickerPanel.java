/*
 * Lays out sticker buttons in rows of 60-pixel cells with 5-pixel gaps and reports a height that
 * fits every row.
 */
package com.torbeto.ezuc.client.chat.popup;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class StickerPanel extends JPanel {
	private int mWidth = 0;
	
	/**
	 * Creates an StickerPanel object.
	 * 
	 * @param width
	 */
	public StickerPanel(int width) {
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
		int imgLen     = 60;
		int gap        = 5;
		int width      = mWidth - 25;
		// With width 400: 375 / 65 = 5 columns; 12 stickers need 3 rows, so height 3 * 65 + 5 =
		// 200.
		int colCount   = width / (imgLen + gap);
		int rowCount   = (int) Math.ceil((float) getComponentCount() / colCount);
		int height     = rowCount * (imgLen + gap) + gap;
		return new Dimension(width, height);
	}
}
