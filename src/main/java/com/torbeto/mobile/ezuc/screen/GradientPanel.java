/*
 * Panel whose whole area is filled on each paint with a vertical gradient, dark grey at the top to
 * lighter grey at the bottom.
 */
package com.torbeto.mobile.ezuc.screen;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

class GradientPanel extends JPanel {

	Color color1 = new Color(64, 64, 64);
	Color color2 = new Color(120, 120, 120);

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		Paint oldPaint = g2d.getPaint();
		// Both endpoints have x=0, so the colour changes only with y and reaches color2 at the
		// bottom edge.
		g2d.setPaint(new GradientPaint(0, 0, color1, 0, getHeight(), color2));
		g2d.fillRect(0, 0, getWidth(), getHeight());
		// Restoring the paint keeps later drawing with this Graphics from inheriting the gradient.
		g2d.setPaint(oldPaint);
	}
}
