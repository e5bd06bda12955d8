/*
 * Builds one popup holding a grid of sticker buttons, one per key from ChatRoomManager in that
 * order, and relays each click through its BtnClickListener to the MediaContentInputListener set
 * on it.
 */
package com.torbeto.ezuc.client.chat.popup;

import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class StickerPopupMenu extends JPopupMenu {
	 
	/**
	 * Builds the menu on first call and then keeps returning it, so its stickers are fixed at that
	 * point.
	 */
	public static StickerPopupMenu getInstance() {
		if(popupSticker == null) {
			popupSticker = new StickerPopupMenu();
		}
		return popupSticker;
	}
	
	private static final int PREFERRED_HEIGHT = 270;
	
	private static final int PREFERRED_WIDTH  = 400;
	
	private static StickerPopupMenu popupSticker;
	
    private MediaContentInputListener mMediaContentInputListener = null;
    private BtnClickListener          mBtnClickListener          = null;

	/**
	 * Creates an StickerPopupMenu object.
	 */
	public StickerPopupMenu() {
        super();
		this.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		
		mBtnClickListener = new BtnClickListener() {
			@Override
			public void onClick(String stickerKey) {
				// Clicks that arrive before a listener is set are dropped.
				if(mMediaContentInputListener != null) {
					mMediaContentInputListener.onStickerClick(stickerKey);
				}
			}
		};
		// The popup width lets the panel fit five 60-pixel buttons per row.
		JPanel panelSticker = new StickerPanel(PREFERRED_WIDTH);
		List<String> stickerKeys = ChatRoomManager.getStickerKeys();
		
		for (String stickerKey : stickerKeys) {
			String stickerPath = ChatRoomManager.getStickerPath(stickerKey);
			panelSticker.add(new StickerButton(stickerKey, stickerPath, mBtnClickListener));
		}
		
		this.add(panelSticker);

	}
	
    public void setMediaContentInputListener(MediaContentInputListener mediaContentInputListener) {
        this.mMediaContentInputListener = mediaContentInputListener;
    }
    
    /**
     * Only the sticker key travels with a click.
     */
    public interface BtnClickListener {
    	public void onClick(String key);
    }
    
}
