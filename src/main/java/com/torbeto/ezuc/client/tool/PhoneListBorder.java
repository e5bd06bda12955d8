/*
 * Swing border that paints a thin light-gray line across the full width of the component's bottom
 * pixel row and reserves 3-pixel top and bottom and 10-pixel left and right insets.
 */
package com.torbeto.ezuc.client.tool;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class PhoneListBorder extends AbstractBorder {

	private final BasicStroke stroke;
	private final Paint paint;
	private boolean mShowAll = false;

	public PhoneListBorder() {
		mShowAll = false;
		stroke = new BasicStroke(0.1f);
		paint = null;
	}

	public PhoneListBorder(boolean showAll) {
		mShowAll = showAll;
		stroke = new BasicStroke(0.1f);
		paint = null;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		float size = stroke.getLineWidth();
		if (size > 0f) {
			// Drawing happens on a copy of the Graphics so its stroke, paint and hint changes stay
			// local; dispose below frees the copy.
			g = g.create();
			if (g instanceof Graphics2D) {
				Graphics2D g2d = (Graphics2D)g;

				g2d.setStroke(stroke);
				g2d.setPaint(paint != null ? paint : (c == null) ? null : c.getForeground());

				// Because setColor replaces the Paint attribute, the light gray here, not the
				// foreground color, is what gets drawn.
				g2d.setColor(UIConstants.COLOR_LIGHT_GRAY);

				g2d.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				if (mShowAll) {
					g2d.drawLine(x, y + height - 1, x + width, y + height - 1);
				} else {
					// The line sits at y + height - 1, the last pixel row inside the border area,
					// and spans from x to x + width.
					g2d.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
			}
			g.dispose();
		}
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(3, 10, 3, 10);
		return insets;
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	public Paint getPaint() {
		return paint;
	}
}
