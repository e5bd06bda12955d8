/*
 * A rounded panel that shows a short message centred near the bottom of its parent and hides
 * itself after a given delay. showMessage and showErrorMessage set a dark gray or red background,
 * then _showMessage sets the text, sizes and places the panel, shows it and restarts a shared
 * one-shot timer. The panel must already have a parent, because placement reads the parent's size.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ToastPanel extends RoundedCornerPanel {

	private JLabel lblMessage;
	Timer hideTimer;

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new ToastPanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	public ToastPanel() {
		super(20, 0.0f);
		initGUI();
		// The delay given here is unused: each message sets the initial delay before restarting,
		// and setRepeats(false) makes the timer fire once and then stop.
		hideTimer = new Timer(0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
					}
				});
			}
		});
		hideTimer.setRepeats(false);
	}

	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			this.setBackground(Color.DARK_GRAY);
			lblMessage = new JLabel();
			this.add(lblMessage, BorderLayout.CENTER);
			lblMessage.setFont(UIConstants.FONT_16_PLAIN);
			lblMessage.setForeground(new Color(240, 240, 240));
			lblMessage.setBorder(BorderFactory.createEmptyBorder(6, 20, 6, 20));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showMessage(String message, int duration) {
		setBackground(Color.DARK_GRAY);
		_showMessage(message, duration);
	}

	public void showErrorMessage(String message, int duration) {
		setBackground(Color.RED);
		_showMessage(message, duration);
	}

	private void _showMessage(String message, int duration) {
		// A blank message returns without changing the text or visibility, but the caller has
		// already changed the background colour.
		if (TextUtils.isBlank(message)) {
			return;
		}
		lblMessage.setText(message);
		Dimension preSize = this.getPreferredSize();
		int width = preSize.width;
		int height = preSize.height;
		// Centres horizontally and leaves a 20 pixel gap above the parent's bottom edge; for
		// example, a 400x300 parent and a 200x30 preferred size give x = 100 and y = 250.
		int x = (this.getParent().getWidth() - width) / 2;
		int y = this.getParent().getHeight() - height - 20;

		this.setSize(preSize);
		this.setLocation(x, y);
		this.setVisible(true);
		hideTimer.setInitialDelay(duration);
		// Calling restart cancels any pending hide, so a new message gets its full duration and an
		// earlier timer cannot hide it early.
		hideTimer.restart();
	}

}
