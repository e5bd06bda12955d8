/*
 * Paints a linear gradient between two colours over the panel's whole area, on top of the normal
 * panel background, and then puts back the Paint it found.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel filled with a two-colour gradient. SwingConstants.VERTICAL (1, the same value as NORTH)
 * runs from the top edge to the bottom edge; any other orientation runs from left to right.
 */
public class GradientPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private int orientation;
  private Color fromColor;
  private Color toColor;

  public GradientPanel(int orientation, Color fromColor, Color toColor) {
    super();
    this.orientation = orientation;
    this.fromColor = fromColor;
    this.toColor = toColor;
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2d = (Graphics2D) g;
    Paint oldPaint = g2d.getPaint();
    // The gradient is rebuilt on each paint from the current size, so it follows resizes. Example:
    // a vertical panel 200 pixels high goes from fromColor at y=0 to toColor at y=200.
    // super.paintComponent paints the opaque background first, and the gradient then covers it.
    if (orientation == SwingConstants.VERTICAL) {
      g2d.setPaint(new GradientPaint(0, 0, fromColor, 0, getHeight(), toColor));
    } else {
      g2d.setPaint(new GradientPaint(0, 0, fromColor, getWidth(), 0, toColor));
    }
    g2d.fillRect(0, 0, getWidth(), getHeight());
    // Restored so children painted afterwards are unaffected.
    g2d.setPaint(oldPaint);
  }
}
