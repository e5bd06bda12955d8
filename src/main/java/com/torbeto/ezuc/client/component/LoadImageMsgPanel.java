/*
 * Briefly shows a message panel near the bottom of its parent and hides it after a given delay. It
 * wraps a ToastInner, and showMessage places and shows the panel. A single non-repeating Swing
 * timer hides it again. The panel must already be added to a parent before showMessage is called.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class LoadImageMsgPanel extends JPanel {

    private ToastInner toastInner;
    private Timer hideTimer;

    /**
     * Creates new LoadImageMsgPanel
     */
    public LoadImageMsgPanel() {
        setOpaque(false);

        FlowLayout jPanel2Layout = new FlowLayout();
        jPanel2Layout.setVgap(0);
        jPanel2Layout.setHgap(0);
        setLayout(jPanel2Layout);

        toastInner = new ToastInner();
        add(toastInner);

        // One-shot hide timer. Its delay is set on each showMessage call, and the 0 passed here is
        // replaced before every start.
        this.hideTimer = new Timer(0, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setVisible(false);
                    }
                });
            }
        });
        this.hideTimer.setRepeats(false);
    }

    public void showMessage(String message, int duration) {
        this.toastInner.showMessage(message);

        Dimension preSize = this.getPreferredSize();
        int width = preSize.width;
        int height = preSize.height;

        // Centres the panel horizontally and puts its bottom 60 pixels above the parent's bottom
        // edge. For example, a 500x400 parent with a 200x40 panel gives x = 150 and y = 300.
        int x = (this.getParent().getWidth() - width) / 2;
        int y = this.getParent().getHeight() - height - 60;
        
        this.setSize(preSize);
        this.setLocation(x, y);
        this.setVisible(true);

        hideTimer.setInitialDelay(duration);
        // restart drops any pending hide, so a new message gets its full duration even if an
        // earlier one was still showing.
        hideTimer.restart();
    }

}
