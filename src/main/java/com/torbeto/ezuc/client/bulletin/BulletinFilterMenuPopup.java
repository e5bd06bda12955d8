/*
 * A popup menu listing one button per BulletinSortingMode, with a check-mark icon on the active
 * mode and an empty icon on the others. Each button is bound to a SortingModeAction kept in a map
 * by mode; clicking one reports the mode to the optional callback, moves the check mark and hides
 * the popup. setSelectedSortMode can also move the mark from outside, and because a JButton built
 * from an Action follows that Action's properties, changing the icon on the action updates the
 * button.
 */
package com.torbeto.ezuc.client.bulletin;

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

public class BulletinFilterMenuPopup extends UCPopupWindow {
	private static final Color COLOR_SORTING_MODE = new Color(240, 240, 240);

	public interface SortingModeCallback {
		void onSortingModeChanged(BulletinSortingMode mode);
	}
	
	private JPanel panelContent;

	private SortingModeCallback callback;
	
	/**
	 * One action per mode, filled by initSortingMode; setSelectedSortMode walks it to move the
	 * check mark.
	 */
	private Map<BulletinSortingMode, Action> sortingModeActionMap = new HashMap<BulletinSortingMode, Action>();
	
	/**
	 * Standalone demo: opens the popup over a new frame with ALL selected and no callback.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				JFrame frame = new JFrame();
				BulletinFilterMenuPopup inst = new BulletinFilterMenuPopup(frame, BulletinSortingMode.ALL, null);
				inst.setVisible(true);
				inst.setSize(400, 300);

			}
		});
	}
	
	public BulletinFilterMenuPopup(JFrame frame, BulletinSortingMode defaultSorting, SortingModeCallback callback) {
		super(frame);
		
		initGUI();
		initSortingMode(defaultSorting);
		
		// Assigned after the buttons exist, which works because actions read callback only when
		// clicked.
		this.callback = callback;
	}
	
	// <editor-fold defaultstate="collapsed" desc=" GUI Implements ">
	private void initGUI() {
		try {
			panelContent = new BubblePanel();
			GridBagLayout panelContentLayout = new GridBagLayout();
			this.getContentPane().add(panelContent, BorderLayout.CENTER);
			panelContent.setLayout(panelContentLayout);
			panelContent.setBackground(new Color(236, 236, 236));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initSortingMode(BulletinSortingMode defaultSorting) {
		BulletinSortingMode[] modes = BulletinSortingMode.values();
		// Buttons follow enum declaration order, one per grid row i; the mode equal to
		// defaultSorting starts checked, and a null default leaves every mode unchecked.
		for (int i = 0; i < modes.length; i++) {
			
			final Action sortingModeAction = new SortingModeAction(modes[i], modes[i] == defaultSorting);
			sortingModeActionMap.put(modes[i], sortingModeAction);
			
			JButton btnMode = new JButton(sortingModeAction);
			panelContent.add(btnMode, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));
		    
			btnMode.setFont(UIConstants.FONT_14_PLAIN);
			btnMode.setForeground(COLOR_SORTING_MODE);
			btnMode.setBorderPainted(false);
			// Border, fill and focus painting are off so the buttons show as flat text items on
			// the bubble panel.
			btnMode.setContentAreaFilled(false);
			btnMode.setFocusPainted(false);
			btnMode.setOpaque(false);
			btnMode.setHorizontalAlignment(SwingConstants.LEFT);
			btnMode.setCursor(UIConstants.CURSOR_HAND);
		}
	}
	
	public void setSelectedSortMode(BulletinSortingMode mode) {
		for (BulletinSortingMode _mode : sortingModeActionMap.keySet()) {
			Action action = sortingModeActionMap.get(_mode);
			action.putValue(Action.SMALL_ICON, _mode == mode ? UIConstants.ICON_CHECK_MARK : UIConstants.ICON_EMPTY);
		}
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc=" Menu actions ">
	class SortingModeAction extends AbstractAction {
		BulletinSortingMode mode;
		
		public SortingModeAction(BulletinSortingMode mode, boolean isSelected){
			this.mode = mode;
			
			// Only ALL, UNREAD and MARKED get a localized label; a mode outside these three gets
			// no name.
			if(this.mode == BulletinSortingMode.ALL){
				putValue(Action.NAME, I18NUtil.getString("bulletin_time"));
			}else if(this.mode == BulletinSortingMode.UNREAD){
				putValue(Action.NAME, I18NUtil.getString("bulletin_unread"));
			}else if(this.mode == BulletinSortingMode.MARKED){
				putValue(Action.NAME, I18NUtil.getString("bulletin_mark"));
			}
			
			putValue(Action.SMALL_ICON, isSelected ? UIConstants.ICON_CHECK_MARK : UIConstants.ICON_EMPTY);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The callback runs before the check mark moves and the popup hides; with a null
			// callback only the menu itself updates.
			if (callback != null) {
				callback.onSortingModeChanged(mode);
			}
			
			setSelectedSortMode(mode);

			BulletinFilterMenuPopup.this.setVisible(false);
		}
	}
	// </editor-fold>
}
