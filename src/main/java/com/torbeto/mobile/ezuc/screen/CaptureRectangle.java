/*
 * Translucent panel that marks a screen-capture selection and offers resize hit areas around its
 * edges. The background fill and the dashed border can each be switched off, and either setter
 * repaints at once. Each paint rebuilds eight hit polygons from the panel's current size and then
 * draws the four corner triangles. showCursor then picks a resize cursor by testing those
 * polygons, so it reflects the size at the last paint.
 */
package com.torbeto.mobile.ezuc.screen;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

class CaptureRectangle extends JPanel {
  private boolean paintBackground = true;
  private boolean paintBorder = true;

  /**
   * These are static and shared by every instance; the fill is drawn at 0.4 alpha and the border
   * opaque.
   */
  public static Color backgroundColor = new Color(140, 165, 200);
  public static Color borderColor = new Color(72, 106, 153);

  /**
   * Hit areas are in panel coordinates: the four corners are 28-pixel triangles inset 2 pixels,
   * and N, E, S, W are the bands about 28 pixels deep between them.
   */
  public Polygon resizeCornerNW = new Polygon();
  public Polygon resizeCornerNE = new Polygon();
  public Polygon resizeCornerSW = new Polygon();
  public Polygon resizeCornerSE = new Polygon();
  public Polygon resizeCornerN = new Polygon();
  public Polygon resizeCornerE = new Polygon();
  public Polygon resizeCornerS = new Polygon();
  public Polygon resizeCornerW = new Polygon();

  private Cursor resizeNWCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
  private Cursor resizeNECursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
  private Cursor resizeSWCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
  private Cursor resizeSECursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
  private Cursor resizeNCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
  private Cursor resizeECursor = new Cursor(Cursor.E_RESIZE_CURSOR);
  private Cursor resizeSCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
  private Cursor resizeWCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
  private Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

  public CaptureRectangle() {
  }

  public void setPaintBackground(boolean paint) {
    this.paintBackground = paint;
    repaint();
  }

  public void setPaintBorder(boolean paint) {
    this.paintBorder = paint;
    repaint();
  }

  /**
   * reset clears the previous points, so repeated calls don't pile up vertices; below 60 pixels
   * wide, getWidth() - 30 falls left of 30 and the N and S bands' x range reverses.
   */
  public void createResizeHandle() {
    resizeCornerSE.reset();
    // For a 200x100 panel the SE triangle is (198,98), (170,98), (198,70).
    resizeCornerSE.addPoint(getWidth() - 2, getHeight() - 2);
    // the three corner points form a triangular handle
    resizeCornerSE.addPoint(getWidth() - 30, getHeight() - 2);
    resizeCornerSE.addPoint(getWidth() - 2, getHeight() - 30);

    resizeCornerSW.reset();
    resizeCornerSW.addPoint(2, getHeight() - 2);
    resizeCornerSW.addPoint(30, getHeight() - 2);
    resizeCornerSW.addPoint(2, getHeight() - 30);

    resizeCornerNE.reset();
    resizeCornerNE.addPoint(getWidth() - 2, 2);
    resizeCornerNE.addPoint(getWidth() - 30, 2);
    resizeCornerNE.addPoint(getWidth() - 2, 30);

    resizeCornerNW.reset();
    resizeCornerNW.addPoint(2, 2);
    resizeCornerNW.addPoint(30, 2);
    resizeCornerNW.addPoint(2, 30);

    resizeCornerN.reset();
    resizeCornerN.addPoint(30, 2);
    resizeCornerN.addPoint(getWidth() - 30, 2);
    resizeCornerN.addPoint(getWidth() - 30, 30);
    resizeCornerN.addPoint(30, 30);

    resizeCornerE.reset();
    resizeCornerE.addPoint(getWidth() - 30, 30);
    resizeCornerE.addPoint(getWidth() - 2, 2);
    resizeCornerE.addPoint(getWidth() - 2, getHeight() - 30);
    resizeCornerE.addPoint(getWidth() - 30, getHeight() - 30);

    resizeCornerS.reset();
    resizeCornerS.addPoint(30, getHeight() - 2);
    resizeCornerS.addPoint(getWidth() - 30, getHeight() - 2);
    resizeCornerS.addPoint(getWidth() - 30, getHeight() - 30);
    resizeCornerS.addPoint(30, getHeight() - 30);

    resizeCornerW.reset();
    resizeCornerW.addPoint(2, 30);
    resizeCornerW.addPoint(30, 30);
    resizeCornerW.addPoint(30, getHeight() - 30);
    resizeCornerW.addPoint(2, getHeight() - 30);
  }

  /**
   * Expects coordinates relative to this panel; before the first paint or createResizeHandle call
   * every polygon is empty, so the default cursor is chosen.
   */
  public void showCursor(MouseEvent e) {

    // Corners are tested first, then N, S, E, W, with the default cursor as the fallback.
    if (resizeCornerSE.contains(e.getX(), e.getY())) {
      setCursor(resizeSECursor);
    } else if (resizeCornerSW.contains(e.getX(), e.getY())) {
      setCursor(resizeSWCursor);
    } else if (resizeCornerNE.contains(e.getX(), e.getY())) {
      setCursor(resizeNECursor);
    } else if (resizeCornerNW.contains(e.getX(), e.getY())) {
      setCursor(resizeNWCursor);
    } else if (resizeCornerN.contains(e.getX(), e.getY())) {
      setCursor(resizeNCursor);
    } else if (resizeCornerS.contains(e.getX(), e.getY())) {
      setCursor(resizeSCursor);
    } else if (resizeCornerE.contains(e.getX(), e.getY())) {
      setCursor(resizeECursor);
    } else if (resizeCornerW.contains(e.getX(), e.getY())) {
      setCursor(resizeWCursor);
    } else {
      setCursor(defaultCursor);
    }
  }

  @Override
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;

    if (paintBackground) {
      // The composite is restored so the 0.4 alpha doesn't also fade the border and handles drawn
      // afterwards.
      Composite saveC = g2.getComposite();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
      g2.setColor(backgroundColor);
      g2.fillRect(0, 0, getWidth(), getHeight());
      g2.setComposite(saveC);
    }

    if (paintBorder) {
      Stroke originalStroke = g2.getStroke();
      // Dashes of 2 pixels on and 6 off, starting 2 pixels into the pattern, with a 2-pixel
      // square-capped stroke.
      float[] dash = { 2f, 6f };

      g2.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, dash, 2f));

      g2.setColor(borderColor);
      // Inset by 1 so the 2-pixel stroke, centred on the path, stays inside the panel: on a
      // 200-wide panel the path runs from x=1 to x=198 and the ink covers 0 to 199.
      g2.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
      g2.setStroke(originalStroke);
    }

    // Rebuilding here keeps the hit areas in step with any resize since the last paint.
    createResizeHandle();

    // Only the corner triangles are drawn, in the colour last set on g2, which is borderColor when
    // the border is painted.
    g2.drawPolygon(resizeCornerNE);
    g2.drawPolygon(resizeCornerNW);
    g2.drawPolygon(resizeCornerSE);
    g2.drawPolygon(resizeCornerSW);

  }
}
