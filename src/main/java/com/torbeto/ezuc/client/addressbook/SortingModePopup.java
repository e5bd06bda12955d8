/*
 * Shows a popup that lists every AddressBookSortingMode as a flat, left-aligned button. The
 * selected mode has a check-mark icon and the others have an empty icon. The constructor builds
 * the bubble panel first, then creates one SortingModeAction per mode and keeps each in a map.
 * setSelectedSortMode later moves the check mark by changing the icons on those shared actions. A
 * click notifies the optional callback, marks that mode as selected and hides the popup.
 */
package com.torbeto.ezuc.client.addressbook;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.BubblePanel;
import com.torbeto.ezuc.client.component.UCPopupWindow;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SortingModePopup extends UCPopupWindow {
	
	/**
	 * Text colour applied to every mode button.
	 */
	private static final Color COLOR_SORTING_MODE = new Color(0xf0f0f0);
	
	private JPanel panelContent;
	private SortingModeCallback callback;
	
	/**
	 * Maps each mode to the action its button shares, so changing an action's SMALL_ICON repaints
	 * that button's check mark.
	 */
	private Map<AddressBookSortingMode, Action> sortingModeActionMap = new HashMap<AddressBookSortingMode, Action>();
	
	/**
	 * Preview entry point: opens the popup on the event thread with alphabet preselected and no
	 * callback, so a click only moves the check mark and hides the popup.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				SortingModePopup inst = new SortingModePopup(frame, AddressBookSortingMode.alphabet, null);
				inst.setVisible(true);
				inst.setSize(400, 300);
			}
		});
	}
	
	/**
	 * initGUI must run before initSortingMode, because the buttons are added to panelContent,
	 * which is still null until initGUI creates it.
	 */
	public SortingModePopup(JFrame frame, AddressBookSortingMode defaultSorting, SortingModeCallback callback) {
		super(frame);
		initGUI();
		initSortingMode(defaultSorting);
		this.callback = callback;
	}
	
	private void initGUI() {
		// Any exception here is printed and swallowed, so construction continues even if the panel
		// was not set up.
		try {
			panelContent = new BubblePanel();
			GridBagLayout panelContentLayout = new GridBagLayout();
			
			getContentPane().add(panelContent, BorderLayout.CENTER);
			panelContent.setLayout(panelContentLayout);
			panelContent.setBackground(new Color(0xececec));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initSortingMode(AddressBookSortingMode defaultSorting) {
		AddressBookSortingMode[] modes = AddressBookSortingMode.values();
		
		// The loop index is each button's gridy, so buttons stack in enum declaration order.
		// weightx 1.0 with HORIZONTAL fill stretches each button to the panel width, with 3px of
		// space above and below.
		for (int i = 0; i < modes.length; i++) {
			Action sortingModeAction = new SortingModeAction(modes[i], modes[i] == defaultSorting);
			sortingModeActionMap.put(modes[i], sortingModeAction);
			JButton btnMode = new JButton(sortingModeAction);
			
			panelContent.add(btnMode, new GridBagConstraints(0, i, 1, 1, 1.0D, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));
			
			btnMode.setFont(UIConstants.FONT_14_PLAIN);
			btnMode.setForeground(COLOR_SORTING_MODE);
			// With border, fill, focus ring and opacity all off, the button paints only its icon
			// and text over the bubble background.
			btnMode.setBorderPainted(false);
			btnMode.setContentAreaFilled(false);
			btnMode.setFocusPainted(false);
			btnMode.setOpaque(false);
			btnMode.setHorizontalAlignment(SwingConstants.LEFT);
			btnMode.setCursor(UIConstants.CURSOR_HAND);
		}
	}
	
	/**
	 * Modes are compared by identity, so passing null clears the check mark from every mode.
	 */
	public void setSelectedSortMode(AddressBookSortingMode mode) {
		for (AddressBookSortingMode _mode : sortingModeActionMap.keySet()) {
			Action action = sortingModeActionMap.get(_mode);
			action.putValue(Action.SMALL_ICON, _mode == mode ? UIConstants.ICON_CHECK_MARK : UIConstants.ICON_EMPTY);
		}
	}
	
	/**
	 * A non-static inner class, so actionPerformed can reach the popup's callback,
	 * setSelectedSortMode and setVisible.
	 */
	class SortingModeAction extends AbstractAction {
		
		AddressBookSortingMode mode;
		
		public SortingModeAction(AddressBookSortingMode mode, boolean selected) {
			this.mode = mode;
			
			// A mode other than these three gets no NAME, and its button shows only the icon.
			if (mode == AddressBookSortingMode.alphabet) {
				putValue(Action.NAME, "A-Z");
			} else if (mode == AddressBookSortingMode.department) {
				putValue(Action.NAME, I18NUtil.getString("abook_department"));
			} else if(mode == AddressBookSortingMode.status) {
                putValue(Action.NAME, I18NUtil.getString("abook_sort_menu_status"));
            }
			putValue(Action.SMALL_ICON, selected ? UIConstants.ICON_CHECK_MARK : UIConstants.ICON_EMPTY);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The callback runs before the check mark moves and the popup hides; a null callback
			// is skipped.
			if (callback != null) {
				callback.onSortingModeChanged(mode);
			}
			setSelectedSortMode(mode);
			setVisible(false);
		}
	}
	
	public static interface SortingModeCallback {
		void onSortingModeChanged(AddressBookSortingMode mode);
	}
}
