/*
 * Renders one row of a bulletin list: type name and subject on the left, a status icon and an HTML
 * time label on the right, in a two-column GridBagLayout. updateBulletin fills the row from a
 * LiteBulletinHeader, bolding the subject and choosing the icon by read and marked flags, and
 * moves the time label between two layouts. setSelected and setMenuDisplayed drive the background
 * by toggling opacity, and selecting an unread bulletin marks it read locally and remotely. Mouse
 * events over the subject label are forwarded to the panel itself.
 */
package com.torbeto.ezuc.client.bulletin;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.tool.CustomBorder;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BulletinEntryPanel extends JPanel {
	private JLabel lblTypeName;
	private JLabel lblStatus;
	private JLabel lblTime;
	private JLabel lblSubject;
	private Long mBulletinId;
	/**
	 * Optional colored line shown above the time in lblTime; when blank no status row is written,
	 * and a null color falls back to black.
	 */
	private String statusText;
	private Color statusColor;
	private boolean selected;

	// <editor-fold defaultstate="collapsed" desc=" Initialization ">
	public BulletinEntryPanel(Long bulletinId) {
		initGUI();

		mBulletinId = bulletinId;
	}

	public void updateBulletin(LiteBulletinHeader bulletin) {
		if (bulletin == null) {
			return;
		}

		lblTypeName.setText(bulletin.getTypeName());

		lblSubject.setText(bulletin.getSubject());
		// Both fonts are set explicitly, so a later update from unread to read reverts the bold
		// subject.
		if (bulletin.isRead()) {
			lblSubject.setFont(UIConstants.FONT_14_PLAIN);
		} else {
			lblSubject.setFont(UIConstants.FONT_14_BOLD);
		}

		// Container.add on a component already in this panel removes and re-adds it, so each call
		// replaces lblTime's constraints. This resets it to row 1 under the status icon, the
		// layout used for unread and marked rows.
		this.add(lblTime,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));
		if (!bulletin.isRead()) {
			lblStatus.setVisible(true);
			lblStatus.setIcon(UIConstants.ICON_BULLETIN_UNREAD);
		} else {
			if (bulletin.isMark()) {
				// Marked
				lblStatus.setVisible(true);
				lblStatus.setIcon(UIConstants.ICON_BULLETIN_MARKED);
			} else {
				// Already Read
				lblStatus.setVisible(false);
				// Read, unmarked rows hide the icon and let the time span both rows (gridheight
				// 2), centered vertically at the right edge.
				this.add(lblTime,
						new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));
			}
		}

		// The time text comes from the bulletin's start value and is combined with any status text
		// by updateStatusText.
		String timeStr = DateTimeUtil.getTimeStr(bulletin.getStart(), false);
		updateStatusText(timeStr);
	}

	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			this.setBorder(new CustomBorder(true));
			this.setBackground(EntryPanel.ENTRY_BACKGROUND);
			this.setPreferredSize(new Dimension(305, 60));
			this.setMinimumSize(new Dimension(200, 60));
			// Starts transparent, so the background is only painted once setSelected or
			// setMenuDisplayed turns opacity on.
			this.setOpaque(false);
			{
				lblTypeName = new JLabel();
				this.add(lblTypeName, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5,
						0, 0), 0, 0));
				lblTypeName.setFont(UIConstants.FONT_12_PLAIN);
				lblTypeName.setForeground(UIConstants.COLOR_LIGHT_GRAY);
			}
			{
				lblSubject = new JLabel();
				this.add(lblSubject, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5,
						2, 0), 0, 0));
				lblSubject.setForeground(Color.BLACK);
				lblSubject.setFont(UIConstants.FONT_14_PLAIN);
				// A label with its own mouse listener receives these events instead of the panel,
				// so each is converted to panel coordinates and re-dispatched; listeners on the
				// panel then see presses and clicks over the subject too.
				lblSubject.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent evt) {
						MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblSubject, evt, BulletinEntryPanel.this);
						dispatchEvent(newEvt);
					}

					@Override
					public void mouseReleased(MouseEvent evt) {
						MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblSubject, evt, BulletinEntryPanel.this);
						dispatchEvent(newEvt);
					}

					@Override
					public void mouseExited(MouseEvent evt) {
						MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblSubject, evt, BulletinEntryPanel.this);
						dispatchEvent(newEvt);
					}

					@Override
					public void mouseEntered(MouseEvent evt) {
						MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblSubject, evt, BulletinEntryPanel.this);
						dispatchEvent(newEvt);
					}

					@Override
					public void mouseClicked(MouseEvent evt) {
						MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblSubject, evt, BulletinEntryPanel.this);
						dispatchEvent(newEvt);
					}
				});
			}
			{
				lblStatus = new JLabel();
				this.add(lblStatus, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 5, 0, 5), 0, 0));
				lblStatus.setFont(UIConstants.FONT_12_PLAIN);
				lblStatus.setForeground(UIConstants.COLOR_LIGHT_GRAY);
			}
			{
				lblTime = new JLabel();
				this.add(lblTime, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0,
						0));
				lblTime.setFont(UIConstants.FONT_12_PLAIN);
				lblTime.setForeground(UIConstants.COLOR_LIGHT_GRAY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// </editor-fold>

	public Long getBulletinId() {
		return mBulletinId;
	}

	/**
	 * Check the panel has been selected
	 * 
	 * @return true if the panel has been selected false if the panel isn't selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Set the panel selected or not
	 * 
	 * @param isSelected
	 *            if the panel should be selected true or false
	 * 
	 * 
	 */
	public void setSelected(boolean isSelected) {
		selected = isSelected;
		
		// Only selecting an unread bulletin has side effects: it is marked read in the local
		// database, a remote mark with type 0 is added, the web agent is told, and a
		// status-changed broadcast is sent. Deselecting, or selecting a read bulletin, just
		// repaints.
		if (selected) {
			LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(UCChatClient.context, mBulletinId);
			if (header != null && !header.isRead()) {
				
				UCDBBulletin.markBulletinAsReaded(UCChatClient.context, mBulletinId);
				UCDBRemoteMark.addRemoteMark(UCChatClient.context, 0, mBulletinId.longValue());
				WebAgent.getInstance().markBulletinAsRead(mBulletinId);
				
				BroadcastUtil.sendBulletinStatusChangedEvent(UCChatClient.context, mBulletinId);
			}
		}
		
		this.setBackground(EntryPanel.ENTRY_BACKGROUND);
		// The color is fixed; opacity alone decides whether it shows, so only selected rows are
		// filled.
		this.setOpaque(selected);

		this.revalidate();
		this.repaint();
	}

	/**
	 * Set menu displayed status
	 * 
	 * @param displayed
	 *            means the menu has been displayed at the time
	 * 
	 * 
	 */
	public void setMenuDisplayed(boolean displayed) {
		// A selected row keeps its look; otherwise the menu color shows while displayed is true
		// and disappears when it is false.
		if (!selected) {
			this.setBackground(EntryPanel.ENTRY_MENU_DISPLAYED_BACKGROUND);
			this.setOpaque(displayed);
		}

		this.revalidate();
		this.repaint();
	}

	// <editor-fold defaultstate="collapsed" desc=" Status update ">
	private void updateStatusText(String timeStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><table cellspacing=\"1\" cellpadding=\"1\">");
		// Add status text
		if (TextUtils.isNotBlank(statusText)) {
			if (statusColor == null) {
				statusColor = Color.BLACK;
			}
			// Lowercase hex from the RGB parts, e.g. Color(255, 0, 0) gives #ff0000.
			String colorHex = String.format("#%02x%02x%02x", statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue());
			sb.append("<rd><td nowrap align=\"right\"><font color=\"").append(colorHex).append("\">").append(statusText).append("</font></td></tr>");
		}
		// Add timestamp
		if (TextUtils.isNotBlank(timeStr)) {
			sb.append("<rd><td nowrap align=\"right\">").append(timeStr).append("</td></tr>");
		}
		sb.append("</table></html>");
		// With both parts blank the label gets an empty table and shows no text.
		lblTime.setText(sb.toString());
	}
	// </editor-fold>
}
