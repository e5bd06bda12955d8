/*
 * Renders a label with a rounded, gradient-filled background and a thin border, and swaps colours
 * and icon as the mouse enters, leaves or presses it. The mouse listener and setEnabled pick one
 * of three colour sets and pass it to changeUI. changeUI stores those colours in the painting
 * fields, swaps the displayed icon and repaints. paintComponent then draws the background and
 * border from those fields before the normal label painting.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImageLabel extends JLabel {

    public static final Color BORDER_COLOR_NORMAL = Color.LIGHT_GRAY;
    public static final Color BORDER_COLOR_OVER = Color.LIGHT_GRAY;
    public static final Color BORDER_COLOR_PRESSED = Color.GRAY;

    public static final Color BG_COLOR_NORMAL_FROM = new Color(240, 240, 240);
    public static final Color BG_COLOR_NORMAL_TO = new Color(240, 240, 240);

    public static final Color BG_COLOR_OVER_FROM = Color.WHITE;
    public static final Color BG_COLOR_OVER_TO = Color.WHITE;

    public static final Color BG_COLOR_PRESSED_FROM = new Color(224, 224, 224);
    public static final Color BG_COLOR_PRESSED_TO = new Color(192, 192, 192);

    /**
     * One-pixel square-capped stroke used for the rounded border outline.
     */
    private static final BasicStroke STROKE = new BasicStroke(1.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0F, null, 0.0F);

    /**
     * Per-instance colour sets for the normal, hover and pressed states, initialised from the
     * defaults above. A null background pair means no fill is drawn.
     */
    Color borderColorNormal = BORDER_COLOR_NORMAL;
    Color borderColorOver = BORDER_COLOR_OVER;
    Color borderColorPressed = BORDER_COLOR_PRESSED;

    Color bgColorNormalFrom = BG_COLOR_NORMAL_FROM;
    Color bgColorNormalTo = BG_COLOR_NORMAL_TO;

    Color bgColorOverFrom = BG_COLOR_OVER_FROM;
    Color bgColorOverTo = BG_COLOR_OVER_TO;

    Color bgColorPressedFrom = BG_COLOR_PRESSED_FROM;
    Color bgColorPressedTo = BG_COLOR_PRESSED_TO;

    /**
     * Icons shown in each state. setIcon overwrites all three, so the three-icon constructors
     * assign them after init.
     */
    Icon iconNormal = null;
    Icon iconOver = null;
    Icon iconClick = null;

    /**
     * Corner arc width and height in pixels for the rounded rectangle.
     */
    int arc = 20;

    /**
     * Colours currently used by paintComponent. They are updated only through changeUI,
     * setFlatMode(true) and setNormalBorderColor.
     */
    private Color paintingBorderColor = BORDER_COLOR_NORMAL;
    private Color paintingBgFromColor = BG_COLOR_NORMAL_FROM;
    private Color paintingBgToColor = BG_COLOR_NORMAL_TO;

    /**
     * Demo that opens a window with one plain-text label and one multi-line HTML label.
     */
    public static void main(String[] args) {
        JPanel p = new JPanel();

        p.setBackground(Color.WHITE);
        p.add(new ImageLabel(UIConstants.ICON_FILE, "中文測試 aaaaaaaabbbbbbbbbb"));
        p.add(new ImageLabel(UIConstants.ICON_FILE,
                "<html>中文測試 aaaaaaaa<br>bbbbbbbbbb<br>bbbbbbbbbb<br>bbbbbbbbbb<html>"));

        JFrame frame = new JFrame("test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(p);
        frame.setLocationRelativeTo(null);
        frame.setSize(300, 400);
        frame.setVisible(true);
    }

    public ImageLabel(Icon icon) {
        init(icon, null);
    }

    public ImageLabel(Icon icon, String text) {
        init(icon, text);
    }

    public ImageLabel(Icon normalIcon, Icon overIcon, Icon clickIcon) {
        init(normalIcon, null);

        this.iconNormal = normalIcon;
        this.iconOver = overIcon;
        this.iconClick = clickIcon;
    }

    public ImageLabel(Icon normalIcon, Icon overIcon, Icon clickIcon, String text) {
        init(normalIcon, text);

        this.iconNormal = normalIcon;
        this.iconOver = overIcon;
        this.iconClick = clickIcon;
    }

    /**
     * 初始化
     */
    private void init(Icon icon, String text) {
        this.setIcon(icon);
        this.setText(text);
        this.setFont(UIConstants.FONT_12_PLAIN);
        this.setIconTextGap(7);

        this.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent evt) {
                // Disabled labels keep their current look and ignore hover and press.
                if (isEnabled()) {
                    changeUI(borderColorNormal, bgColorNormalFrom, bgColorNormalTo, iconNormal);
                }
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                if (isEnabled()) {
                    changeUI(borderColorOver, bgColorOverFrom, bgColorOverTo, iconOver);
                }
            }

            @Override
            public void mousePressed(MouseEvent evt) {
                if (isEnabled()) {
                    changeUI(borderColorPressed, bgColorPressedFrom, bgColorPressedTo, iconClick);
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling resets the look to the normal state, so a label disabled while hovered or
        // pressed does not keep that highlight.
        if (!enabled) {
            changeUI(borderColorNormal, bgColorNormalFrom, bgColorNormalTo, iconNormal);
        }
    }

    public void setFlatMode(boolean b) {
        // Flat mode nulls every background colour, including the current painting pair, so
        // paintComponent skips the fill. The border is still drawn.
        if (b) {
            bgColorNormalFrom = null;
            bgColorNormalTo = null;

            bgColorOverFrom = null;
            bgColorOverTo = null;

            bgColorPressedFrom = null;
            bgColorPressedTo = null;

            paintingBgFromColor = null;
            paintingBgToColor = null;
        }
        else {
            borderColorNormal = BORDER_COLOR_NORMAL;
            bgColorNormalFrom = BG_COLOR_NORMAL_FROM;
            bgColorNormalTo = BG_COLOR_NORMAL_TO;

            bgColorOverFrom = BG_COLOR_OVER_FROM;
            bgColorOverTo = BG_COLOR_OVER_TO;

            bgColorPressedFrom = BG_COLOR_PRESSED_FROM;
            bgColorPressedTo = BG_COLOR_PRESSED_TO;
        }
    }

    public Color getNormalBorderColor() {
        return this.borderColorNormal;
    }

    public void setNormalBorderColor(Color borderColorNormal) {
        this.borderColorNormal = borderColorNormal;
        // Also updates the painting colour so the new border shows on the next repaint without
        // waiting for a mouse event.
        this.paintingBorderColor = borderColorNormal;
    }

    public int getArc() {
        return arc;
    }

    public void setArc(int arc) {
        this.arc = arc;
    }

    /**
     * Sets one icon for all three states. Callers that want different icons per state must assign
     * the fields afterwards.
     */
    @Override
    public void setIcon(Icon icon) {
        super.setIcon(icon);

        iconClick = icon;
        iconOver = icon;
        iconNormal = icon;
    }

    /**
     * The label's own repaint request makes paintComponent pick up the new colours.
     */
    private void changeUI(Color paintingBorderColor, Color paintingBgFromColor, Color paintingBgToColor, Icon paintingIcon) {
        this.paintingBorderColor = paintingBorderColor;
        this.paintingBgFromColor = paintingBgFromColor;
        this.paintingBgToColor = paintingBgToColor;

        // keep the normal/over/click icons intact while switching state
        super.setIcon(paintingIcon);

        this.repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        // Width and height are reduced by 1 so the one-pixel outline stays inside the component
        // bounds.
        RoundRectangle2D rect = new RoundRectangle2D.Double(0, 0, width - 1, height - 1, arc, arc);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Stroke oldStroke = g2d.getStroke();
        Paint oldPaint = g2d.getPaint();

        if (paintingBgFromColor != null) {
            // Vertical gradient from the top edge to the bottom edge along the horizontal centre.
            Paint paint = new GradientPaint(width / 2, 0, paintingBgFromColor, width / 2, height, paintingBgToColor, false);
            g2d.setPaint(paint);

            g2d.fill(rect);
        }

        if (paintingBorderColor != null) {
            g2d.setStroke(STROKE);
            g2d.setColor(paintingBorderColor);
            g2d.draw(rect);
        }

        // Restores the original paint and stroke, which setColor and setStroke replaced, so the
        // label's own text and icon painting is not affected.
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);

        // paint icon & text last so they're displayed over the background
        super.paintComponent(g2d);
    }

    /**
     * Sums text width, icon width, icon-text gap, left and right insets, and a fixed 20 pixels of
     * padding. For example, 60 px of text, a 16 px icon, gap 7 and zero insets give 103. For HTML
     * text, stringWidth measures the raw markup string.
     */
    public int calculatePreferWidth() {
        FontMetrics metrics = this.getFontMetrics(this.getFont());
        int textWidth = getText() != null ? metrics.stringWidth(getText()) : 0;
        int iconWidth = this.getIcon() != null ? this.getIcon().getIconWidth() : 0;
        int iconTextGap = this.getIconTextGap();
        Insets insets = this.getInsets();
        int totalInsetsWidth = insets.left + insets.right;

        int totalWidth = textWidth + iconWidth + iconTextGap + totalInsetsWidth + 20;

        return totalWidth;
    }

}
