/*
 * Builds a fixed-size loading screen that stacks a logo above an animated loading icon with a
 * caption. The constructor lays out both labels once in a two-row grid. After that, callers change
 * only the caption, through setLoadingText. The main method shows the panel alone in a frame for
 * preview.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class LoadingDataPanel extends JPanel {

	/**
	 * Shows the panel alone in a packed frame; closing the window disposes it rather than exiting
	 * the JVM.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new LoadingDataPanel());
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	public static final Color COLOR_TEXT = new Color(0x087dd8);

	private JLabel lblLoading;
	private JLabel lblLogo;

	public LoadingDataPanel() {
		super();
		initGUI();
	}

	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			// The 350 by 350 preferred size sets the frame size in main, because pack uses it.
			this.setPreferredSize(new Dimension(350, 350));
			this.setBackground(UIConstants.BACKGROUND_LOADING_PANEL);
			{
				lblLogo = new JLabel();
				this.add(lblLogo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
				lblLogo.setIcon(UIConstants.ICON_LOGOLONG);
				lblLogo.setHorizontalAlignment(SwingConstants.CENTER);
			}
			{
				lblLoading = new JLabel();
				this.add(lblLoading, new GridBagConstraints(0, 1, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(60, 0, 0, 0), 0, 0));
				lblLoading.setIcon(UIConstants.ICON_LOADING_CONTACT);
				lblLoading.setFont(UIConstants.FONT_16_PLAIN);
				lblLoading.setForeground(COLOR_TEXT);
				lblLoading.setHorizontalAlignment(SwingConstants.CENTER);
				// Centering the text horizontally and placing it at the bottom puts the caption
				// under the icon, 20 pixels below it.
				lblLoading.setHorizontalTextPosition(SwingConstants.CENTER);
				lblLoading.setVerticalTextPosition(SwingConstants.BOTTOM);
				lblLoading.setIconTextGap(20);
			}
		} catch (Exception e) {
			// A setup failure is only printed, so the panel can end up partly built.
			e.printStackTrace();
		}
	}

	/**
	 * Until this is called, the loading label shows its icon with no caption.
	 */
	public void setLoadingText(String text) {
		lblLoading.setText(text);
	}

}
