package com.torbeto.ezuc.client.chat.popup;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class SymbolPanel extends JPanel {
	private int mWidth = 0;
	
	/**
	 * Creates an SymbolPanel object.
	 * 
	 * @param width
	 */
	public SymbolPanel(int width) {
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
		int imgLen     = 80;
		int imgHeight  = 25;
		int gap        = 5;
		int width      = mWidth - 25;
		// Worked: width 360 gives 335, and 335 / 85 = 3 columns; 110 buttons take 37 rows, height 37
		// * 31 + 5 = 1152.
		int colCount   = width / (imgLen + gap);
		int rowCount   = (int) Math.ceil((float) getComponentCount() / colCount);
		int height     = rowCount * (imgHeight + gap + 1) + gap;
		return new Dimension(width, height);
	}
}
