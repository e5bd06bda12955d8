/*
 * Paints only a one-pixel light grey rounded rectangle along its bounds, dashed or solid as fixed
 * at construction. Everything else shows the parent's background.
 */
package com.torbeto.ezuc.client.tool;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.JPanel;

/**
 * Empty slot with a rounded outline, shown where the next chosen item's photo will go. A dashed
 * outline marks the slot as still free; otherwise the outline is solid.
 */
public class RoundedSelectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The corner arc in pixels, used for both axes of the rounded rectangle.
	 */
	private static final int ARC = 10;

	private boolean dashed;

	public RoundedSelectionPanel(boolean dashed) {
		super();
		this.dashed = dashed;
		// Transparent, so only the outline is drawn over the parent's background.
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawing on a copy keeps the stroke and the antialiasing hint out of the Graphics that
		// Swing passes on to the children.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(UIConstants.COLOR_LIGHT_GRAY);
		Stroke stroke;
		if (dashed) {
			// A dash pattern of 3 pixels on and 3 off, starting at phase 0.
			stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 3f, 3f }, 0f);
		} else {
			stroke = new BasicStroke(1f);
		}
		g2d.setStroke(stroke);
		// One pixel less than the size, so the right and bottom lines stay inside the panel.
		g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
		g2d.dispose();
	}
}
