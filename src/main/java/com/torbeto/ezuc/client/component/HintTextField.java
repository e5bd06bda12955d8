/*
 * Shows a grey placeholder in an empty text field by painting over the normal rendering. The hint
 * is drawn after super.paintComponent on a copy of the Graphics, so the border and caret are
 * painted as usual and the field's own graphics state is left untouched.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * Text field that paints a hint in HINT_COLOR while it holds no text. The hint is only painted,
 * never put into the document, so getText() stays "" while it shows.
 */
public class HintTextField extends JTextField {
  private static final long serialVersionUID = 1L;

  /**
   * Gray of the hint. Other screens use it for labels that show a "not set" value.
   */
  public static final Color HINT_COLOR = new Color(153, 153, 153);

  private String hintText;
  private Font hintFont;

  /**
   * The hint is painted in the field's current font.
   */
  public HintTextField(String hint) {
    this(hint, null);
  }

  /**
   * The hint is painted in hintFont, whatever font the field is later given.
   */
  public HintTextField(String hint, Font hintFont) {
    super();
    this.hintText = hint;
    this.hintFont = hintFont;
  }

  /**
   * repaint is needed because the hint exists only in painting. A null or empty hint turns it off.
   */
  public void setHintText(String hint) {
    this.hintText = hint;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // The document length decides, not the hint or the focus, so any character, even a single
    // space, hides the hint.
    if (hintText == null || hintText.isEmpty() || getDocument().getLength() > 0) {
      return;
    }
    // A copy of the Graphics is changed and then disposed, so the colour, font and antialiasing
    // set here do not carry over into later painting.
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setColor(HINT_COLOR);
    g2d.setFont(hintFont != null ? hintFont : getFont());
    FontMetrics fm = g2d.getFontMetrics();
    Insets insets = getInsets();
    // Centred vertically in the text area, the way JTextField centres its own text.
    int textHeight = getHeight() - insets.top - insets.bottom;
    // Example: height 30, top and bottom insets 5, font height 14 and ascent 11 give textHeight 20
    // and baseline y = 5 + 3 + 11 = 19.
    int y = insets.top + (textHeight - fm.getHeight()) / 2 + fm.getAscent();
    g2d.drawString(hintText, insets.left, y);
    g2d.dispose();
  }
}
