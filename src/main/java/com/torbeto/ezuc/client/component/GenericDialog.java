/*
 * Base dialog that starts at 400x300 and closes on Escape, giving subclasses a hook that runs just
 * before hiding. All four constructors accept a frame or dialog owner, optionally with a title,
 * and perform the same two setup steps.
 */
package com.torbeto.ezuc.client.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class GenericDialog extends JDialog {

    /**
     * Stand-alone demo that opens an empty dialog on the Swing event thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JFrame frame = new JFrame();
                GenericDialog inst = new GenericDialog(frame);
                inst.setVisible(true);
            }
        });
    }

    public GenericDialog(JFrame frame) {
        super(frame);
        initGUI();
        initListener();
    }

    public GenericDialog(JFrame frame, String title) {
        super(frame, title);
        initGUI();
        initListener();
    }

    public GenericDialog(JDialog dialog) {
        super(dialog);
        initGUI();
        initListener();
    }

    public GenericDialog(JDialog dialog, String title) {
        super(dialog, title);
        initGUI();
        initListener();
    }

    private void initGUI() {
        try {
            setSize(400, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        ActionListener escListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The hook runs before the dialog is hidden; the dialog is only made invisible,
                // not disposed.
                onESCPressed();
                setVisible(false);
            }
        };

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component holds focus.
        getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    protected void onESCPressed() {
        // override me
    }
}
