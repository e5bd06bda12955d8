/*
 * A badge label that draws the unread count centred over the unread icon. The setter keeps the
 * field, visibility and text in step: it hides the label at zero or below and shows "99+" above
 * 99, so 150 displays "99+" while the getter returns 150.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class UnreadMessageLabel extends JLabel {

	int unreadMessageCount = 0;

	public UnreadMessageLabel() {
		setForeground(Color.WHITE);
		setIcon(UIConstants.ICON_UNREAD);
		setFont(UIConstants.FONT_10_BOLD);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setUnreadMessageCount(0);
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(int count) {
		unreadMessageCount = count;
		setVisible(count > 0);
		setText(count > 99 ? "99+" : String.valueOf(count));
	}
}
