/*
 * Draws a solid rectangular border whose four sides can each have their own thickness, and also
 * hands out two shared 1-pixel black and gray line borders. paintBorder fills one strip per side
 * in the line color, and getBorderInsets reports the same four thicknesses, so the content area
 * starts exactly where the painted strips end.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class CustomLineBorder extends AbstractBorder {
	private static Border blackLine = null;
	private static Border grayLine = null;
	
	/**
	 * Lazily built on the first call and then the same instance is returned on every later call.
	 */
	public static Border createBlackLineBorder() {
		if (blackLine == null) {
			blackLine = new LineBorder(Color.black, 1);
		}
		
		return blackLine;
	}
	
	public static Border createGrayLineBorder() {
		if (grayLine == null) {
			grayLine = new LineBorder(Color.gray, 1);
		}
		
		return grayLine;
	}
	
	protected int thicknessTop;
	protected int thicknessButtom;
	protected int thicknessLeft;
	protected int thicknessRight;
	protected Color lineColor;
	
	public CustomLineBorder(Color color) {
		this(color, 1, 1, 1, 1);
	}

	public CustomLineBorder(Color color, int thickness) {
		this(color, thickness, thickness, thickness, thickness);
	}
	
	/**
	 * The arguments run top, left, bottom, right, which differs from the field order; a thickness
	 * of zero or less leaves that side unpainted.
	 */
	public CustomLineBorder(Color color, int thicknessTop, int thicknessLeft, int thicknessButtom, int thicknessRight) {
		this.lineColor = color;
		this.thicknessTop = thicknessTop;
		this.thicknessLeft = thicknessLeft;
		this.thicknessButtom = thicknessButtom;
		this.thicknessRight = thicknessRight;
	}
	
	// Paint the border
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color oldColor = g.getColor();
		g.setColor(lineColor);
		
		// Left and right strips span the full height, so they overlap the top and bottom strips at
		// the corners.
		if (thicknessTop > 0)
			g.fillRect(x, y, width, thicknessTop);
		
		if (thicknessLeft > 0)
			g.fillRect(x, y, thicknessLeft, height);
		
		// The bottom strip starts thickness pixels above the lower edge: for y=0, height=50 and
		// thickness 2 it fills rows 48 and 49.
		if (thicknessButtom > 0)
			g.fillRect(x, y + height - thicknessButtom, width, thicknessButtom);
		
		if (thicknessRight > 0)
			g.fillRect(x + width - thicknessRight, y, thicknessRight, height);
		
		// Restores the caller's color so later painting with the same Graphics is unaffected.
		g.setColor(oldColor);
	}

	// Get insets
	public Insets getBorderInsets(Component c, Insets insets) {
		// Fills and returns the caller's Insets object instead of allocating a new one.
		insets.set(this.thicknessTop, this.thicknessLeft, this.thicknessButtom, this.thicknessRight);
		return insets;
	}
	
	// Return if the border is opaque
	public boolean isBorderOpaque() {
		return true;
	}
	
	public Color getLineColor() {
		return lineColor;
	}
	
	public int getThicknessTop() {
		return thicknessTop;
	}

	public int getThicknessLeft() {
		return thicknessLeft;
	}

	public int getThicknessButtom() {
		return thicknessButtom;
	}

	public int getThicknessRight() {
		return thicknessRight;
	}
}
