/*
 * Paints a non-opaque speech bubble: a rounded gradient body with a triangular pointer rising from
 * its top edge, drawn over a darker rounded shadow. The constructor derives the stroke padding and
 * sets an empty border whose top inset makes room for the pointer, so children sit inside the
 * body. paintComponent fills only these shapes and then restores the previous Paint.
 */
package com.torbeto.ezuc.client.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class BubblePanel extends JPanel {

  private int arc = 12;
  private int thickness = 2;
  private int pointerWidth = 20;
  private int pointerHeight = 12;

  private Color borderColor = Color.BLACK;
  private BasicStroke stroke = null;
  private int strokePad;
  private int pointerPad = 0;

  private Color shadowFromColor = new Color(90, 90, 90);
  private Color shadowToColor = new Color(16, 16, 16);

  private Color bgFromColor = new Color(120, 120, 120);
  private Color bgToColor = new Color(24, 24, 24);

  public BubblePanel() {
    stroke = new BasicStroke(thickness);
    strokePad = thickness / 2;

    // Despite the name, this is the top inset: 12 + 2 = 14 with the defaults, against 2 on the
    // other sides.
    int bottomPad = pointerHeight + thickness;
    setBorder(BorderFactory.createEmptyBorder(bottomPad, thickness, thickness, thickness));
    setOpaque(false);
  }

  @Override
  protected void paintComponent(Graphics g) {
    int width = getWidth();
    int height = getHeight();

    Graphics2D g2d = (Graphics2D) g;
    Paint oldPaint = g2d.getPaint();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    int shadow = 2;
    // Body height leaves out the thickness, the pointer and the 2-pixel shadow offset; a
    // 100-pixel-high panel gives 100 - 2 - 12 - 2 = 84.
    int bubbleHeight = height - thickness - pointerHeight - shadow;

    RoundRectangle2D.Double bubbleShadow = new RoundRectangle2D.Double(0 + strokePad, shadow + strokePad + pointerHeight,
        width - thickness, bubbleHeight, arc, arc);

    Paint paintShadow = new GradientPaint(0, 0, shadowFromColor, 0, height, shadowToColor, true);
    g2d.setPaint(paintShadow);
    g2d.fill(bubbleShadow);

    // The body starts 2 pixels right of and 2 pixels above the shadow and is 4 pixels narrower, so
    // the shadow shows along both sides and the bottom.
    RoundRectangle2D.Double bubbleBG = new RoundRectangle2D.Double(shadow + strokePad, 0 + strokePad + pointerHeight,
        width - thickness - shadow * 2, bubbleHeight, arc, arc);

    Polygon pointer = new Polygon();
    // With the defaults, the base runs from x 13 to 33 at y 15, just inside the body top at y 13,
    // and the tip is at (23, 1). Merging this into one Area lets a single gradient fill body and
    // pointer together.
    pointer.addPoint(strokePad + arc + pointerPad, strokePad + thickness + pointerHeight);
    pointer.addPoint(strokePad + arc + pointerPad + pointerWidth, strokePad + thickness + pointerHeight);
    pointer.addPoint(strokePad + arc + pointerPad + pointerWidth / 2, strokePad);

    Area areaBG = new Area(bubbleBG);
    areaBG.add(new Area(pointer));

    Paint paintBG = new GradientPaint(0, 0, bgFromColor, 0, height, bgToColor, true);
    g2d.setPaint(paintBG);
    g2d.fill(areaBG);

    g2d.setPaint(oldPaint);
  }

}
