/*
 * Draws a rounded outline with a float-width antialiased stroke on a copy of the Graphics. It
 * reserves the thickness, rounded up, as the inset on all four sides.
 */
package com.torbeto.ezuc.client.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Rounded line border drawn with an antialiased stroke, so a thickness below one pixel gives a
 * faint hairline. The insets are the thickness rounded up.
 */
public class ThinLineBorder extends AbstractBorder {
  private static final long serialVersionUID = 1L;

  private Color lineColor;
  private float thickness;
  private int arc;

  public ThinLineBorder(Color lineColor, float thickness, int arc) {
    this.lineColor = lineColor;
    this.thickness = thickness;
    this.arc = arc;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setColor(lineColor);
    g2d.setStroke(new BasicStroke(thickness));
    // The stroke is centred on the outline, so the shape is inset by half the thickness to keep
    // the whole line inside the border area.
    float half = thickness / 2f;
    // Example: thickness 0.5 on a 100x40 area draws the rectangle at (0.25, 0.25), sized
    // 99.5x39.5. arc is used as both the arc width and the arc height of the corners.
    g2d.draw(new RoundRectangle2D.Float(x + half, y + half, width - thickness, height - thickness, arc, arc));
    g2d.dispose();
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    // Example: 0.5 gives insets of 1 and 1.2 gives 2, so the content never lies under the line.
    int size = (int) Math.ceil(thickness);
    insets.set(size, size, size, size);
    return insets;
  }

  @Override
  public boolean isBorderOpaque() {
    // The rounded corners leave the parent visible.
    return false;
  }
}
