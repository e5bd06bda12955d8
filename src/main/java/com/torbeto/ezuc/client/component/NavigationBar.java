/*
 * Gives a horizontal strip of components that scrolls sideways, with back and forward arrow
 * buttons on either side. Items go into a BoxLayout panel shown through a JViewport. The arrow
 * handlers shift the viewport's x position by 100 pixels, clamped to the scrollable range. A
 * resize listener on the viewport shows the arrows only when the content does not fit. addItem and
 * clearItems change the content and revalidate it so the viewport picks up the new preferred
 * width.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.WindowConstants;

public class NavigationBar extends javax.swing.JPanel {

    /**
     * Preview with three buttons, one labelled with non-Latin text to check how mixed-width labels
     * lay out.
     */
    public static void main(String[] args) {
        NavigationBar nb = new NavigationBar();
        nb.addItem(new JButton("aaa"));
        nb.addItem(new JButton("Albert"));
        nb.addItem(new JButton("測試一下"));

        JFrame frame = new JFrame();
        frame.getContentPane().add(nb);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
    private JViewport vpContent;
    private JPanel panelContent;
    private JButton btnBack;
    private JButton btnForward;
    /**
     * A value of 0 or below means no interval has been set, and getMoveInterval then works one
     * out.
     */
    private int mMoveInterval = -1;

    public NavigationBar() {
        super();
        initGUI();
    }

    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();
            this.setLayout(thisLayout);
            this.setOpaque(false);
            {
                btnBack = new JButton();
                this.add(btnBack, BorderLayout.WEST);
                btnBack.setIcon(UIConstants.ICON_ARROW_BACK);
                // Setting preferred, maximum and minimum sizes together keeps each arrow fixed at
                // 16 by 16 pixels in its BorderLayout edge.
                btnBack.setPreferredSize(new java.awt.Dimension(16, 16));
                btnBack.setMaximumSize(new java.awt.Dimension(16, 16));
                btnBack.setMinimumSize(new java.awt.Dimension(16, 16));
                btnBack.setFocusPainted(false);
                btnBack.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnBackActionPerformed(evt);
                    }
                });
            }
            {
                vpContent = new JViewport();
                this.add(vpContent, BorderLayout.CENTER);
                {
                    panelContent = new JPanel();
                    // The panel becomes the viewport's view, so scrolling is done only by moving
                    // the view position and never by moving the panel.
                    vpContent.setView(panelContent);
                    vpContent.setOpaque(false);
                    vpContent.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentResized(ComponentEvent evt) {
                            vpContentComponentResized(evt);
                        }
                    });
                    // The X_AXIS layout sets the items in one row, so the panel's preferred width
                    // is what the arrows scroll across.
                    BoxLayout panelChairmanLayout = new BoxLayout(panelContent, javax.swing.BoxLayout.X_AXIS);
                    panelContent.setLayout(panelChairmanLayout);
                    panelContent.setOpaque(false);
                }
            }
            {
                btnForward = new JButton();
                this.add(btnForward, BorderLayout.EAST);
                btnForward.setIcon(UIConstants.ICON_ARROW_FORWARD);
                btnForward.setPreferredSize(new java.awt.Dimension(16, 16));
                btnForward.setMaximumSize(new java.awt.Dimension(16, 16));
                btnForward.setMinimumSize(new java.awt.Dimension(16, 16));
                btnForward.setFocusPainted(false);
                btnForward.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnForwardActionPerformed(evt);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void btnBackActionPerformed(ActionEvent evt) {
        int viewX = vpContent.getViewPosition().x;
        // Steps 100 pixels left and stops at 0; for example, x=60 becomes 0.
        viewX = Math.max(viewX - 100, 0);
        vpContent.setViewPosition(new Point(viewX, 0));
    }

    private void btnForwardActionPerformed(ActionEvent evt) {
        int viewX = vpContent.getViewPosition().x;
        // The largest x is the view width minus the visible width, and never less than 0; with a
        // 500-pixel view and a 300-pixel extent the largest x is 200, so x=150 moves to 200 and
        // not 250.
        int maxX = Math.max(vpContent.getViewSize().width - vpContent.getExtentSize().width, 0);
        viewX = Math.min(viewX + 100, maxX);
        vpContent.setViewPosition(new Point(viewX, 0));
    }

    private void vpContentComponentResized(ComponentEvent evt) {
        // The arrows show when the viewport is no wider than the content's preferred width, which
        // includes an exact fit, and hide when there is spare room.
        boolean shorter = vpContent.getWidth() <= panelContent.getPreferredSize().getWidth();
        btnBack.setVisible(shorter);
        btnForward.setVisible(shorter);
    }

    public int getMoveInterval() {
        // A set interval that is positive is returned as is; otherwise the first item's preferred
        // width is used, so a first button 60 pixels wide gives 60, and an empty bar gives 0.
        int ret = mMoveInterval;
        if (ret <= 0) {
            if (panelContent.getComponentCount() == 0) {
                ret = 0;
            } else {
                Component firstComp = panelContent.getComponent(0);
                Dimension prefSize = firstComp.getPreferredSize();
                // When the preferred size is null, the item's current width is used instead.
                ret = (prefSize == null) ? firstComp.getSize().width : prefSize.width;
            }
        }
        return ret;
    }

    /**
     * Sets move interval (unit: pixels).
     *
     * @param moveInterval move interval of scroll pane (unit: pixels).
     */
    public void setMoveInterval(int moveInterval) {
        mMoveInterval = moveInterval;
    }

    public void addItem(Component item) {
        panelContent.add(item);
        // Revalidating changes the content's preferred width, which the arrow visibility check and
        // the scroll limits depend on.
        panelContent.revalidate();
        panelContent.repaint();
    }

    public void clearItems() {
        panelContent.removeAll();
        panelContent.revalidate();
        panelContent.repaint();
    }
}
