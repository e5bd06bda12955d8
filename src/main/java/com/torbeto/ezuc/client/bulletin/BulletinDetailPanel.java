/*
 * Shows one bulletin: a centered header label with the bulletin's type name above a BulletinArea
 * that renders its content. The constructor builds the widgets, registers a broadcast receiver on
 * the shared client context, then fills the header from the local bulletin database. The three
 * bulletin actions are acted on only when their bulletinId extra equals the current mBulletinId,
 * while the personal-info action always refreshes photo and details. loadBulletin swaps the id at
 * run time, and because the receiver reads mBulletinId on each event, its filtering follows the
 * new id.
 */
package com.torbeto.ezuc.client.bulletin;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.IView;
import com.torbeto.ezuc.client.contacthistory.ContactHistoryPanel;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class BulletinDetailPanel extends JPanel implements IView {
	private static final long serialVersionUID = 4931109261766268942L;
	/**
	 * Id of the bulletin shown; replaced by loadBulletin and read by the receiver, getViewId and
	 * updateBulletinDetail.
	 */
	private Long mBulletinId = null;
	private JLabel lblTypeName;
	private BulletinArea bulletinArea;
	private BroadcastReceiver receiver = null;
	private IntentFilter filter = null;

	public BulletinDetailPanel(Long bulletinId) {
		mBulletinId = bulletinId;

		// initGUI must run first: updateBulletinDetail writes to lblTypeName, which would
		// otherwise still be null.
		initGUI();
		
		initReceiver();
		
		updateBulletinDetail();
	}
	
	// <editor-fold defaultstate="collapsed" desc=" Event Handler ">
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					if ("ezuc.intent.action.event.BULLETIN_STATUS_CHANGED".equals(action)) {
						// An intent without the extra yields -1, which matches only a panel whose
						// id is -1. A null mBulletinId throws here and ends in the catch below.
						long bulletinId = intent.getLongExtra("bulletinId", -1L);
						if (mBulletinId.longValue() == bulletinId) {
							// bulletinArea stays null if initGUI failed before assigning it,
							// because that method swallows exceptions.
							if (bulletinArea != null) {
								bulletinArea.updateStatus();
							}
						}
					} else if ("ezuc.intent.action.event.BULLETIN_SUBJECT_PHOTO_READY".equals(action)) {
						long bulletinId = intent.getLongExtra("bulletinId", -1L);
						if (mBulletinId.longValue() == bulletinId) {
							if (bulletinArea != null) {
								bulletinArea.updatePhoto();
							}
						}
					} else if ("ezuc.intent.action.event.BULLETIN_DETAIL_READY".equals(action)) {
						long bulletinId = intent.getLongExtra("bulletinId", -1L);
						if (mBulletinId.longValue() == bulletinId) {
							if (bulletinArea != null) {
								bulletinArea.updateDetails();
							}
						}
					} else if("ezuc.intent.action.event.PERSONAL_INFO_CHANGED".equals(action)){
						if (bulletinArea != null) {
							bulletinArea.updatePhoto();
							bulletinArea.updateDetails();
						}
					}
				} catch (Throwable t) {
					// Catching Throwable keeps a failing update from escaping onReceive; the error
					// is only logged.
					Log.e(ContactHistoryPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};

		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.BULLETIN_STATUS_CHANGED");
		filter.addAction("ezuc.intent.action.event.BULLETIN_SUBJECT_PHOTO_READY");
		filter.addAction("ezuc.intent.action.event.BULLETIN_DETAIL_READY");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		// The filter limits delivery to the four actions handled above, so a new branch also needs
		// a matching addAction.
		UCChatClient.context.registerReceiver(receiver, filter);
	}
	// </editor-fold>

	@Override
	public String getViewId() {
		return BulletinPanel.convertBulletinToViewId(mBulletinId);
	}

	// <editor-fold defaultstate="collapsed" desc=" GUI Implement ">
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			this.setPreferredSize(new Dimension(520, 480));
			this.setMinimumSize(new Dimension(520, 480));
			{
				lblTypeName = new JLabel();
				this.add(lblTypeName, BorderLayout.NORTH);
				lblTypeName.setBorder(UIConstants.BORDER_HEADER);
				lblTypeName.setHorizontalAlignment(SwingConstants.CENTER);
				lblTypeName.setFont(UIConstants.FONT_16_BOLD);
			}
			{
				bulletinArea = new BulletinArea(mBulletinId);
				this.add(bulletinArea, BorderLayout.CENTER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// </editor-fold>	

	private void updateBulletinDetail() {
		// When no header is stored for the id, the label keeps its previous text.
		LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(UCChatClient.context, mBulletinId);
		if (header == null) {
			return;
		}

		lblTypeName.setText(header.getTypeName());
	}

	// <editor-fold defaultstate="collapsed" desc=" UI Action ">
	// <editor-fold defaultstate="collapsed" desc=" IView implements ">
	@Override
	public void onShow(Intent intent) {
	}

	@Override
	public void onHide() {
	}
	
	@Override
	public void onClose() {
	}
	// </editor-fold>
	
	public void loadBulletin(Long bulletinId) {
		// The header is refreshed from the database before the content area reloads the same id.
		mBulletinId = bulletinId;
		
		updateBulletinDetail();
		
		// Update bulletin area
		if (bulletinArea != null) {
			bulletinArea.reloadContent(bulletinId);	
		}
	}
	// </editor-fold>
}
