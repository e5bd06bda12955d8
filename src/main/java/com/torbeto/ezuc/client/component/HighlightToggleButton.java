/*
 * Toggle button that paints its own rounded background instead of the look-and-feel fill. A mouse
 * listener tracks whether the pointer is over the enabled button, and paintComponent chooses from
 * that flag and the selected state. Selected buttons get the selected gradient, unselected ones
 * under the pointer get the entered gradient, and the rest stay transparent. The superclass then
 * draws the standard text and icon on top.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class HighlightToggleButton extends JToggleButton {

    /**
     * arc is the corner diameter; 0 gives square corners.
     */
    private int arc = 0;
    /**
     * Width of the border stroke; it is read once, when init builds borderStroke.
     */
    private float borderThick = 1f;
    private boolean entered = false;

    private Color enteredBorderColor = Color.LIGHT_GRAY;
    private Color selectedBorderColor = Color.LIGHT_GRAY;

    /**
     * Each pair is drawn as a vertical gradient running from the top of the button to the bottom.
     */
    private Color enteredBackgroundFrom = new Color(0xe0e0e0);
    private Color enteredBackgroundTo = new Color(0xe0e0e0);
    private Color selectedBackgroundFrom = new Color(0x0a7ed9);
    private Color selectedBackgroundTo = new Color(0x9fd2fb);

    private BasicStroke borderStroke;

    public HighlightToggleButton() {
        init();
    }

    public HighlightToggleButton(String text) {
        this.setText(text);
        init();
    }

    public HighlightToggleButton(String text, Color selectedBackgroundFrom, Color selectedBackgroundTo) {
        this.setText(text);
        this.selectedBackgroundFrom = selectedBackgroundFrom;
        this.selectedBackgroundTo = selectedBackgroundTo;
        init();
    }

    public HighlightToggleButton(String text, Color enteredBackgroundFrom, Color enteredBackgroundTo, Color selectedBackgroundFrom, Color selectedBackgroundTo) {
        this.setText(text);
        this.enteredBackgroundFrom = enteredBackgroundFrom;
        this.enteredBackgroundTo = enteredBackgroundTo;
        this.selectedBackgroundFrom = selectedBackgroundFrom;
        this.selectedBackgroundTo = selectedBackgroundTo;
        init();
    }

    public HighlightToggleButton(Color enteredBackgroundFrom, Color enteredBackgroundTo, Color selectedBackgroundFrom, Color selectedBackgroundTo) {
        this.enteredBackgroundFrom = enteredBackgroundFrom;
        this.enteredBackgroundTo = enteredBackgroundTo;
        this.selectedBackgroundFrom = selectedBackgroundFrom;
        this.selectedBackgroundTo = selectedBackgroundTo;
        init();
    }

    /**
     * Turns off the default border, focus ring and fill so only the custom painting and the text
     * remain; non-opaque lets the parent show where nothing is painted.
     */
    private void init() {
        this.setBorderPainted(false);
        this.setFocusPainted(false);
        this.setContentAreaFilled(false);

        this.setFont(UIConstants.FONT_12_PLAIN);
        // Horizontal padding of half the arc keeps the text clear of the rounded corners; for
        // example, arc 20 gives 6 px top and bottom and 10 px left and right.
        this.setBorder(BorderFactory.createEmptyBorder(6, arc / 2, 6, arc / 2));
        this.setOpaque(false);

        borderStroke = new BasicStroke(borderThick);

        // Hover changes are ignored while the button is disabled; each accepted change repaints so
        // the highlight follows the pointer.
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent evt) {
                if (HighlightToggleButton.this.isEnabled()) {
                    entered = false;
                    HighlightToggleButton.this.repaint();
                }
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                if (HighlightToggleButton.this.isEnabled()) {
                    entered = true;
                    HighlightToggleButton.this.repaint();
                }
            }
        });
    }

    public int getArc() {
        return arc;
    }

    /**
     * Rebuilds the padding to match the new arc and repaints. The color setters below do not
     * repaint, so their changes show on the next paint.
     */
    public void setArc(int arc) {
        this.arc = arc;
        this.setBorder(BorderFactory.createEmptyBorder(6, arc / 2, 6, arc / 2));
        this.repaint();
    }

    public Color getEnteredBorderColor() {
        return enteredBorderColor;
    }

    public void setEnteredBorderColor(Color enteredBorderColor) {
        this.enteredBorderColor = enteredBorderColor;
    }

    public Color getSelectedBorderColor() {
        return selectedBorderColor;
    }

    public void setSelectedBorderColor(Color selectedBorderColor) {
        this.selectedBorderColor = selectedBorderColor;
    }

    public Color getEnteredBackgroundFrom() {
        return enteredBackgroundFrom;
    }

    public void setEnteredBackgroundFrom(Color enteredBackgroundFrom) {
        this.enteredBackgroundFrom = enteredBackgroundFrom;
    }

    public Color getEnteredBackgroundTo() {
        return enteredBackgroundTo;
    }

    public void setEnteredBackgroundTo(Color enteredBackgroundTo) {
        this.enteredBackgroundTo = enteredBackgroundTo;
    }

    public Color getSelectedBackgroundFrom() {
        return selectedBackgroundFrom;
    }

    public void setSelectedBackgroundFrom(Color selectedBackgroundFrom) {
        this.selectedBackgroundFrom = selectedBackgroundFrom;
    }

    public Color getSelectedBackgroundTo() {
        return selectedBackgroundTo;
    }

    public void setSelectedBackgroundTo(Color selectedBackgroundTo) {
        this.selectedBackgroundTo = selectedBackgroundTo;
    }

    @Override
    public void paintComponent(Graphics g) {
        Paint oldPaint;
        Color oldColor;
        Stroke oldStroke;

        int width = this.getWidth();
        int height = this.getHeight();
        // Antialiasing smooths the rounded edges, and it stays set on the same Graphics for the
        // superclass painting.
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The fill covers the full bounds; the outline is one pixel smaller in each direction so
        // its right and bottom edges stay inside the component.
        RoundRectangle2D rectBG = new RoundRectangle2D.Double(0, 0, width, height, arc, arc);
        RoundRectangle2D rectBorder = new RoundRectangle2D.Double(0, 0, width - 1, height - 1, arc, arc);

        // Selected buttons get the selected gradient whether or not the pointer is over them.
        if (this.isSelected()) {
            if (entered) {
                oldPaint = g2d.getPaint();
                // The gradient runs down the center line from the "from" color at y 0 to the "to"
                // color at y height, so a 30 px button blends over all 30 rows.
                Paint paint = new GradientPaint(width / 2, 0, selectedBackgroundFrom, width / 2, height, selectedBackgroundTo, true);
                g2d.setPaint(paint);
                g2d.fill(rectBG);
                // Restores the previous paint so later drawing, including the superclass text, is
                // unaffected.
                g2d.setPaint(oldPaint);
            } else {
                oldPaint = g2d.getPaint();
                Paint paint = new GradientPaint(width / 2, 0, selectedBackgroundFrom, width / 2, height, selectedBackgroundTo, true);
                g2d.setPaint(paint);
                g2d.fill(rectBG);
                g2d.setPaint(oldPaint);
            }
        } else {
            if (entered) {
                oldPaint = g2d.getPaint();
                Paint paint = new GradientPaint(width / 2, 0, enteredBackgroundFrom, width / 2, height, enteredBackgroundTo, true);
                g2d.setPaint(paint);
                g2d.fill(rectBG);
                g2d.setPaint(oldPaint);
            }
        }

        // init turns border painting off, so this outline appears only after a caller calls
        // setBorderPainted(true), and then only under the pointer.
        if (this.isBorderPainted()) {
            if (this.isSelected()) {
                if (entered) {
                    oldColor = g2d.getColor();
                    oldStroke = g2d.getStroke();
                    g2d.setColor(selectedBorderColor);
                    g2d.setStroke(borderStroke);
                    g2d.draw(rectBorder);
                    g2d.setColor(oldColor);
                    g2d.setStroke(oldStroke);
                }
            } else {
                if (entered) {
                    oldColor = g2d.getColor();
                    oldStroke = g2d.getStroke();
                    g2d.setColor(enteredBorderColor);
                    g2d.setStroke(borderStroke);
                    g2d.draw(rectBorder);
                    g2d.setColor(oldColor);
                    g2d.setStroke(oldStroke);
                }
            }
        }
        // Called last so the text and icon are drawn over the custom background; with the content
        // fill off, the superclass adds no background of its own.
        super.paintComponent(g2d);
    }

    /**
     * Demo showing three buttons: one with default colors, one with custom selected colors and one
     * with fully custom colors.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();

        frame.getContentPane().setLayout(new FlowLayout());
        frame.getContentPane().add(new HighlightToggleButton("label"));
        frame.getContentPane().add(new HighlightToggleButton("label", Color.LIGHT_GRAY, Color.DARK_GRAY));
        frame.getContentPane().add(new HighlightToggleButton("文字", Color.LIGHT_GRAY, Color.DARK_GRAY, Color.pink, Color.red));

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    public boolean isEntered() {
        return entered;
    }

    /**
     * Sets the hover flag without repainting; the change shows on the next paint.
     */
    public void setEntered(boolean entered) {
        this.entered = entered;
    }
}
