/*
 * Builds a grid-bag panel with the digit display on top and twelve icon labels below. Each label's
 * mouse listener and the display's key listener both lead to pressKey, which appends the digit and
 * asks the PhoneAgent singleton to play it. The three icon arrays run parallel to KEYS, so one
 * index picks a key's character and its normal, hover and pressed images. cleanup and
 * requestFocusSelf are the only public entry points besides the constructor.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * DTMF keypad laid over the in-call view: a read-only display of the digits sent so far and the
 * twelve keys of KeypadPanel. A click on a key, or typing 0-9, * or # while the display has focus,
 * shows the digit and sends it as a 250 ms DTMF tone on the current call.
 */
public class KeypadPanelForDtmf extends RoundedCornerPanel {
	private static final long serialVersionUID = 1L;

	/** Keys in grid order: three columns, four rows. */
	private static final char[] KEYS = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };

	/**
	 * Indexed like KEYS: ICONS[9] is the star, ICONS[10] the 0 key and ICONS[11] the pound key.
	 * The hover and pressed arrays follow the same order.
	 */
	private static final ImageIcon[] ICONS = { UIConstants.icon_1, UIConstants.icon_2, UIConstants.icon_3,
			UIConstants.icon_4, UIConstants.icon_5, UIConstants.icon_6, UIConstants.icon_7, UIConstants.icon_8,
			UIConstants.icon_9, UIConstants.icon_star, UIConstants.icon_0, UIConstants.icon_pound };
	private static final ImageIcon[] ICONS_OVER = { UIConstants.icon_1over, UIConstants.icon_2over,
			UIConstants.icon_3over, UIConstants.icon_4over, UIConstants.icon_5over, UIConstants.icon_6over,
			UIConstants.icon_7over, UIConstants.icon_8over, UIConstants.icon_9over, UIConstants.icon_starover,
			UIConstants.icon_0over, UIConstants.icon_poundover };
	private static final ImageIcon[] ICONS_CLICK = { UIConstants.icon_1click, UIConstants.icon_2click,
			UIConstants.icon_3click, UIConstants.icon_4click, UIConstants.icon_5click, UIConstants.icon_6click,
			UIConstants.icon_7click, UIConstants.icon_8click, UIConstants.icon_9click, UIConstants.icon_starclick,
			UIConstants.icon_0click, UIConstants.icon_poundclick };

	private JTextField txtDigits;
	/**
	 * Filled by initGUI in KEYS order, so the key listener finds the label of a typed character by
	 * its index.
	 */
	private JLabel[] lblKeys = new JLabel[KEYS.length];

	public KeypadPanelForDtmf() {
		// A light gradient fill keeps the panel non-opaque, so its rounded corners show the call
		// view behind it.
		super(20, 1f, Color.LIGHT_GRAY, RoundedCornerPanel.VERTICAL, Color.WHITE, new Color(0xF2F2F2));
		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

		txtDigits = new JTextField();
		// Not editable: digits enter only through the key listener below, which also sends them.
		txtDigits.setEditable(false);
		txtDigits.setFont(UIConstants.FONT_16_PLAIN);
		txtDigits.setHorizontalAlignment(SwingConstants.CENTER);
		txtDigits.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		txtDigits.setOpaque(false);
		txtDigits.setPreferredSize(new Dimension(120, 30));
		// Spans all three key columns and takes the spare width, with a 10-pixel gap above the
		// keys.
		add(txtDigits, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
		txtDigits.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				int index = indexOf(e.getKeyChar());
				if (index >= 0) {
					pressKey(index);
				}
				// Consumed whether or not the character matched a key.
				e.consume();
			}

			// Press and release only swap the pressed icon, as on a click.
			@Override
			public void keyPressed(KeyEvent e) {
				// On a key press, getKeyChar is CHAR_UNDEFINED for keys without a character, which
				// matches no index and changes no icon.
				int index = indexOf(e.getKeyChar());
				if (index >= 0) {
					lblKeys[index].setIcon(ICONS_CLICK[index]);
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				int index = indexOf(e.getKeyChar());
				if (index >= 0) {
					lblKeys[index].setIcon(ICONS[index]);
				}
			}
		});

		for (int i = 0; i < KEYS.length; i++) {
			final int index = i;
			final JLabel lblKey = new JLabel();
			lblKey.setIcon(ICONS[i]);
			lblKey.setCursor(UIConstants.CURSOR_HAND);
			// The EAST, CENTER and WEST anchors pull the three columns toward the middle, as in
			// KeypadPanel.
			int column = i % 3;
			int anchor = column == 0 ? GridBagConstraints.EAST
					: (column == 1 ? GridBagConstraints.CENTER : GridBagConstraints.WEST);
			// Column i % 3 and row 1 + i / 3 put '1' to '3' in row 1 and '*', '0', '#' in row 4.
			// For example, index 7 ('8') lands in row 3, column 1.
			add(lblKey, new GridBagConstraints(column, 1 + i / 3, 1, 1, 0.0, 0.0, anchor, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			lblKey.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent evt) {
					lblKey.setIcon(ICONS_OVER[index]);
				}

				@Override
				public void mouseExited(MouseEvent evt) {
					lblKey.setIcon(ICONS[index]);
				}

				@Override
				public void mousePressed(MouseEvent evt) {
					lblKey.setIcon(ICONS_CLICK[index]);
					// The digit is sent once on press; holding the button does not repeat it.
					pressKey(index);
					// Focus goes back to the display so typed digits keep working.
					txtDigits.requestFocusInWindow();
				}

				@Override
				public void mouseReleased(MouseEvent evt) {
					// The hover image returns only if the pointer is still over the key, since
					// mouseExited may already have reset the icon during the press.
					lblKey.setIcon(lblKey.contains(evt.getPoint()) ? ICONS_OVER[index] : ICONS[index]);
				}
			});
			lblKeys[i] = lblKey;
		}
	}

	/**
	 * Linear search over the twelve KEYS. Any other character gives -1, which every caller treats
	 * as no key.
	 */
	private static int indexOf(char c) {
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i] == c) {
				return i;
			}
		}
		return -1;
	}

	private void pressKey(int index) {
		char c = KEYS[index];
		// The text only grows here; cleanup is what empties it.
		txtDigits.setText(txtDigits.getText() + c);
		PhoneAgent.getInstance().sendDTMF(c, 250);
	}

	/**
	 * Called when the keypad is closed: clears the display and resets the key icons.
	 */
	public void cleanup() {
		// Icons are reset because a key can be left in its hover or pressed image when the panel
		// is hidden under the pointer.
		txtDigits.setText("");
		for (int i = 0; i < lblKeys.length; i++) {
			lblKeys[i].setIcon(ICONS[i]);
		}
	}

	/**
	 * Puts the keyboard focus on the display, so digits typed right after the keypad opens are
	 * sent. Deferred because the caller adds the panel just before and has not laid it out yet.
	 */
	public void requestFocusSelf() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				txtDigits.requestFocusInWindow();
			}
		});
	}
}
