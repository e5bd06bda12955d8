/*
 * Replaces the bar painting of BasicProgressBarUI with a ring built from the bar's percent
 * complete. The done part is a pie arc minus the inner hole, drawn over a translucent full ring.
 * The preferred size is made square so layouts leave room for a circle, and paint centres the ring
 * in the smaller side when the bar is not square.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Draws a progress bar as a ring: a light track with the done part filled clockwise from twelve
 * o'clock in the bar's foreground colour. When string painting is on, the progress string is
 * centred inside the ring in the same colour and the bar's font.
 */
public class ProgressCircleUI extends BasicProgressBarUI {

  /**
   * White with alpha 60 of 255, so the track is a faint tint over whatever is behind the bar.
   */
  private static final Color TRACK_COLOR = new Color(255, 255, 255, 60);

  /**
   * Square, using the larger side of the default size, so the ring is not squeezed.
   */
  @Override
  public Dimension getPreferredSize(JComponent c) {
    Dimension d = super.getPreferredSize(c);
    int v = Math.max(d.width, d.height);
    d.setSize(v, v);
    return d;
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    Insets b = progressBar.getInsets();
    int barRectWidth = progressBar.getWidth() - b.right - b.left;
    int barRectHeight = progressBar.getHeight() - b.top - b.bottom;
    // An area that is empty, or eaten up by the insets, paints nothing, so no shapes of zero size
    // are built.
    if (barRectWidth <= 0 || barRectHeight <= 0) {
      return;
    }

    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // The ring fits the smaller side and is centred in the inner area. Example: a 100x60 area
    // gives size 60, outer radius 30, inner radius 24 and centre (left + 50, top + 30).
    double size = Math.min(barRectWidth, barRectHeight);
    double cx = b.left + barRectWidth / 2.0;
    double cy = b.top + barRectHeight / 2.0;
    double outerRadius = size / 2.0;
    // The ring is a fifth of the radius wide.
    double innerRadius = outerRadius * 0.8;
    // getPercentComplete runs from 0.0 to 1.0, so 25% gives 90 degrees, the arc from twelve to
    // three o'clock.
    double degree = 360 * progressBar.getPercentComplete();

    Area hole = new Area(new Ellipse2D.Double(cx - innerRadius, cy - innerRadius, innerRadius * 2, innerRadius * 2));
    Area track = new Area(new Ellipse2D.Double(cx - outerRadius, cy - outerRadius, size, size));
    track.subtract(hole);
    // Arc2D angles run counter-clockwise from three o'clock; starting at 90 with a negative
    // extent fills clockwise from the top.
    Area done = new Area(new Arc2D.Double(cx - outerRadius, cy - outerRadius, size, size, 90, -degree, Arc2D.PIE));
    done.subtract(hole);

    g2d.setPaint(TRACK_COLOR);
    g2d.fill(track);
    g2d.setPaint(progressBar.getForeground());
    g2d.fill(done);

    if (progressBar.isStringPainted()) {
      String text = progressBar.getString();
      g2d.setFont(progressBar.getFont());
      FontMetrics fm = g2d.getFontMetrics();
      // The string is centred on the ring's centre: x is moved left by half the text width, and
      // the baseline is placed so that the font's line box is centred vertically.
      int x = (int) (cx - fm.stringWidth(text) / 2.0);
      int y = (int) (cy - fm.getHeight() / 2.0) + fm.getAscent();
      g2d.drawString(text, x, y);
    }
    g2d.dispose();
  }
}
