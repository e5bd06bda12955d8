/*
 * Paints the same kind of hint as HintTextField for a multi-line pane. Here the hint sits at the
 * top left, where the first line starts, rather than centred vertically, and it uses a Graphics
 * copy as well.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextPane;

/**
 * Text pane that paints a one-line hint at its top left in HintTextField.HINT_COLOR while the
 * document is empty. Inserted icons count as content, so the hint goes away with them too.
 */
public class HintTextPane extends JTextPane {
  private static final long serialVersionUID = 1L;

  private String hintText;
  private Font hintFont;

  public HintTextPane(String hint, Font hintFont) {
    super();
    this.hintText = hint;
    this.hintFont = hintFont;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Any content in the document, including a newline or an inserted icon, makes its length
    // positive and hides the hint.
    if (hintText == null || hintText.isEmpty() || getDocument().getLength() > 0) {
      return;
    }
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setColor(HintTextField.HINT_COLOR);
    g2d.setFont(hintFont != null ? hintFont : getFont());
    FontMetrics fm = g2d.getFontMetrics();
    Insets insets = getInsets();
    // Placed where the first line of text starts.
    g2d.drawString(hintText, insets.left, insets.top + fm.getAscent());
    g2d.dispose();
  }
}
