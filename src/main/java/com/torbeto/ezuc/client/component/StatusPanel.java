/*
 * Shows one message, optionally with an icon, in white bold text over a rounded, 80 percent opaque
 * black rectangle. Each showMessage call sets the text and icon and makes the panel visible.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel show system status info.
 *
 */
public class StatusPanel extends JPanel {
    public static final int ARC = 16;

    private JLabel lblMessage;

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new StatusPanel());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    public StatusPanel() {
        initGUI();
    }

    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();

            setLayout(thisLayout);
            // The 0.8 alpha makes the fill translucent. setOpaque(false) tells Swing the panel
            // does not cover its whole bounds, so the parent is painted behind the rounded corners
            // and the translucent fill.
            setBackground(new Color(0f, 0f, 0f, 0.8f));
            setOpaque(false);
            {
                lblMessage = new JLabel();
                add(lblMessage, BorderLayout.CENTER);
                lblMessage.setFont(UIConstants.FONT_14_BOLD);
                lblMessage.setOpaque(false);
                lblMessage.setForeground(Color.WHITE);
                lblMessage.setBorder(BorderFactory.createEmptyBorder(8, 20, 24, 46));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any icon left by the two-argument overload.
     */
    public void showMessage(String message) {
        this.lblMessage.setText(message);
        this.lblMessage.setIcon(null);
        this.setVisible(true);
    }

    public void showMessage(String message, Icon icon) {
        this.lblMessage.setText(message);
        this.lblMessage.setIcon(icon);
        this.setVisible(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        // One pixel smaller than the component so the shape lies fully inside it; ARC 16 sets the
        // corner curve on both axes.
        final RoundRectangle2D rect = new RoundRectangle2D.Double(0, 0, width - 1, height - 1, ARC, ARC);
        final Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(getBackground());
        g2d.fill(rect);
    }
}
